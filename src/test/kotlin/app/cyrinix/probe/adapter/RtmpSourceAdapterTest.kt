/*
 * Feeds H.264 through the RTMP path and checks that RtmpSourceAdapter and MediaHub subscribers
 * both receive each frame. Payloads enter either through MediaHub.feedRtmpVideoPayload or as raw
 * RTMP chunks given to RtmpConnection.readChunk, and both routes end in the shared MediaHub. The
 * adapter owns the listening socket: start binds it on an IO scope, stop closes it, and a busy
 * port leaves the adapter idle.
 */
package app.cyrinix.probe.adapter

import app.cyrinix.probe.adapter.SourceAdapter.SourceState
import app.cyrinix.probe.media.H264NaluDemuxer.H264Frame
import app.cyrinix.probe.media.MediaHub
import app.cyrinix.probe.rtmp.RtmpConnection
import app.cyrinix.probe.storage.TinyH264
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// RtmpConnection raises its thread's priority through android.os.Process, which only Robolectric runs.
@RunWith(RobolectricTestRunner::class)
class RtmpSourceAdapterTest {

    // The hub outlives the test in Robolectric's sandbox: its viewers would count on the next app's screen.
    @After
    fun clearHub() = MediaHub.reset()

    /**
     * True when a TCP connection to the port succeeds.
     */
    private fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    /**
     * FLV AVC video tag body: 0x17 marks a key frame and 0x27 an inter frame, packet type 1 is a
     * NALU, composition time is 0, and only the low byte of the 4-byte length is set, so the NALU
     * must be under 256 bytes.
     */
    private fun flvNalus(key: Boolean, nalu: ByteArray) =
        byteArrayOf(if (key) 0x17 else 0x27, 1, 0, 0, 0, 0, 0, 0, nalu.size.toByte()) + nalu

    /**
     * AVC sequence header, packet type 0: the configuration record copies profile, compatibility
     * and level from SPS bytes 1–3, declares 4-byte lengths (0xFF) and one SPS (0xE1), then one
     * PPS.
     */
    private val sequenceHeader = TinyH264.SPS.let { sps ->
        byteArrayOf(0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], 0xFF.toByte(), 0xE1.toByte(), 0, sps.size.toByte()) +
            sps + byteArrayOf(1, 0, TinyH264.PPS.size.toByte()) + TinyH264.PPS
    }

    @Test
    fun listenerRunsAndHubViewersKeepGettingFramesAlongsideTheAdapter() {
        MediaHub.reset()
        // The port is taken from a socket that is closed again, so the adapter can bind it.
        val port = ServerSocket(0).use { it.localPort }
        val adapter = RtmpSourceAdapter(port)
        val frames = CopyOnWriteArrayList<H264Frame>()
        adapter.onFrameAvailable = { frames += it }
        val viewer = MediaHub.subscribe("rtmp-viewer")

        adapter.start(CoroutineScope(Dispatchers.IO))
        TinyH264.waitFor("RTMP listener") { listening(port) }
        // The sequence header yields no frame; only the IDR and P payloads reach the callback and
        // the viewer.
        MediaHub.feedRtmpVideoPayload(sequenceHeader, 0)
        MediaHub.feedRtmpVideoPayload(flvNalus(true, TinyH264.IDR), 0)
        MediaHub.feedRtmpVideoPayload(flvNalus(false, TinyH264.P), 100)

        assertTrue(adapter.isActive())
        assertEquals(listOf(true, false), frames.map { it.isKeyframe })
        assertEquals(listOf(true, false), listOf(viewer.tryReceive().getOrNull()?.isKeyframe, viewer.tryReceive().getOrNull()?.isKeyframe))
        assertEquals(frames[0], MediaHub.getLatestKeyframe())

        adapter.stop()
        assertEquals(SourceState.STOPPED, adapter.getTelemetry().state)
        // Stop must release the port, seen when connecting fails.
        TinyH264.waitFor("listener closed") { !listening(port) }
    }

    @Test
    fun portAlreadyTakenLeavesTheAdapterInactiveAndIdle() {
        ServerSocket(0).use { taken ->
            val adapter = RtmpSourceAdapter(taken.localPort)
            adapter.start(CoroutineScope(Dispatchers.IO))
            // A failed bind is reported by the state going IDLE.
            TinyH264.waitFor("failed bind reported") { adapter.getTelemetry().state == SourceState.IDLE }
            assertEquals(false, adapter.isActive())
            adapter.stop()
        }
    }

    /** One message on csid 6 in 16-byte chunks: [header] after the first basic header, [ext] in every chunk. */
    private fun message(fmt: Int, header: ByteArray, ext: ByteArray, payload: ByteArray) = ByteArrayOutputStream().apply {
        payload.toList().chunked(16).forEachIndexed { i, part ->
            write(if (i == 0) (fmt shl 6) or 6 else 0xC6)
            if (i == 0) write(header)
            write(ext)
            write(part.toByteArray())
        }
    }.toByteArray()

    @Test
    fun format3MessagesRepeatTheDeltaAndContinuationsKeepTheExtendedTime() {
        MediaHub.reset()
        val key = flvNalus(true, TinyH264.IDR)
        val p = flvNalus(false, TinyH264.P + ByteArray(TinyH264.IDR.size - TinyH264.P.size))
        // A Set Chunk Size message (type 1) on csid 2 sets 16, matching [message]. The sequence
        // header's timestamp 0xFFFFFF calls for the 4-byte extended time 0x01000000 in every
        // chunk. The key frame adds a format-1 delta of 40, and the two P frames, padded to the
        // key frame's length, reuse that delta through format 3.
        val stream = byteArrayOf(2, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 0, 16) +
            message(0, byteArrayOf(-1, -1, -1, 0, 0, sequenceHeader.size.toByte(), 9, 1, 0, 0, 0), byteArrayOf(1, 0, 0, 0), sequenceHeader) +
            message(1, byteArrayOf(0, 0, 40, 0, 0, key.size.toByte(), 9), ByteArray(0), key) +
            message(3, ByteArray(0), ByteArray(0), p) + message(3, ByteArray(0), ByteArray(0), p)
        val viewer = MediaHub.subscribe("chunk-viewer")
        // The connection is driven directly through readChunk on an unconnected socket, and
        // anything it writes is discarded.
        val connection = RtmpConnection(Socket(), {}, {})
        val input = ByteArrayInputStream(stream)
        while (input.available() > 0) connection.readChunk(input, ByteArrayOutputStream())

        val base = 0x01000000L
        // Expected times are 0x01000000 plus 40, 80 and 120 ms.
        assertEquals(listOf(base + 40, base + 80, base + 120), List(3) { viewer.tryReceive().getOrNull()?.timestampMs })
    }
}
