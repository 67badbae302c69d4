/*
 * Round-trips Cyrinix session details through NFC and link formats under Robolectric.
 * NdefPayloadBuilder writes Type 4 tag files, raw NDEF bytes and universal URIs. NfcSessionParser
 * reads sessions back from intents, NDEF messages, URI strings and JSON. Each accepted form must
 * produce a stream URL, and inputs that carry no session are refused with null.
 */
package app.cyrinix.probe.nfc

import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies working Android Intent, Uri and NDEF classes so the parser can run on the
 * JVM.
 */
@RunWith(RobolectricTestRunner::class)
class NfcPayloadTest {

    private val payload = NdefPayloadBuilder.SessionPayload(
        host = "192.168.4.20", httpPort = 8081, token = "tk42", streamKey = "live/uav", preferredCodec = "hevc"
    )

    @Test
    fun tagFileBuiltForSessionIsParsedBackFromTheIntent() {
        val file = NdefPayloadBuilder.buildType4TagFile(payload)
        // The tag file opens with a two-byte big-endian length of the NDEF message that follows,
        // as Type 4 tags require.
        val nlen = ((file[0].toInt() and 0xFF) shl 8) or (file[1].toInt() and 0xFF)
        assertEquals(file.size - 2, nlen)

        val msg = NdefMessage(file.copyOfRange(2, file.size))
        assertEquals(3, msg.records.size)
        // The URI record carries the session as an http link with token and mode=client, and the
        // next record holds the package name.
        assertEquals(Uri.parse("http://192.168.4.20:8081/?token=tk42&mode=client"), msg.records[1].toUri())
        assertEquals(NdefPayloadBuilder.PACKAGE_NAME, String(msg.records[2].payload))

        val intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(msg))
        val s = NfcSessionParser.parseIntent(intent)!!
        // The stream URL is rebuilt from host and port as /api/stream with the token as a query
        // parameter.
        assertEquals(NfcSessionParser.CyrinixSessionInfo(
            host = "192.168.4.20", httpPort = 8081, token = "tk42", streamKey = "live/uav",
            streamUrl = "http://192.168.4.20:8081/api/stream?token=tk42", preferredCodec = "hevc"
        ), s)
        assertEquals("http://192.168.4.20:8081/api/stream?token=tk42", s.getResolvedStreamUrl())
    }

    @Test
    fun longJsonRecordAndFallbacksWhenNoHostIsGiven() {
        // A 300-character token pushes a record payload past 255 bytes, so the long-record form
        // must be written and read back.
        val long = payload.copy(token = "t".repeat(300))
        val s = NfcSessionParser.parseNdefMessage(NdefMessage(NdefPayloadBuilder.buildRawNdefBytes(long)))!!
        assertEquals("t".repeat(300), s.token)

        // With an empty host, a given cloud URL is used as is for the universal URI.
        assertEquals("https://cloud.test/x", NdefPayloadBuilder.SessionPayload(host = "", cloudUrl = "https://cloud.test/x").toUniversalUri())
        assertEquals("http://127.0.0.1:8080/?token=&mode=client", NdefPayloadBuilder.SessionPayload(host = "").toUniversalUri())
    }

    @Test
    fun eachLinkFormGivesItsSession() {
        val q = NfcSessionParser.parseUriString("cyrinix://10.0.0.5:9000?token=abc&mode=viewer&codec=hevc&key=live/x")!!
        assertEquals(listOf("10.0.0.5", 9000, "abc", "viewer", "hevc", "live/x", "http://10.0.0.5:9000/api/stream", "http"),
            listOf(q.host, q.httpPort, q.token, q.mode, q.preferredCodec, q.streamKey, q.streamUrl, q.protocol))

        // In the path form, the last segment is read as the token and appended to the resolved
        // stream URL.
        val p = NfcSessionParser.parseUriString("cyrinix://10.0.0.5:9000/live/tok1")!!
        assertEquals("tok1" to "http://10.0.0.5:9000/api/stream?token=tok1", p.token to p.getResolvedStreamUrl())

        // Here "stream" stands where a host would be, and host, port and token come from the query
        // instead.
        val st = NfcSessionParser.parseUriString("cyrinix://stream?host=10.0.0.6&port=8082&token=t")!!
        assertEquals(Triple("10.0.0.6", 8082, "t"), Triple(st.host, st.httpPort, st.token))

        val h = NfcSessionParser.parseUriString("https://10.0.0.7:8443/api/stream?token=xyz")!!
        assertEquals(listOf("10.0.0.7", 8443, "xyz", "https", "https://10.0.0.7:8443/api/stream?token=xyz"),
            listOf(h.host, h.httpPort, h.token, h.protocol, h.streamUrl))

        val uriRecord = NdefMessage(NdefRecord.createUri("http://10.0.0.8:8080/api/stream?token=u1"))
        assertEquals("10.0.0.8" to "u1", NfcSessionParser.parseNdefMessage(uriRecord)!!.let { it.host to it.token })

        val data = NfcSessionParser.parseIntent(Intent(Intent.ACTION_VIEW, Uri.parse("cyrinix://10.0.0.9:8080?token=d")))!!
        assertEquals("10.0.0.9" to "d", data.host to data.token)

        val extras = NfcSessionParser.parseIntent(Intent().putExtra("EXTRA_STREAM_URL", "http://10.0.0.10:8090/api/stream").putExtra("EXTRA_TOKEN", "e"))!!
        assertEquals(listOf("10.0.0.10", "http://10.0.0.10:8090/api/stream?token=e"), listOf(extras.host, extras.getResolvedStreamUrl()))

        // An empty EXTRA_HOST does not win; the host is taken from the stream URL instead.
        val emptyHost = NfcSessionParser.parseIntent(Intent().putExtra("EXTRA_HOST", "").putExtra("EXTRA_STREAM_URL", "http://10.0.0.11:8090/api/stream"))!!
        assertEquals("10.0.0.11", emptyHost.host)
    }

    @Test
    fun inputsWithoutASessionAreRefused() {
        // An empty string, a null or bare intent, JSON with only a mode, and a plain-text record
        // all yield null.
        assertNull(NfcSessionParser.parseUriString(""))
        assertNull(NfcSessionParser.parseIntent(null))
        assertNull(NfcSessionParser.parseIntent(Intent()))
        assertNull(NfcSessionParser.parseJson("{\"mode\":\"client\"}"))
        assertNull(NfcSessionParser.parseNdefMessage(NdefMessage(NdefRecord.createMime("text/plain", "host".toByteArray()))))
    }
}
