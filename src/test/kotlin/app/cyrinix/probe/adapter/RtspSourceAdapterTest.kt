/*
 * Plays a scripted RTSP camera over one loopback socket against RtspSourceAdapter and checks the
 * requests it sends, the frames it assembles and its telemetry. camera answers the OPTIONS,
 * DESCRIBE, SETUP, PLAY handshake on its own thread, then writes RTP interleaved on the same TCP
 * stream. keyframe splits a picture into STAP-A and FU-A packets as a camera does. Each test ends
 * by stopping the adapter, releasing the camera thread through a latch and joining it before
 * closing the server socket.
 */
package app.cyrinix.probe.adapter

import app.cyrinix.probe.adapter.SourceAdapter.SourceState
import app.cyrinix.probe.media.H264NaluDemuxer.H264Frame
import app.cyrinix.probe.media.MediaHub
import app.cyrinix.probe.storage.TinyH264
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RtspSourceAdapterTest {

    /**
     * RTP header: version 2, marker bit with payload type 96, 16-bit sequence number, 32-bit
     * timestamp, SSRC 1.
     */
    private fun rtp(seq: Int, ts: Int, marker: Boolean, payload: ByteArray) = ByteArrayOutputStream().apply {
        write(byteArrayOf(0x80.toByte(), (if (marker) 0xE0 else 0x60).toByte(), (seq shr 8).toByte(), seq.toByte()))
        write(byteArrayOf((ts shr 24).toByte(), (ts shr 16).toByte(), (ts shr 8).toByte(), ts.toByte(), 0, 0, 0, 1))
        write(payload)
    }.toByteArray()

    /**
     * RTSP interleaved framing: '$', channel, then the packet length as two big-endian bytes.
     */
    private fun interleaved(channel: Int, packet: ByteArray) =
        byteArrayOf(0x24, channel.toByte(), (packet.size shr 8).toByte(), packet.size.toByte()) + packet

    private val sps = TinyH264.SPS
    private val pps = TinyH264.PPS
    private val idr = TinyH264.IDR
    private val p = TinyH264.P

    /** A keyframe as a camera sends it: SPS+PPS in one STAP-A, the IDR in two FU-A packets, the marker on the last. */
    private fun keyframe(seq: Int, ts: Int): List<ByteArray> {
        // The FU indicator keeps the IDR header's top three bits with type 28. Each FU header sets
        // the start (0x80) or end (0x40) bit with type 5, and the IDR's own header byte is left
        // out of the fragments, so the IDR must be longer than 10 bytes.
        val fuIndicator = ((idr[0].toInt() and 0xE0) or 28).toByte()
        return listOf(
            rtp(seq, ts, false, byteArrayOf(24, 0, sps.size.toByte()) + sps + byteArrayOf(0, pps.size.toByte()) + pps),
            rtp(seq + 1, ts, false, byteArrayOf(fuIndicator, (0x80 or 5).toByte()) + idr.copyOfRange(1, 10)),
            rtp(seq + 2, ts, true, byteArrayOf(fuIndicator, (0x40 or 5).toByte()) + idr.copyOfRange(10, idr.size))
        )
    }

    /**
     * Answers OPTIONS, DESCRIBE, SETUP and PLAY, with [withPlay] in the PLAY reply's write, then runs [then]. The
     * SDP lists a video then an audio track; the [refuse] method gets 401 and ends the requests it reads.
     */
    private fun camera(server: ServerSocket, requests: MutableList<List<String>>, withPlay: ByteArray, refuse: String = "", then: (OutputStream) -> Unit) = thread {
        val b64 = Base64.getEncoder()
        val sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=cam\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" +
            "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=${b64.encodeToString(sps)},${b64.encodeToString(pps)}\r\n" +
            "a=control:trackID=0\r\nm=audio 0 RTP/AVP 97\r\na=rtpmap:97 PCMU/8000\r\na=control:trackID=1\r\n"
        server.accept().use { socket ->
            val input = socket.getInputStream().bufferedReader()
            val out = socket.getOutputStream()
            // readLine returns null at end of stream and ends the sequence, so an empty request
            // means the client hung up; the thread then returns without running [then].
            repeat(4) {
                val request = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                if (request.isEmpty()) return@thread
                requests += request
                // Each reply echoes the request's CSeq.
                val cseq = request.first { it.startsWith("CSeq:") }.substringAfter(":").trim()
                val method = request[0].substringBefore(" ")
                // A refused method falls to the bare reply, with no SDP and no Session header.
                val extra = when (if (method == refuse) "" else method) {
                    "DESCRIBE" -> "Content-Type: application/sdp\r\nContent-Length: ${sdp.length}\r\n\r\n$sdp"
                    "SETUP" -> "Session: 42;timeout=60\r\n\r\n"
                    else -> "\r\n"
                }
                // [withPlay] goes out in the same write as the PLAY reply, so RTP can arrive in
                // the same read as the response.
                out.write("RTSP/1.0 ${if (method == refuse) "401 Unauthorized" else "200 OK"}\r\nCSeq: $cseq\r\n$extra".toByteArray() + if (method == "PLAY") withPlay else ByteArray(0))
            }
            then(out)
        }
    }

    @Test
    fun cameraStreamOverInterleavedRtpReachesAdapterAndHubViewers() {
        MediaHub.reset()
        // One key frame in three packets at time 0, then a single-packet P frame at 9000 carrying
        // the marker.
        val video = keyframe(1, 0) + listOf(rtp(4, 9000, true, p))
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val url = "rtsp://127.0.0.1:${server.localPort}/cam"
        val adapter = RtspSourceAdapter(url, autoReconnect = false)
        val requests = CopyOnWriteArrayList<List<String>>()
        val finished = CountDownLatch(1)
        val camera = camera(server, requests, ByteArray(0)) { out ->
            TinyH264.waitFor("PLAY answered") { adapter.getState() == SourceState.STREAMING }
            video.take(2).forEach { out.write(interleaved(0, it)) }
            // An 8-byte packet on channel 1 lands between the IDR's fragments and must be skipped
            // without breaking reassembly.
            out.write(interleaved(1, ByteArray(8)))
            video.drop(2).forEach { out.write(interleaved(0, it)) }
            out.flush()
            finished.await()
        }
        val frames = CopyOnWriteArrayList<H264Frame>()
        adapter.onFrameAvailable = { frames += it }
        val viewer = MediaHub.subscribe("rtsp-viewer")

        adapter.start(CoroutineScope(Dispatchers.IO))
        TinyH264.waitFor("two frames") { frames.size == 2 }

        assertEquals(listOf("OPTIONS", "DESCRIBE", "SETUP", "PLAY"), requests.map { it[0].substringBefore(" ") })
        // SETUP goes to the SDP's video control appended to the URL.
        assertEquals("SETUP $url/trackID=0 RTSP/1.0", requests[2][0])
        // PLAY must carry the session ID as "Session: 42", without the timeout parameter.
        assertTrue(requests[3].contains("Session: 42"))
        // The STAP-A is unpacked and the FU-A fragments are joined, giving SPS, PPS and IDR in one
        // frame.
        assertEquals(listOf(sps, pps, idr).map { it.toList() }, frames[0].nalus.map { it.toList() })
        assertEquals(listOf(true, false), frames.map { it.isKeyframe })
        assertEquals(listOf(true, false), listOf(viewer.tryReceive().getOrNull()?.isKeyframe, viewer.tryReceive().getOrNull()?.isKeyframe))
        val telemetry = adapter.getTelemetry()
        assertEquals(SourceState.STREAMING, telemetry.state)
        // The size comes from the SPS.
        assertEquals(64 to 48, telemetry.width to telemetry.height)
        assertEquals(2L, telemetry.totalFrames)
        // Counts each channel-0 packet plus its 4-byte interleaved header; the channel-1 packet is
        // not included.
        assertEquals(video.sumOf { it.size + 4 }.toLong(), telemetry.totalBytes)

        adapter.stop()
        finished.countDown()
        camera.join()
        server.close()
        assertEquals(SourceState.STOPPED, adapter.getState())
    }

    @Test
    fun pictureArrivingWithThePlayReplyAndSplitAcrossPacketsIsOneFrame() {
        MediaHub.reset()
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val adapter = RtspSourceAdapter("rtsp://127.0.0.1:${server.localPort}/cam", autoReconnect = false)
        val finished = CountDownLatch(1)
        // The whole first key frame rides in the PLAY reply's write.
        val first = keyframe(1, 0).fold(ByteArray(0)) { acc, packet -> acc + interleaved(0, packet) }
        val camera = camera(server, CopyOnWriteArrayList(), first) { out ->
            (listOf(rtp(4, 3000, true, p)) + keyframe(5, 6000)).forEach { out.write(interleaved(0, it)) }
            out.flush()
            finished.await()
        }
        val frames = CopyOnWriteArrayList<H264Frame>()
        adapter.onFrameAvailable = { frames += it }

        adapter.start(CoroutineScope(Dispatchers.IO))
        TinyH264.waitFor("three frames") { frames.size >= 3 }
        adapter.stop()
        finished.countDown()
        camera.join()
        server.close()

        val key = listOf(sps, pps, idr).map { it.toList() }
        assertEquals(listOf(key, listOf(p.toList()), key), frames.map { f -> f.nalus.map { it.toList() } })
    }

    @Test
    fun unreachableCameraWithoutReconnectReportsErrorAndStops() {
        // The port is closed again, so connecting to it is refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val adapter = RtspSourceAdapter("rtsp://127.0.0.1:$port/cam", autoReconnect = false)
        val errors = CopyOnWriteArrayList<String>()
        adapter.onError = { _, message -> errors += message }

        adapter.start(CoroutineScope(Dispatchers.IO))
        // The failed attempt is counted as reconnect #1 even with reconnect off.
        TinyH264.waitFor("session loop ended") { adapter.getTelemetry().reconnectCount == 1 && adapter.getState() == SourceState.STOPPED }

        assertEquals(1, errors.size)
        assertTrue(errors[0].contains("#1"))
        assertEquals(false, adapter.isActive())
    }

    @Test
    fun refusedDescribeSetupOrPlayEndsTheSessionWithAnError() {
        // Each refusal pairs with the number of requests the adapter must have sent by then, the
        // refused one included.
        for ((refused, sent) in listOf("DESCRIBE" to 2, "SETUP" to 3, "PLAY" to 4)) {
            val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
            val url = "rtsp://127.0.0.1:${server.localPort}/cam"
            val adapter = RtspSourceAdapter(url, autoReconnect = false)
            val requests = CopyOnWriteArrayList<List<String>>()
            val camera = camera(server, requests, ByteArray(0), refused) {}
            val states = CopyOnWriteArrayList<SourceState>()
            adapter.onTelemetryUpdated = { states += it.state }

            adapter.start(CoroutineScope(Dispatchers.IO))
            TinyH264.waitFor("$refused refusal reported") { adapter.getTelemetry().reconnectCount == 1 && adapter.getState() == SourceState.STOPPED }
            // The camera thread returns once the adapter hangs up after the 401.
            camera.join()
            server.close()

            assertEquals(listOf("OPTIONS", "DESCRIBE", "SETUP", "PLAY").take(sent), requests.map { it[0].substringBefore(" ") })
            assertTrue(SourceState.STREAMING !in states)
            if (sent > 2) assertEquals("SETUP $url/trackID=0 RTSP/1.0", requests[2][0])
        }
    }
}
