package app.cyrinix.probe.media

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

/**
 * Multi-channel ingestion engine for concurrent video streams.
 */
class MultiChannelIngestionEngine(
    /** Maximum distance (ms) between a channel's frame and the sync target for the frame to be matched */
    val maxSyncSkewMs: Long = 15L
) {
    data class VideoChannelDescriptor(
        val channelId: String,
        val channelPath: String,
        val sensorType: SensorType,
        val width: Int = 1920,
        val height: Int = 1080,
        val fps: Int = 30
    )

    enum class SensorType {
        RGB_ELECTRO_OPTICAL,
        THERMAL_INFRARED,
        BODYCAM_POV,
        AUXILIARY_UAV
    }

    data class ChannelFrame(
        val channelId: String,
        val frameIndex: Long,
        val ptsEpochMs: Long,
        val payloadSizeBytes: Int,
        val isKeyFrame: Boolean
    )

    data class SyncedFrameSet(
        val referencePtsMs: Long,
        val channelFrames: Map<String, ChannelFrame>,
        val maxSkewObservedMs: Long
    )

    data class ChannelMetrics(
        val descriptor: VideoChannelDescriptor,
        val framesIngested: Long,
        val bytesIngested: Long,
        val lastPtsEpochMs: Long,
        val isHealthy: Boolean
    )

    private val channels = ConcurrentHashMap<String, VideoChannelDescriptor>()
    private val frameQueues = ConcurrentHashMap<String, MutableList<ChannelFrame>>()
    private val channelCounters = ConcurrentHashMap<String, AtomicLong>()
    private val channelByteCounters = ConcurrentHashMap<String, AtomicLong>()

    /**
     * Register a new video ingestion channel.
     */
    fun registerChannel(descriptor: VideoChannelDescriptor) {
        /**
         * Registering an existing id again clears its queue and resets both counters to zero.
         */
        channels[descriptor.channelId] = descriptor
        frameQueues[descriptor.channelId] = mutableListOf()
        channelCounters[descriptor.channelId] = AtomicLong(0)
        channelByteCounters[descriptor.channelId] = AtomicLong(0)
    }

    /**
     * Deregister a channel and release its resources.
     */
    fun unregisterChannel(channelId: String) {
        channels.remove(channelId)
        frameQueues.remove(channelId)
        channelCounters.remove(channelId)
        channelByteCounters.remove(channelId)
    }

    /**
     * Ingest a frame received on a specific channel.
     * Returns the ingested frame descriptor, or null if the channel is not registered.
     */
    fun ingestFrame(
        channelId: String,
        ptsEpochMs: Long,
        payloadSize: Int,
        isKeyFrame: Boolean
    ): ChannelFrame? {
        if (channels[channelId] == null) return null

        // The first frame on a channel gets index 1.
        val frameIndex = channelCounters[channelId]?.incrementAndGet() ?: 1L
        channelByteCounters[channelId]?.addAndGet(payloadSize.toLong())

        val frame = ChannelFrame(
            channelId = channelId,
            frameIndex = frameIndex,
            ptsEpochMs = ptsEpochMs,
            payloadSizeBytes = payloadSize,
            isKeyFrame = isKeyFrame
        )

        // The inner lists are plain mutable lists, so every read and write of a queue must hold
        // this lock. The map being concurrent does not protect the lists themselves.
        synchronized(frameQueues) {
            // A channel unregistered since the check above has no queue, and its frame is refused.
            val queue = frameQueues[channelId] ?: return null
            queue.add(frame)
            // Keep a rolling window of at most 60 frames per channel
            if (queue.size > 60) queue.removeAt(0)
        }

        return frame
    }

    /**
     * Pick, for each channel queue, the frame closest to the target timestamp.
     * Channels whose closest frame is more than [maxSyncSkewMs] away are left out.
     * Returns null if no channel has a matching frame.
     */
    fun synchronizeFrames(targetPtsEpochMs: Long): SyncedFrameSet? {
        if (channels.isEmpty()) return null

        val gathered = mutableMapOf<String, ChannelFrame>()
        var maxSkew = 0L

        synchronized(frameQueues) {
            for ((channelId, queue) in frameQueues) {
                // On a tie, the first frame in arrival order wins. For a target of 1000, frames at
                // 990 and 1010 both have skew 10, and the earlier-queued one is chosen.
                val closest = queue.minByOrNull { abs(it.ptsEpochMs - targetPtsEpochMs) }
                if (closest != null) {
                    val skew = abs(closest.ptsEpochMs - targetPtsEpochMs)
                    // The bound is inclusive, so with the default of 15 a frame 15 ms away still
                    // matches.
                    if (skew <= maxSyncSkewMs) {
                        gathered[channelId] = closest
                        // This covers matched channels only and stays 0 when every match is exact.
                        if (skew > maxSkew) maxSkew = skew
                    }
                }
            }
        }

        return if (gathered.isNotEmpty()) SyncedFrameSet(
            referencePtsMs = targetPtsEpochMs,
            channelFrames = gathered,
            maxSkewObservedMs = maxSkew
        ) else null
    }

    /**
     * Query current metrics for a specific channel.
     */
    fun getChannelMetrics(channelId: String, nowMs: Long = System.currentTimeMillis()): ChannelMetrics? {
        val descriptor = channels[channelId] ?: return null
        // This counts every frame since registration, not just the 60 still queued.
        val frames = channelCounters[channelId]?.get() ?: 0L
        val bytes = channelByteCounters[channelId]?.get() ?: 0L

        val lastFrame = synchronized(frameQueues) { frameQueues[channelId]?.lastOrNull() }
        // Timestamps are compared with the wall clock, so they must be epoch milliseconds. With
        // now at 10000 and a last timestamp of 6000, the gap of 4000 is under 5000, so the channel
        // is healthy.
        val healthy = frames > 0 && (nowMs - (lastFrame?.ptsEpochMs ?: 0L)) < 5000L

        return ChannelMetrics(
            descriptor = descriptor,
            framesIngested = frames,
            bytesIngested = bytes,
            lastPtsEpochMs = lastFrame?.ptsEpochMs ?: 0L,
            isHealthy = healthy
        )
    }

    /** Number of registered channels */
    val activeChannelCount: Int
        get() = channels.size
}
