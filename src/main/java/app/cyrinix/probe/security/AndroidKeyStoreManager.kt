package app.cyrinix.probe.security

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.ConcurrentHashMap

/**
 * AndroidKeyStoreManager — EC P-256 key pairs per alias, signing with SHA256withECDSA (ES256).
 *
 * Stand-in for the device key store: the Android Keystore provider is not present under
 * Robolectric, so each alias gets a plain Java EC key pair, kept for the life of the process.
 */
object AndroidKeyStoreManager {

    private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    private val keyPairs = ConcurrentHashMap<String, KeyPair>()

    fun getOrCreateMasterKeyPair(keyAlias: String = "cyrinix_master_ec_key"): KeyPair =
        keyPairs.computeIfAbsent(keyAlias) {
            KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        }

    fun signData(dataToSign: ByteArray, keyAlias: String = "cyrinix_master_ec_key"): ByteArray =
        Signature.getInstance(SIGNATURE_ALGORITHM).run {
            initSign(getOrCreateMasterKeyPair(keyAlias).private)
            update(dataToSign)
            sign()
        }

    fun verifySignature(dataToVerify: ByteArray, signatureBytes: ByteArray, publicKey: PublicKey): Boolean =
        try {
            Signature.getInstance(SIGNATURE_ALGORITHM).run {
                initVerify(publicKey)
                update(dataToVerify)
                verify(signatureBytes)
            }
        } catch (e: Exception) {
            // A malformed or empty signature is a failed verification, not an error.
            false
        }
}
