/*
 * Feeds hand-made H.264 frames to the flight recorder and checks the segments it writes. Shared
 * helpers build Annex-B frames, poll for a condition, hash files and walk ISO-BMFF boxes. Another
 * helper checks that each fragment's trun is sized for its flags and points into its mdat. The
 * tests cover keyframe-aligned rotation, ordered delivery on an immediate stop, and drop counting
 * when the writer is blocked. MediaHub is shared global state, so the tests reset it and set
 * SPS/PPS before recording.
 */
package app.cyrinix.probe.storage

import app.cyrinix.probe.media.H264NaluDemuxer.H264Frame
import app.cyrinix.probe.media.MediaHub
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** A 64x48 baseline H.264 picture made with ffmpeg/libx264: SPS, PPS, an IDR slice and a P slice. */
internal object TinyH264 {
    /**
     * Parses two hex digits per byte.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    /**
     * Each access builds a new array, so a caller that changes one cannot affect another.
     */
    val SPS get() = hex("6742c00ada11ec0440000003004000000503c489a8")
    val PPS get() = hex("68ce0fc8")
    val IDR get() = hex("6588843a118a00023171c00043ca38000805c9c9c9d75d75d75d75e0")
    val P get() = hex("419a2013a1b0")

    fun frame(key: Boolean, ts: Long): H264Frame {
        val nalus = if (key) listOf(SPS, PPS, IDR) else listOf(P)
        // Each NAL unit gets a four-byte 0,0,0,1 start code. A keyframe carries SPS, PPS and IDR,
        // and any other frame carries only the P slice.
        return H264Frame(key, ts, nalus, nalus.flatMap { byteArrayOf(0, 0, 0, 1).toList() + it.toList() }.toByteArray())
    }

    /**
     * Polls every 5 ms for up to 10 s. On timeout check throws IllegalStateException naming what
     * was awaited.
     */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }
}

/**
 * Returns lowercase hex, the same form the recorder and the upload header use.
 */
internal fun sha256(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

/** ISO-BMFF boxes of [b] between [from] and [to], each as its type and byte range. */
internal fun boxes(b: ByteArray, from: Int = 0, to: Int = b.size): List<Pair<String, IntRange>> {
    // Each box is read as a big-endian 32-bit size followed by a four-character type. The range
    // covers the whole box, header included.
    val out = mutableListOf<Pair<String, IntRange>>()
    var at = from
    while (at < to) {
        val size = ByteBuffer.wrap(b, at, 4).int
        out += String(b, at + 4, 4, Charsets.US_ASCII) to (at until at + size)
        at += size
    }
    // The boxes must end exactly at the end of the range, or the check throws.
    check(at == to) { "boxes overrun their parent" }
    return out
}

/** Checks every moof/mdat pair of an fMP4 file: trun fields match its flags and point at the mdat. */
internal fun assertFragmentsParse(file: ByteArray, fragments: Int) {
    // The top level must be ftyp, moov, then one moof/mdat pair per expected fragment.
    val top = boxes(file)
    assertEquals(listOf("ftyp", "moov") + List(fragments) { listOf("moof", "mdat") }.flatten(), top.map { it.first })
    for (i in 2 until top.size step 2) {
        val moof = top[i].second
        val mdat = top[i + 1].second
        // Starting 8 bytes in skips the moof's own header so its children are listed.
        val traf = boxes(file, moof.first + 8, moof.last + 1).single { it.first == "traf" }.second
        val trun = boxes(file, traf.first + 8, traf.last + 1).single { it.first == "trun" }.second
        // This is the trun payload after its header. Its first word holds version and flags, with
        // flags in the low 24 bits.
        val bb = ByteBuffer.wrap(file, trun.first + 8, trun.count() - 8)
        val flags = bb.int and 0xFFFFFF
        val count = bb.int
        // Optional per-sample fields (duration 0x100, size 0x200, flags 0x400, composition offset
        // 0x800) take 4 bytes each.
        val perSample = listOf(0x100, 0x200, 0x400, 0x800).count { flags and it != 0 } * 4
        // The fixed fields are version/flags and sample count, plus data offset when 0x1 is set
        // and first-sample flags when 0x4 is set. For 0x305 and one sample this gives 4+4+4+4+1×8
        // = 24.
        val expected = 4 + 4 + (if (flags and 1 != 0) 4 else 0) + (if (flags and 4 != 0) 4 else 0) + count * perSample
        assertEquals("trun size for flags 0x%x".format(flags), expected, trun.count() - 8)
        assertEquals(0x305, flags)
        // The data offset counts from the start of the moof and must land on the first payload
        // byte of the mdat.
        assertEquals(mdat.first + 8, moof.first + bb.int)
        // Skips first-sample flags, and the next line skips the sample duration.
        bb.int
        bb.int
        // The first sample's size must fill the whole mdat payload, so each fragment holds one
        // frame.
        assertEquals(mdat.count() - 8, bb.int)
    }
}

class LocalFlightRecorderTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun recordedMissionRotatesOnKeyframesIntoHashedFmp4Segments() {
        // MediaHub is a global singleton. Setting SPS/PPS first is what this recorder setup relies
        // on.
        MediaHub.reset()
        MediaHub.updateSpsPps(TinyH264.SPS, TinyH264.PPS)
        val dir = tmp.newFolder()
        val recorder = LocalFlightRecorder(dir, "m1", maxSegmentDurationMs = 1000)
        recorder.start(CoroutineScope(Dispatchers.IO))
        // 1100 ms is past the 1000 ms limit but is not a keyframe, so it stays in the first
        // segment. The keyframe at 1200 starts the second, giving 3 and 2 frames.
        listOf(true to 0L, false to 100L, false to 1100L, true to 1200L, false to 1300L)
            .forEach { (key, ts) -> recorder.feedFrame(TinyH264.frame(key, ts)) }
        // Stop comes only after all five frames are written.
        TinyH264.waitFor("frames written") { recorder.getTelemetry().totalFramesWritten == 5L }

        val segments = recorder.stop()

        assertEquals(listOf("m1_seg_0001.mp4", "m1_seg_0002.mp4"), segments.map { it.fileName })
        assertEquals(listOf(3L, 2L), segments.map { it.frameCount })
        assertEquals(listOf(0L to 1100L, 1200L to 1300L), segments.map { it.startTimeMs to it.endTimeMs })
        for (seg in segments) {
            val file = File(seg.filePath)
            assertEquals(sha256(file), seg.sha256Hash)
            assertEquals(file.length(), seg.byteSize)
            // Each frame is one fragment, so the fragment count equals the segment's frame count.
            assertFragmentsParse(file.readBytes(), seg.frameCount.toInt())
        }
    }

    @Test
    fun stopRightAfterFeedingWritesEveryFrameOnceInOrderAndMarksTheFirstSegmentUnaligned() {
        MediaHub.reset()
        MediaHub.updateSpsPps(TinyH264.SPS, TinyH264.PPS)
        // Six rounds in a row, since a lost or reordered frame when stop follows feeding at once
        // may depend on timing.
        repeat(6) { round ->
            val recorder = LocalFlightRecorder(tmp.newFolder(), "r$round", maxSegmentDurationMs = 250)
            recorder.start(CoroutineScope(Dispatchers.IO))
            // Keyframes land at i = 1, 6, 11 and 16. Frame 0 is not one, so the first segment
            // cannot start on a keyframe.
            val fed = (0 until 20).map { i -> TinyH264.frame(i % 5 == 1, i * 100L) }
            fed.forEach(recorder::feedFrame)

            val segments = recorder.stop()

            val written = segments.flatMap { seg ->
                val file = File(seg.filePath)
                assertEquals(sha256(file), seg.sha256Hash)
                assertEquals(file.length(), seg.byteSize)
                val bytes = file.readBytes()
                boxes(bytes).filter { it.first == "moof" }.map { (_, moof) ->
                    val traf = boxes(bytes, moof.first + 8, moof.last + 1).single { it.first == "traf" }.second
                    val tfdt = boxes(bytes, traf.first + 8, traf.last + 1).single { it.first == "tfdt" }.second
                    // Offset 12 skips the tfdt header and its version/flags and reads a 64-bit
                    // decode time. Dividing by 90 turns 90 kHz ticks into milliseconds, e.g.
                    // 99_000 becomes 1100.
                    ByteBuffer.wrap(bytes, tfdt.first + 12, 8).long / 90
                }
            }
            // Every fed timestamp must appear exactly once and in feed order across all segments.
            assertEquals(fed.map { it.timestampMs }, written)
            // Only the first segment is unaligned. Every segment after it must begin on a
            // keyframe.
            assertEquals(listOf(false) + List(segments.size - 1) { true }, segments.map { it.isKeyframeStart })
        }
    }

    @Test
    fun framesEvictedFromAFullBufferAreCountedAsDropped() {
        val gate = CountDownLatch(1)
        // The single writer thread is parked on the gate, so the recorder's writer coroutine
        // cannot run while frames are fed.
        val writer = Executors.newSingleThreadExecutor().apply { execute { gate.await() } }
        val recorder = LocalFlightRecorder(tmp.newFolder(), "d1", bufferCapacity = 2)
        recorder.start(CoroutineScope(writer.asCoroutineDispatcher()))
        (0 until 5).forEach { recorder.feedFrame(TinyH264.frame(it == 0, it * 100L)) }

        // Capacity 2 holds two of the five frames, and the three pushed out are counted as
        // dropped.
        assertEquals(3L, recorder.getTelemetry().droppedFramesCount)
        gate.countDown()
        // Once the gate opens, stop writes just the two buffered frames.
        assertEquals(2L, recorder.stop().sumOf { it.frameCount })
        writer.shutdown()
    }
}
