/*
 * Routes live H.264 frames to per-viewer channels, and raw HEVC chunks to a separate set of
 * channels fed by a hardware transcoder. RTMP payloads pass through the demuxer, whose callback
 * caches keyframes and broadcasts them on the default stream key. feedDirectFrame and updateSpsPps
 * let other sources push frames and parameter sets for any key. Each key keeps its latest keyframe
 * and SPS/PPS, so a joining viewer can start at a decodable frame. reset closes everything and
 * must re-wire a fresh demuxer.
 */
package app.cyrinix.probe.media

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * MediaHub gestiona el flujo de video para múltiples audiencias.
 */
object MediaHub {

    const val DEFAULT_STREAM_KEY = "/live/test"
    const val OPERATOR_STREAM_KEY = "/live/operator-01"

    /**
     * Replaced only by reset. Each new instance needs setupDemuxer, or its extracted frames reach
     * no one.
     */
    @Volatile
    var demuxer: H264NaluDemuxer = H264NaluDemuxer()
        private set

    enum class DeliveryMode {
        FULL,           
        TACTICAL_IDR,   
        AUTO            
    }

    /**
     * hasReceivedFirstKeyframe holds back every frame until a keyframe has been queued.
     * dropCounter is read and changed only in AUTO mode.
     */
    data class Subscriber(
        val viewerId: String,
        val channel: Channel<H264NaluDemuxer.H264Frame>,
        var mode: DeliveryMode,
        val dropCounter: AtomicInteger = AtomicInteger(0),
        @Volatile var hasReceivedFirstKeyframe: Boolean = false,
        val streamKey: String = DEFAULT_STREAM_KEY
    )

    /**
     * Keyed by viewer id, so subscribing again under the same id replaces the earlier entry in the
     * map.
     */
    private val subscribers = ConcurrentHashMap<String, Subscriber>()
    private val subscribersHevc = ConcurrentHashMap<String, Channel<ByteArray>>()
    /**
     * Never counted up or down directly. updateTotalViewers resets it to the sum of both map
     * sizes.
     */
    private val activeViewerCount = AtomicInteger(0)

    /**
     * Created by ensureTranscoderRunning for the first HEVC subscriber. It is stopped and cleared
     * once the HEVC map is empty.
     */
    @Volatile private var hwTranscoder: HardwareVideoTranscoder? = null
    private val hubScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Follows only the default stream key. Keyframes for other keys live in cachedKeyframes alone.
     */
    @Volatile
    var latestKeyframe: H264NaluDemuxer.H264Frame? = null
        private set

    private val cachedKeyframes = ConcurrentHashMap<String, H264NaluDemuxer.H264Frame>()
    private val cachedSpsMap = ConcurrentHashMap<String, ByteArray>()
    private val cachedPpsMap = ConcurrentHashMap<String, ByteArray>()

    /**
     * Falls back to the demuxer's own cached parameter sets when updateSpsPps has stored none for
     * the default key.
     */
    val latestSps: ByteArray? get() = cachedSpsMap[DEFAULT_STREAM_KEY] ?: demuxer.getCachedSps()
    val latestPps: ByteArray? get() = cachedPpsMap[DEFAULT_STREAM_KEY] ?: demuxer.getCachedPps()

    init {
        setupDemuxer()
    }

    /**
     * Must run after each demuxer replacement, since the callback is the only path from demuxed
     * RTMP frames to subscribers.
     */
    private fun setupDemuxer() {
        demuxer.onFrameExtracted = { frame ->
            if (frame.isKeyframe) {
                latestKeyframe = frame
                cachedKeyframes[DEFAULT_STREAM_KEY] = frame
            }
            broadcast(frame, DEFAULT_STREAM_KEY)
        }
    }

    val activeViewers: Int get() = activeViewerCount.get()
    val hevcViewers: Int get() = subscribersHevc.size
    val isHwTranscoderActive: Boolean get() = hwTranscoder?.isRunning == true
    
    fun getSubscriber(viewerId: String): Subscriber? = subscribers[viewerId]
    fun hasSubscriber(viewerId: String): Boolean = subscribers.containsKey(viewerId)
    fun getLatestKeyframe(streamKey: String = DEFAULT_STREAM_KEY): H264NaluDemuxer.H264Frame? = cachedKeyframes[streamKey] ?: if (streamKey == DEFAULT_STREAM_KEY) latestKeyframe else null
    /**
     * A key with no stored SPS falls back to the default stream's SPS, not to null. getLatestPps
     * below does the same.
     */
    fun getLatestSps(streamKey: String = DEFAULT_STREAM_KEY): ByteArray? = cachedSpsMap[streamKey] ?: latestSps
    fun getLatestPps(streamKey: String = DEFAULT_STREAM_KEY): ByteArray? = cachedPpsMap[streamKey] ?: latestPps

    fun feedRtmpVideoPayload(payload: ByteArray, timestampMs: Long) {
        demuxer.processVideoTag(payload, timestampMs)
    }

    /**
     * Skips the demuxer. A keyframe is cached before broadcasting, so a subscribe after this call
     * receives it as its first frame.
     */
    fun feedDirectFrame(frame: H264NaluDemuxer.H264Frame, streamKey: String = DEFAULT_STREAM_KEY) {
        if (frame.isKeyframe) {
            if (streamKey == DEFAULT_STREAM_KEY) latestKeyframe = frame
            cachedKeyframes[streamKey] = frame
        }
        broadcast(frame, streamKey)
    }

    /**
     * Only the default key also hands the sets to the demuxer. Other keys are served from the maps
     * alone.
     */
    fun updateSpsPps(sps: ByteArray, pps: ByteArray, streamKey: String = DEFAULT_STREAM_KEY) {
        cachedSpsMap[streamKey] = sps
        cachedPpsMap[streamKey] = pps
        if (streamKey == DEFAULT_STREAM_KEY) {
            demuxer.setParameters(sps, pps)
        }
    }

    fun subscribe(viewerId: String, mode: DeliveryMode = DeliveryMode.FULL, capacity: Int = 30, streamKey: String = DEFAULT_STREAM_KEY): Channel<H264NaluDemuxer.H264Frame> {
        // When the buffer is full, DROP_OLDEST discards the oldest queued frame, so a slow viewer
        // loses frames rather than blocking the broadcast. An AUTO viewer's full buffer refuses the
        // new frame instead, so broadcast can count the drop.
        val channel = Channel<H264NaluDemuxer.H264Frame>(capacity, if (mode == DeliveryMode.AUTO) BufferOverflow.SUSPEND else BufferOverflow.DROP_OLDEST)
        val sub = Subscriber(viewerId, channel, mode, streamKey = streamKey)
        subscribers[viewerId] = sub
        updateTotalViewers()
        // Same lookup as getLatestKeyframe. Queuing the cached keyframe lets the viewer decode at
        // once and marks it, so broadcast no longer waits for a keyframe.
        val keyFrame = cachedKeyframes[streamKey] ?: if (streamKey == DEFAULT_STREAM_KEY) latestKeyframe else null
        if (keyFrame != null) {
            sub.hasReceivedFirstKeyframe = true
            channel.trySend(keyFrame)
        } else {
            sub.hasReceivedFirstKeyframe = false
        }
        return channel
    }

    fun unsubscribe(viewerId: String, channel: Channel<H264NaluDemuxer.H264Frame>? = null) {
        // Given its channel, a session that ends late removes only its own subscription, not a
        // newer one under the same id.
        val sub = subscribers[viewerId]?.takeIf { channel == null || it.channel === channel }
        if (sub != null && subscribers.remove(viewerId, sub)) sub.channel.close()
        updateTotalViewers()
    }

    /**
     * Returns null when no hardware HEVC encoder is reported. The channel is registered and
     * counted before the transcoder is started.
     */
    fun subscribeHevc(viewerId: String): Channel<ByteArray>? {
        if (!HardwareCodecProbe.capabilities.hasHardwareHevcEncoder) return null
        val channel = Channel<ByteArray>(30, BufferOverflow.DROP_OLDEST)
        subscribersHevc[viewerId] = channel
        updateTotalViewers()
        ensureTranscoderRunning()
        return channel
    }

    fun unsubscribeHevc(viewerId: String) {
        subscribersHevc.remove(viewerId)?.close()
        updateTotalViewers()
        // Stops the transcoder only when this removal leaves no HEVC viewers.
        if (subscribersHevc.isEmpty()) {
            hwTranscoder?.stop()
            hwTranscoder = null
        }
    }

    private fun ensureTranscoderRunning() {
        if (hwTranscoder == null) {
            hwTranscoder = HardwareVideoTranscoder().apply { start(hubScope) }
        }
    }

    private fun updateTotalViewers() {
        activeViewerCount.set(subscribers.size + subscribersHevc.size)
    }

    private fun broadcast(frame: H264NaluDemuxer.H264Frame, streamKey: String) {
        var hasDeadSubs = false
        // Frames reach subscribers on their key or on "*". Default-key frames also reach a
        // subscriber whose own key has no feed yet, and stop once that key is live.
        subscribers.forEach { (vid, sub) ->
            // Matching de stream key
            if (sub.streamKey != streamKey && sub.streamKey != "*" && (streamKey != DEFAULT_STREAM_KEY || cachedKeyframes.containsKey(sub.streamKey))) return@forEach

            // A viewer that joined with no cached keyframe gets nothing until a keyframe arrives.
            // Its first delivered frame is therefore always decodable.
            if (!sub.hasReceivedFirstKeyframe) {
                if (!frame.isKeyframe) return@forEach
                sub.hasReceivedFirstKeyframe = true
            }

            val res = when (sub.mode) {
                DeliveryMode.FULL -> sub.channel.trySend(frame)
                DeliveryMode.TACTICAL_IDR -> {
                    if (frame.isKeyframe) sub.channel.trySend(frame) else return@forEach
                }
                // Example: after six failed sends the counter is 6, so non-keyframes are skipped.
                // A keyframe that is queued brings it to 5, and then non-keyframes flow again.
                // Sends to a closed channel are not counted.
                DeliveryMode.AUTO -> {
                    val drops = sub.dropCounter.get()
                    if (drops > 5 && !frame.isKeyframe) return@forEach
                    val r = sub.channel.trySend(frame)
                    if (r.isFailure && !r.isClosed) sub.dropCounter.incrementAndGet()
                    else if (sub.dropCounter.get() > 0 && frame.isKeyframe) sub.dropCounter.decrementAndGet()
                    r
                }
            }
            // In TACTICAL_IDR mode, non-keyframes return before any send. A closed channel is
            // therefore only noticed on a keyframe.
            if (res.isClosed) {
                subscribers.remove(vid)
                hasDeadSubs = true
            }
        }
        // The count is refreshed only when something was removed, keeping the common path free of
        // extra writes.
        if (hasDeadSubs) updateTotalViewers()
    }

    /**
     * Every HEVC channel gets every chunk. When closed channels empty the set, the transcoder is
     * stopped here as in unsubscribeHevc.
     */
    fun broadcastHevcChunk(chunk: ByteArray, isKeyframe: Boolean = false) {
        var hasDeadSubs = false
        subscribersHevc.forEach { (vid, channel) ->
            if (channel.trySend(chunk).isClosed) {
                subscribersHevc.remove(vid)
                hasDeadSubs = true
            }
        }
        if (hasDeadSubs) {
            updateTotalViewers()
            if (subscribersHevc.isEmpty()) { hwTranscoder?.stop(); hwTranscoder = null }
        }
    }

    fun reset() {
        // Channels are closed before the maps are cleared, so readers see the end of their stream
        // instead of waiting forever.
        subscribers.values.forEach { it.channel.close() }
        subscribers.clear()
        subscribersHevc.values.forEach { it.close() }
        subscribersHevc.clear()
        hwTranscoder?.stop()
        hwTranscoder = null
        activeViewerCount.set(0)
        latestKeyframe = null
        cachedKeyframes.clear()
        cachedSpsMap.clear()
        cachedPpsMap.clear()
        // The old demuxer's parameter state is discarded with it. setupDemuxer then attaches the
        // broadcast callback to the new instance.
        demuxer = H264NaluDemuxer()
        setupDemuxer()
    }
}
