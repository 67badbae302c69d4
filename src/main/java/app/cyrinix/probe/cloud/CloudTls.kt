/*
 * Builds one SSLSocketFactory whose trust store holds just the certificate read from a raw
 * resource, then caches it. The first call parses the certificate as X.509 and puts it in an empty
 * key store. That store is given to the default trust manager algorithm and used to initialize a
 * TLS context. Later calls return the cached factory.
 */
package app.cyrinix.probe.cloud

import android.content.Context
import app.cyrinix.probe.R
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

object CloudTls {
    /**
     * The annotation makes a factory stored by one thread visible to others, and concurrent first
     * calls may each build one, keeping the last write.
     */
    @Volatile
    private var cachedFactory: SSLSocketFactory? = null

    // Socket factory that trusts only the bundled server certificate.
    fun pinnedSocketFactory(context: Context): SSLSocketFactory {
        cachedFactory?.let { return it }

        val certificate: Certificate = context.resources.openRawResource(R.raw.mediamtx_cert).use { stream ->
            CertificateFactory.getInstance("X.509").generateCertificate(stream)
        }
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // Loading with nulls creates an empty store, which must happen before any entry is
            // set.
            load(null, null)
            setCertificateEntry("mediamtx", certificate)
        }
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(keyStore)
        }
        val sslContext = SSLContext.getInstance("TLS").apply {
            // Passing null key managers means no client certificate is offered.
            init(null, trustManagerFactory.trustManagers, SecureRandom())
        }
        val factory = sslContext.socketFactory
        cachedFactory = factory
        return factory
    }
}
