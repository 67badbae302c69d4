/*
 * Tests the media pipeline pieces: multi-channel frame ingestion with cross-sensor synchronisation
 * and per-channel metrics, the shared ByteBuffer pool, SPS parsing in the H.264 demuxer, and
 * MediaHub delivery by stream key. MediaHub is process-wide state, so its test resets it on entry
 * and on exit.
 */
package app.cyrinix.probe.media

import app.cyrinix.probe.media.MultiChannelIngestionEngine.SensorType
import app.cyrinix.probe.media.MultiChannelIngestionEngine.VideoChannelDescriptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MultiChannelIngestionEngineTest {

    @Test
    fun framesFromTwoSensorsAreSynchronizedWithinTheSkewBound() {
        val engine = MultiChannelIngestionEngine(maxSyncSkewMs = 15)
        engine.registerChannel(VideoChannelDescriptor("eo", "/live/eo", SensorType.RGB_ELECTRO_OPTICAL))
        engine.registerChannel(VideoChannelDescriptor("ir", "/live/ir", SensorType.THERMAL_INFRARED))
        // The arguments are channel id, presentation time in ms, payload size in bytes and
        // key-frame flag; the byte total checked below is 5000 plus 1000.
        engine.ingestFrame("eo", 1000, 5000, true)
        engine.ingestFrame("eo", 1033, 1000, false)
        engine.ingestFrame("ir", 1020, 800, true)
        engine.ingestFrame("ir", 1200, 800, false)

        // For target 1030, eo's nearest frame is 1033, 3 ms off, and ir's is 1020, 10 ms off. Both
        // are within 15 ms, and the reported skew is the larger offset, 10.
        val both = engine.synchronizeFrames(1030)!!
        assertEquals(mapOf("eo" to 1033L, "ir" to 1020L), both.channelFrames.mapValues { it.value.ptsEpochMs })
        assertEquals(10L, both.maxSkewObservedMs)
        // At 1200 eo's nearest frame, 1033, is 167 ms away, beyond the bound, so only ir
        // contributes.
        assertEquals(setOf("ir"), engine.synchronizeFrames(1200)!!.channelFrames.keys)
        assertNull(engine.synchronizeFrames(5000))

        val eo = engine.getChannelMetrics("eo", nowMs = 2000)!!
        assertEquals(Triple(2L, 6000L, 1033L), Triple(eo.framesIngested, eo.bytesIngested, eo.lastPtsEpochMs))
        // The channel is healthy 967 ms after its last frame at 1033 and unhealthy 5000 ms after
        // it.
        assertEquals(true, eo.isHealthy)
        assertEquals(false, engine.getChannelMetrics("eo", nowMs = 6033)!!.isHealthy)
    }

    @Test
    fun unknownChannelsAreRefusedAndQueuesKeepTheLatestSixtyFrames() {
        val engine = MultiChannelIngestionEngine()
        assertNull(engine.ingestFrame("ghost", 0, 10, true))
        engine.registerChannel(VideoChannelDescriptor("bodycam", "/live/bc", SensorType.BODYCAM_POV))
        // Seventy frames arrive 100 ms apart, with pts from 0 to 6900 ms, and only the first is a
        // key frame.
        for (i in 0 until 70) engine.ingestFrame("bodycam", i * 100L, 10, i == 0)

        assertEquals(70L, engine.getChannelMetrics("bodycam", nowMs = 7000)!!.framesIngested)
        // The metrics count all 70 frames, but the queue keeps only the latest 60, pts 1000 to
        // 6900. Target 900 finds only 1000, 100 ms off, which is not matched.
        assertNull(engine.synchronizeFrames(900))
        assertEquals(1000L, engine.synchronizeFrames(1000)!!.channelFrames["bodycam"]!!.ptsEpochMs)
    }

    @Test
    fun bufferPoolReusesStandardBuffersOnly() {
        // A released standard buffer comes back as the same instance with its position reset to 0.
        val standard = ByteBufferPool.acquire()
        standard.put(7)
        ByteBufferPool.release(standard)
        val again = ByteBufferPool.acquire()
        assertSame(standard, again)
        assertEquals(0, again.position())

        ByteBufferPool.release(again)
        // A non-default size gives a buffer of exactly that capacity, and the next default acquire
        // returns neither earlier instance.
        val large = ByteBufferPool.acquire(256 * 1024)
        assertEquals(256 * 1024, large.capacity())
        ByteBufferPool.release(large)
        val next = ByteBufferPool.acquire()
        assertNotSame(standard, next)
        assertNotSame(large, next)
    }

    @Test
    fun interlacedSpsCropsInFieldPairUnits() {
        val demuxer = H264NaluDemuxer()
        // Baseline 1080i: 120x34 map units, frame_mbs_only 0, bottom crop 2
        demuxer.setParameters("67420028f403c0223ed0".chunked(2).map { it.toInt(16).toByte() }.toByteArray(), byteArrayOf(0x68))
        // Width is 120 macroblocks times 16, or 1920. Interlaced map units are field pairs, so 34
        // units give 1088 lines. The bottom crop of 2 counts in 4-line units for 4:2:0 interlaced
        // video, removing 8 lines to reach 1080.
        assertEquals(1920 to 1080, demuxer.getMetadata()!!.run { width to height })
    }

    @Test
    fun hubKeepsStreamKeysApartAndCountsDropsOfAutoViewers() {
        MediaHub.reset()
        fun frame(key: Boolean) = H264NaluDemuxer.H264Frame(key, 0, listOf(byteArrayOf(if (key) 0x65 else 0x41)), byteArrayOf())
        val operator = MediaHub.subscribe("op", streamKey = MediaHub.OPERATOR_STREAM_KEY)
        // The auto viewer's queue holds two frames, and the drops it cannot take are counted in
        // dropCounter.
        MediaHub.subscribe("auto", MediaHub.DeliveryMode.AUTO, capacity = 2)
        MediaHub.feedDirectFrame(frame(true))
        assertTrue(operator.tryReceive().isSuccess)
        MediaHub.feedDirectFrame(frame(true), MediaHub.OPERATOR_STREAM_KEY)
        operator.tryReceive()
        repeat(8) { MediaHub.feedDirectFrame(frame(false)) }
        assertTrue(operator.tryReceive().isFailure)
        assertEquals(6, MediaHub.getSubscriber("auto")!!.dropCounter.get())
        MediaHub.reset()
    }
}
