/*
 * Reads the live session off the NFC card-emulation service and opens the client viewer from tag,
 * link and web intents, with Robolectric standing in for the phone. readTag drives
 * CyrinixHceService through raw APDUs as a reader would, and open checks the manifest routes an
 * intent to ClientViewerActivity before starting it. Live RTMP and HTTP ports, the running
 * ProbeService and the NDEF file held by CyrinixHceService carry state between steps. Viewers are
 * closed through the activity lifecycle, and app.stopAll runs after each test.
 */
package app.cyrinix.probe

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.cardemulation.HostApduService
import android.view.SurfaceView
import android.widget.TextView
import app.cyrinix.probe.nfc.CyrinixHceService
import app.cyrinix.probe.nfc.NdefPayloadBuilder
import app.cyrinix.probe.nfc.NfcSessionParser
import java.io.ByteArrayOutputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class TapSyncClientModeTest {
    private val app = AppDriver(MainActivity::class.java)
    private val pm = RuntimeEnvironment.getApplication().packageManager
    /**
     * The ISO 7816 success status word 90 00, which every SELECT and READ BINARY reply checked
     * below must end with.
     */
    private val ok = byteArrayOf(0x90.toByte(), 0)

    @After
    fun tearDown() = app.stopAll()

    /**
     * Turns a hex string into bytes two digits at a time, so "00A4" gives 0x00, 0xA4; every APDU
     * below is written this way.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** Reads the tag as a phone's NFC reader does: the application by the manifest's AID, the CC file, then the NDEF file. */
    private fun readTag(aid: String): NfcSessionParser.CyrinixSessionInfo {
        val hce = Robolectric.setupService(CyrinixHceService::class.java)
        fun apdu(cmd: String) = hce.processCommandApdu(hex(cmd), null)
        // SELECT by AID: Lc is the AID's byte count, half its hex length, and the trailing 00
        // accepts a reply of any length.
        assertArrayEquals(ok, apdu("00A40400%02X%s00".format(aid.length / 2, aid)))
        assertArrayEquals(ok, apdu("00A4000C02E103"))
        // Bytes 3–4 of the CC are read big-endian as the largest READ BINARY length, and bytes
        // 9–10 give the file ID selected next.
        val cc = apdu("00B000000F")
        val maxRead = ((cc[3].toInt() and 0xFF) shl 8) or (cc[4].toInt() and 0xFF)
        assertArrayEquals(ok, apdu("00A4000C02%02X%02X".format(cc[9], cc[10])))
        val nlenReply = apdu("00B0000002")
        // The NDEF file begins with a two-byte big-endian length, so the message runs from offset
        // 2 to 2 plus that length.
        val end = 2 + (((nlenReply[0].toInt() and 0xFF) shl 8) or (nlenReply[1].toInt() and 0xFF))
        val ndef = ByteArrayOutputStream()
        var offset = 2
        while (offset < end) {
            // Reads in pieces of at most maxRead bytes: a 300-byte message with maxRead 255 is
            // read as 255 bytes at offset 2, then 45 at offset 257. Each reply's trailing status
            // word is checked and kept out of the message.
            val reply = apdu("00B0%04X%02X".format(offset, minOf(maxRead, end - offset)))
            assertArrayEquals(ok, reply.copyOfRange(reply.size - 2, reply.size))
            ndef.write(reply, 0, reply.size - 2)
            offset += reply.size - 2
        }
        return NfcSessionParser.parseNdefMessage(NdefMessage(ndef.toByteArray()))!!
    }

    private fun open(intent: Intent): ActivityController<ClientViewerActivity> {
        // A missing or wrong intent filter fails here, before the activity is built directly from
        // the intent.
        assertEquals(ClientViewerActivity::class.java.name, pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo.name)
        val viewer = Robolectric.buildActivity(ClientViewerActivity::class.java, intent).setup()
        createSurface(viewer.get().findViewById<SurfaceView>(R.id.clientSurfaceVideo)!!)
        return viewer
    }

    @Test
    fun readerGetsTheLiveSessionFromTheHceServiceAfterStartTapSyncAndRotation() {
        // Exactly one HostApduService may be declared, and it must require BIND_NFC_SERVICE; its
        // meta-data XML is scanned to the first aid-filter for the AID a reader would select.
        val service = pm.queryIntentServices(Intent(HostApduService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).single().serviceInfo
        assertEquals(CyrinixHceService::class.java.name, service.name)
        assertEquals(Manifest.permission.BIND_NFC_SERVICE, service.permission)
        val xml = app.activity.resources.getXml(service.metaData.getInt(HostApduService.SERVICE_META_DATA))
        while (xml.name != "aid-filter") xml.next()
        val aid = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name")

        // Starting the service alone must publish the session, with the token both in the session
        // fields and in the stream URL's query.
        app.click(R.id.btnToggleService)
        val token = ProbeService.instance!!.sessionToken
        assertEquals(NfcSessionParser.CyrinixSessionInfo(host = MainActivity.localAddress(), httpPort = 8080, rtmpPort = 1935,
            token = token, streamUrl = "http://${MainActivity.localAddress()}:8080/api/stream?token=$token"), readTag(aid))

        // The tag is blanked first, so the token read back proves the TapSync button wrote it
        // again.
        CyrinixHceService.updateNdefFile(NdefPayloadBuilder.buildEmptyTagFile())
        app.click(R.id.btnNfcTapSync)
        assertEquals(token, readTag(aid).token)

        // After rotation the tag must carry the service's new token.
        app.click(R.id.btnRotateToken)
        assertEquals(ProbeService.instance!!.sessionToken, readTag(aid).token)
    }

    @Test
    fun tagAndCyrinixLinkOpenTheViewerOnTheSessionsStreamAndToken() {
        // A bare loopback http URL must resolve to no activity, so the viewer does not take every
        // web link.
        assertNull(pm.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/")), PackageManager.MATCH_DEFAULT_ONLY))
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { node ->
            node.soTimeout = 10_000
            val port = node.localPort
            CyrinixHceService.updateSession(NdefPayloadBuilder.SessionPayload(host = "127.0.0.1", httpPort = port, token = "tagtok"))
            // The payload holds the tag file with its two-byte length prefix, which is cut off to
            // rebuild the NDEF message a phone would deliver.
            val file = CyrinixHceService.getCurrentPayload()
            val tag = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(NdefPayloadBuilder.MIME_TYPE_SESSION)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(file.copyOfRange(2, file.size))))
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("cyrinix://127.0.0.1:$port/live/linktok")).addCategory(Intent.CATEGORY_BROWSABLE)
            // Both entry points dial the same listener in turn: the tag with the session's token,
            // and the cyrinix link whose last path segment is the token.
            for ((intent, token) in listOf(tag to "tagtok", link to "linktok")) {
                val viewer = open(intent)
                node.accept().use { s ->
                    val reader = s.getInputStream().bufferedReader()
                    // Request head lines up to the blank line that ends them.
                    val head = reader.lineSequence().takeWhile { it.isNotEmpty() }.toList()
                    assertEquals("GET /api/stream?token=$token HTTP/1.1", head[0])
                    assertTrue(head.contains("Authorization: Bearer $token"))
                    viewer.pause().stop().destroy()
                    // Destroying the viewer must close its connection, which the reader sees as
                    // end of stream.
                    assertEquals(-1, reader.read())
                }
            }
        }
    }

    @Test
    fun webLinkViewerDecodesTheNodesStreamAndLeavesWhenClosed() {
        // A fake AVC decoder with 512 KiB input and output buffers copies each input to its
        // output, so decoded frames can be counted without a real codec.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 19, 1 shl 19) { input, output -> output.put(input) })
        app.click(R.id.btnToggleService)
        val token = ProbeService.instance!!.sessionToken
        // Waits until the RTMP port accepts connections before publishing to it.
        app.waitFor { try { Socket("127.0.0.1", 1935).close(); true } catch (_: ConnectException) { false } }
        val publisher = publishTestPattern(10)
        try {
            val viewer = open(Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/?token=$token&mode=client")))
            val subtitle = viewer.get().findViewById<TextView>(R.id.tvOverlaySubtitle)!!
            // Needs more than 10 decoded frames; while the subtitle lacks the "N frames decoded"
            // text the count is taken as 0.
            app.waitFor { (Regex("(\\d+) frames decoded").find(subtitle.text)?.groupValues?.get(1)?.toInt() ?: 0) > 10 }
            assertTrue(subtitle.text.startsWith("127.0.0.1 "))
            assertEquals("Ao Vivo (Link Tático Estabelecido)", viewer.get().findViewById<TextView>(R.id.tvOverlayTitle)!!.text)
            // LocalHlsMuxer and the screen's preview are the node's other subscribers.
            app.waitFor { app.text(R.id.tvActiveViewers) == "Viewers: 3" }

            viewer.pause().stop().destroy()
            app.waitFor { app.text(R.id.tvActiveViewers) == "Viewers: 2" }
        } finally {
            // The publisher is destroyed even when an assertion fails.
            publisher.destroy()
        }
    }
}
