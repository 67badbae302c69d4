/*
 * Streams H.264 video over an HTTP GET, splits the Annex-B byte stream into NAL units, and decodes
 * them with a MediaCodec that renders onto the given Surface, while publishing telemetry
 * snapshots. start launches two coroutines: a loop that publishes telemetry every 500 ms, and a
 * loop that connects, reads and reconnects. A generation counter is bumped by each new streaming
 * loop, by reconnect and by stop, so stale loops, connections and NAL units see a mismatch and
 * stop working. Cached SPS and PPS units become the codec-specific data, and slices reach the
 * decoder only after configuration. Shared counters are atomics, and codec and connection swaps go
 * through synchronized methods.
 */
package app.cyrinix.probe.client

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.view.Surface
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClientStreamDecoder(
    private val surface: Surface,
    private var streamUrl: String,
    private var sessionToken: String = "",
    private val onTelemetryUpdate: (ClientTelemetry) -> Unit
) {

    /**
     * Immutable snapshot handed to onTelemetryUpdate. publishTelemetry zeroes fps, bitrate and
     * latency whenever isConnected is false.
     */
    data class ClientTelemetry(
        val isConnected: Boolean = false,
        val fps: Double = 0.0,
        val bitrateKbps: Long = 0L,
        val width: Int = 1920,
        val height: Int = 1080,
        val bufferLatencyMs: Long = 0L,
        val totalFramesDecoded: Long = 0L,
        val totalBytesReceived: Long = 0L,
        val deliveryMode: String = "FULL",
        val linkStatus: String = "Iniciando...",
        val hostAddress: String = ""
    )

    private var mediaCodec: MediaCodec? = null
    private val isRunning = AtomicBoolean(false)
    private var streamJob: Job? = null
    private var telemetryJob: Job? = null
    /**
     * Each streaming loop captures the value it produced. Any later mismatch means that loop, its
     * connection and its NAL units are superseded.
     */
    private val streamGeneration = AtomicLong(0L)
    /**
     * Volatile because stop and reconnect read and disconnect it from threads other than the one
     * reading the stream.
     */
    @Volatile
    private var activeConnection: HttpURLConnection? = null
    private var decoderScope: CoroutineScope? = null

    // State tracking for Annex-B stream parsing
    private var cachedSps: ByteArray? = null
    /**
     * The SPS and PPS persist across codec releases. The codec is configured only after both have
     * been seen at least once.
     */
    private var cachedPps: ByteArray? = null
    private var isCodecConfigured = false

    // Frame size configurations
    private var videoWidth = 1920
    /**
     * These start at 1920x1080 and are replaced by the decoder's reported output size. They are
     * used when the next codec is created.
     */
    private var videoHeight = 1080
    private var deliveryMode = "FULL"
    private var linkStatus = "Iniciando..."
    private var isConnected = false

    // Metrics tracking
    private val framesDecoded = AtomicLong(0L)
    private val bytesReceived = AtomicLong(0L)
    /**
     * The window counters are zeroed by every publishTelemetry call, while the totals are never
     * reset.
     */
    private val windowFrames = AtomicLong(0L)
    private val windowBytes = AtomicLong(0L)
    private var lastMetricsTime = SystemClock.elapsedRealtime()

    /**
     * connectAndStream reads streamUrl and sessionToken on each attempt, so new values apply from
     * the next connection.
     */
    fun updateStreamUrl(newUrl: String) {
        this.streamUrl = newUrl
    }

    fun updateSessionToken(newToken: String) {
        this.sessionToken = newToken
    }

    /**
     * Stored in upper case. Within this class it is only echoed in telemetry.
     */
    fun setDeliveryMode(mode: String) {
        this.deliveryMode = mode.uppercase()
    }

    /**
     * getAndSet makes a second start a no-op while running. The scope is kept so reconnect can
     * launch a new streaming loop.
     */
    fun start(scope: CoroutineScope) {
        if (isRunning.getAndSet(true)) return
        decoderScope = scope
        lastMetricsTime = SystemClock.elapsedRealtime()
        startTelemetryLoop(scope)
        startStreamingLoop(scope)
    }

    private fun startStreamingLoop(scope: CoroutineScope) {
        streamJob?.cancel()
        // The generation is bumped before launching, so a cancelled job that is still unwinding
        // fails its generation checks.
        val generation = streamGeneration.incrementAndGet()
        streamJob = scope.launch(Dispatchers.IO) {
            try {
                // Raising priority is best effort, and any refusal is ignored.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY)
            } catch (e: Exception) {}
            var failure: Exception? = null
            while (isActive && isRunning.get() && streamGeneration.get() == generation) {
                try {
                    linkStatus = "Conectando ao Nó Host..."
                    isConnected = false
                    publishTelemetry()
                    connectAndStream(generation)
                    failure = null
                } catch (e: CancellationException) {
                    return@launch
                } catch (e: Exception) {
                    failure = e
                }

                // A stream that ended normally is reopened right away
                if (failure == null) continue

                // For example, an HTTP 503 produces "Reconectando em 1.5s (Servidor retornou HTTP
                // 503)...".
                linkStatus = "Reconectando em 1.5s (${failure.message ?: "Rede"})..."
                isConnected = false
                publishTelemetry()
                // The wait is skipped when superseded, and the loop condition then exits.
                if (streamGeneration.get() == generation) {
                    delay(1500L)
                }
            }
        }
    }

    private fun startTelemetryLoop(scope: CoroutineScope) {
        telemetryJob = scope.launch(Dispatchers.Default) {
            while (isActive && isRunning.get()) {
                delay(500L)
                publishTelemetry()
            }
        }
    }

    /**
     * Called from both loops, so windows vary in length. Example: 500 ms, 15 frames and 250000
     * bytes give fps 30.0, bitrate 250000*8/500 = 4000 kbps and latency 1000/30 = 33 ms. At 100
     * fps the latency of 10 is raised to 12. With zero frames, max(1.0, 0) gives 1000 ms.
     */
    private fun publishTelemetry() {
        val now = SystemClock.elapsedRealtime()
        val elapsedMs = now - lastMetricsTime
        // Returning before the resets keeps a same-millisecond call's counts in the next window.
        if (elapsedMs <= 0L) return

        val currentWindowFrames = windowFrames.getAndSet(0L)
        val currentWindowBytes = windowBytes.getAndSet(0L)
        lastMetricsTime = now

        val fps = currentWindowFrames * 1000.0 / elapsedMs
        val bitrateKbps = (currentWindowBytes * 8L) / elapsedMs

        val telemetry = ClientTelemetry(
            isConnected = isConnected,
            fps = if (isConnected) fps else 0.0,
            bitrateKbps = if (isConnected) bitrateKbps else 0L,
            width = videoWidth,
            height = videoHeight,
            bufferLatencyMs = if (isConnected) {
                (1000.0 / kotlin.math.max(1.0, fps)).toLong().coerceAtLeast(12L)
            } else {
                0L
            },
            totalFramesDecoded = framesDecoded.get(),
            totalBytesReceived = bytesReceived.get(),
            deliveryMode = deliveryMode,
            linkStatus = linkStatus,
            hostAddress = try {
                // A URL that fails to parse reports "LAN" as the host.
                java.net.URL(streamUrl).host
            } catch (e: Exception) {
                "LAN"
            }
        )
        onTelemetryUpdate(telemetry)
    }

    /**
     * Returns normally when the stream ends or is superseded. A non-200 response throws, so the
     * caller waits before retrying.
     */
    private suspend fun connectAndStream(generation: Long) = withContext(Dispatchers.IO) {
        val url = URL(streamUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 12000
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", "CyrinixTacticalClient/1.0")
        connection.setRequestProperty("Accept", "video/mp4, video/avc, */*")
        if (sessionToken.isNotBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $sessionToken")
        }
        connection.doInput = true

        connection.connect()
        // The connection is registered so stop or reconnect can disconnect it. If this generation
        // is already stale, it is dropped at once.
        if (!registerConnection(connection, generation)) {
            connection.disconnect()
            return@withContext
        }

        val responseCode = connection.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // Generation and running state are checked again, because they may change while
            // waiting for the response code.
            if (streamGeneration.get() != generation || !isRunning.get()) {
                clearConnection(connection)
                connection.disconnect()
                return@withContext
            }
            linkStatus = "Ao Vivo (Link Tático Estabelecido)"
            isConnected = true
            publishTelemetry()

            // Stream Annex-B parsing buffer
            val inputStream = connection.inputStream.buffered(131072)
            try {
                readAnnexBStream(inputStream, generation)
            } finally {
                clearConnection(connection)
                try {
                    inputStream.close()
                } catch (e: Exception) {
                }
                try {
                    connection.disconnect()
                } catch (e: Exception) {
                }
                // The codec is released only if this generation is still current. Otherwise stop
                // or reconnect already released it, and a newer loop may own a fresh one.
                if (streamGeneration.get() == generation) {
                    releaseCodec()
                }
            }
        } else {
            clearConnection(connection)
            connection.disconnect()
            throw IllegalStateException("Servidor retornou HTTP $responseCode")
        }
    }

    /**
     * Reads 64 KiB chunks, counts the bytes, and hands them to the parser, whose callback sends
     * each NAL unit to processNalu.
     */
    private fun readAnnexBStream(inputStream: InputStream, generation: Long) {
        val buffer = ByteArray(65536)
        val parser = AnnexBNaluParser { nalu ->
            processNalu(nalu, generation)
        }

        while (isRunning.get() && streamGeneration.get() == generation) {
            val bytesRead = inputStream.read(buffer)
            // read returns -1 at end of stream. The method then returns normally, and the
            // streaming loop reconnects without delay.
            if (bytesRead < 0 || streamGeneration.get() != generation || !isRunning.get()) break
            
            bytesReceived.addAndGet(bytesRead.toLong())
            windowBytes.addAndGet(bytesRead.toLong())

            parser.feed(buffer, bytesRead)
        }
        if (streamGeneration.get() == generation && isRunning.get()) {
            // flush is skipped for a superseded or stopped stream.
            parser.flush()
        }
    }

    private fun processNalu(nalu: ByteArray, generation: Long) {
        if (streamGeneration.get() != generation || !isRunning.get()) return
        if (nalu.isEmpty()) return
        // The NAL type is the low five bits of the header byte: 0x67 gives 7 (SPS), 0x65 gives 5
        // (IDR) and 0x41 gives 1.
        val naluType = nalu[0].toInt() and 0x1F

        when (naluType) {
            7 -> { // SPS
                cachedSps = nalu
                tryConfigureCodec(generation)
            }
            8 -> { // PPS
                cachedPps = nalu
                tryConfigureCodec(generation)
            }
            // All other NAL types are ignored. Slices that arrive before configuration are
            // dropped.
            5, 1 -> { // IDR slice (Keyframe) or Non-IDR slice
                val isKeyframe = (naluType == 5)
                if (isCodecConfigured && mediaCodec != null) {
                    feedDecoder(nalu, isKeyframe, generation)
                }
            }
        }
    }

    /**
     * Synchronized with feedDecoder and releaseCodec, so the codec is never swapped while input is
     * being queued. Once configured, a new SPS or PPS only updates the cache.
     */
    @Synchronized
    private fun tryConfigureCodec(generation: Long) {
        if (streamGeneration.get() != generation || !isRunning.get()) return
        val sps = cachedSps ?: return
        val pps = cachedPps ?: return
        if (isCodecConfigured) return

        releaseCodec()

        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight)
        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps))
        format.setByteBuffer("csd-1", ByteBuffer.wrap(pps))
        
        // Low latency options
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            } catch (e: Exception) {}
        }

        // created tracks the codec being built, so it can be released if configure or start
        // throws.
        var created: MediaCodec? = null
        try {
            val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            created = codec
            codec.configure(format, surface, null, 0)
            codec.start()
            mediaCodec = codec
            isCodecConfigured = true
        } catch (e: Exception) {
            // A decoder that failed to configure or start is released.
            created?.release()
            created = null
            // Retry without the low-latency key
            try {
                val fallbackFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight)
                fallbackFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps))
                fallbackFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps))
                val fallbackCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                created = fallbackCodec
                fallbackCodec.configure(fallbackFormat, surface, null, 0)
                fallbackCodec.start()
                mediaCodec = fallbackCodec
                isCodecConfigured = true
            } catch (fallbackException: Exception) {
                created?.release()
                isCodecConfigured = false
            }
        }
    }

    @Synchronized
    private fun feedDecoder(nalu: ByteArray, isKeyframe: Boolean, generation: Long) {
        if (streamGeneration.get() != generation || !isRunning.get()) return
        val codec = mediaCodec ?: return
        try {
            // Input buffer block
            val inIndex = codec.dequeueInputBuffer(0) // Zero timeout for minimal latency stream tracking
            if (inIndex >= 0) {
                val inBuffer = codec.getInputBuffer(inIndex)
                if (inBuffer != null) {
                    inBuffer.clear()
                    // Add Start Code Prefix (0x00 0x00 0x00 0x01) to the NALU buffer
                    inBuffer.put(byteArrayOf(0x00, 0x00, 0x00, 0x01))
                    inBuffer.put(nalu)
                    
                    // Timestamps come from the monotonic clock in microseconds.
                    val ptsUs = SystemClock.elapsedRealtimeNanos() / 1000L
                    val flags = if (isKeyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    codec.queueInputBuffer(inIndex, 0, nalu.size + 4, ptsUs, flags)
                }
            }

            // Output buffer block
            val bufferInfo = MediaCodec.BufferInfo()
            var outIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
            // Every ready output buffer is rendered to the Surface and counted as one decoded
            // frame.
            while (outIndex >= 0) {
                // Render to the output surface
                codec.releaseOutputBuffer(outIndex, true)
                framesDecoded.incrementAndGet()
                windowFrames.incrementAndGet()
                outIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
            }
            // The drain stops on a negative code. A format change records the new size, and other
            // codes such as try-again are ignored.
            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val newFormat = codec.outputFormat
                val w = newFormat.getInteger(MediaFormat.KEY_WIDTH)
                val h = newFormat.getInteger(MediaFormat.KEY_HEIGHT)
                if (w > 0 && h > 0) {
                    videoWidth = w
                    videoHeight = h
                }
            }
        } catch (e: Exception) {
            // The NAL unit is dropped. A codec error leaves the decoder unusable, so it is rebuilt
            // from the cached SPS and PPS.
            if (e is IllegalStateException) {
                releaseCodec()
                tryConfigureCodec(generation)
            }
        }
    }

    /**
     * Does nothing before start. The generation is bumped first so the running loop's checks fail.
     * Disconnecting the connection ends a blocking read.
     */
    fun reconnect() {
        val scope = decoderScope ?: return
        streamGeneration.incrementAndGet()
        streamJob?.cancel()
        disconnectActiveConnection()
        releaseCodec()
        isCodecConfigured = false
        if (isRunning.get()) {
            startStreamingLoop(scope)
        }
    }

    fun stop() {
        // getAndSet makes repeated stop calls no-ops, and the generation bump invalidates
        // in-flight work.
        if (!isRunning.getAndSet(false)) return
        streamGeneration.incrementAndGet()
        telemetryJob?.cancel()
        telemetryJob = null
        streamJob?.cancel()
        streamJob = null
        disconnectActiveConnection()
        releaseCodec()
    }

    @Synchronized
    private fun releaseCodec() {
        isCodecConfigured = false
        try {
            mediaCodec?.stop()
        } catch (e: Exception) {}
        try {
            mediaCodec?.release()
        } catch (e: Exception) {}
        mediaCodec = null
    }

    @Synchronized
    private fun registerConnection(connection: HttpURLConnection, generation: Long): Boolean {
        if (streamGeneration.get() != generation || !isRunning.get()) return false
        activeConnection?.disconnect()
        activeConnection = connection
        return true
    }

    @Synchronized
    private fun clearConnection(connection: HttpURLConnection) {
        if (activeConnection === connection) {
            activeConnection = null
        }
    }

    @Synchronized
    private fun disconnectActiveConnection() {
        try {
            activeConnection?.disconnect()
        } catch (e: Exception) {}
        activeConnection = null
    }
}
