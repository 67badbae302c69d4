/*
 * Decodes H.264 frames from the MediaHub "local_display" subscription and draws them onto the
 * given Surface through a MediaCodec decoder. start() launches one coroutine that reads the
 * channel, builds the decoder once both SPS and PPS are known, and passes each non-empty frame to
 * decodeAndRender. stop() cancels that coroutine and releases the decoder. Both paths share the
 * mediaCodec field, and initCodec clears any previous decoder through releaseCodec before it
 * creates a new one.
 */
package app.cyrinix.probe.media

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Process
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LocalVideoRenderer(private val surface: Surface) {
    /**
     * getAndSet makes repeated calls harmless: a second start() while running returns at once, and
     * stop() when not running does nothing.
     */
    private val isRunning = AtomicBoolean(false)
    private var mediaCodec: MediaCodec? = null
    /**
     * Volatile because start() and stop() write it on the caller's thread, while the coroutine's
     * finally block reads it on a Default dispatcher thread.
     */
    @Volatile private var renderJob: Job? = null

    fun start(scope: CoroutineScope) {
        if (isRunning.getAndSet(true)) return

        renderJob = scope.launch(Dispatchers.Default) {
            try {
                // If raising the priority fails, decoding continues at the thread's default
                // priority.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY)
            } catch (e: Exception) {
            }

            val channel = MediaHub.subscribe("local_display")
            var isInitialized = false

            try {
                for (frame in channel) {
                    // Checking isRunning lets stop() end the loop at the next frame, even while
                    // the channel keeps delivering frames.
                    if (!isActive || !isRunning.get()) break

                    val sps = MediaHub.latestSps
                    val pps = MediaHub.latestPps

                    // The decoder is created only after both SPS and PPS have been seen, so
                    // earlier frames are skipped. If setup throws, including when both attempts
                    // fail, the next frame retries it.
                    if (!isInitialized && sps != null && pps != null) {
                        try {
                            initCodec(sps, pps)
                            isInitialized = true
                        } catch (e: Exception) {
                            continue
                        }
                    }

                    // Frames that arrive before setup succeeds, and frames with an empty payload,
                    // are dropped without being decoded.
                    if (isInitialized && mediaCodec != null && frame.annexBData.isNotEmpty()) {
                        decodeAndRender(frame.annexBData, frame.timestampMs, frame.isKeyframe)
                    }
                }
            } catch (e: Exception) {
            } finally {
                // Runs on break, cancellation or error alike, so the subscription and codec are
                // always released. A job that stop() ended leaves a newer start()'s subscription
                // and codec alone; stop() has released its codec already.
                MediaHub.unsubscribe("local_display", channel)
                if (renderJob === coroutineContext[Job]) releaseCodec()
            }
        }
    }

    private fun initCodec(sps: ByteArray, pps: ByteArray) {
        releaseCodec()
        // The size is fixed here rather than read from the SPS.
        val width = 1920
        val height = 1080

        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            // csd-0 and csd-1 are the codec-specific data keys that carry the AVC SPS and PPS.
            // ByteBuffer.wrap shares the arrays rather than copying them.
            setByteBuffer("csd-0", ByteBuffer.wrap(sps))
            setByteBuffer("csd-1", ByteBuffer.wrap(pps))
            // KEY_LOW_LATENCY exists only from API 29 (Q), so older devices get the plain format.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                } catch (e: Exception) {
                }
            }
        }

        // Holds the new instance so the catch blocks can release it even when configure or start
        // throws before mediaCodec is assigned.
        var created: MediaCodec? = null
        try {
            val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            created = codec
            codec.configure(format, surface, null, 0)
            codec.start()
            mediaCodec = codec
        } catch (e: Exception) {
            // A decoder that failed to configure or start is released.
            created?.release()
            created = null
            // Retry with a plain format, without the low-latency key
            try {
                val fallbackFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                    setByteBuffer("csd-0", ByteBuffer.wrap(sps))
                    setByteBuffer("csd-1", ByteBuffer.wrap(pps))
                }
                val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                created = codec
                codec.configure(fallbackFormat, surface, null, 0)
                codec.start()
                mediaCodec = codec
            } catch (e2: Exception) {
                // Both attempts failed; the error reaches the caller, which retries on a later frame.
                created?.release()
                throw e2
            }
        }
    }

    private fun decodeAndRender(data: ByteArray, timestampMs: Long, isKeyframe: Boolean) {
        val codec = mediaCodec ?: return
        try {
            // A timeout of 0 does not block. If no input buffer is free, this frame is not queued
            // and is lost.
            val inputBufIndex = codec.dequeueInputBuffer(0)
            if (inputBufIndex >= 0) {
                val inputBuffer = codec.getInputBuffer(inputBufIndex)
                if (inputBuffer != null) {
                    inputBuffer.clear()
                    inputBuffer.put(data)
                    val flags = if (isKeyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    // Milliseconds become the microseconds MediaCodec expects: a 40 ms timestamp
                    // is queued as 40000.
                    codec.queueInputBuffer(inputBufIndex, 0, data.size, timestampMs * 1000, flags)
                }
            }

            val bufferInfo = MediaCodec.BufferInfo()
            // Drains every output buffer that is ready and renders each one to the surface.
            // Negative status codes, such as try-again or format-changed, end the loop.
            var outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
            while (outputBufIndex >= 0) {
                codec.releaseOutputBuffer(outputBufIndex, true)
                outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
            }
        } catch (e: Exception) {
        }
    }

    fun stop() {
        if (!isRunning.getAndSet(false)) return
        renderJob?.cancel()
        // Clearing the job first makes the cancelled coroutine's finally block skip releaseCodec,
        // so the decoder is released here instead.
        renderJob = null
        releaseCodec()
    }

    /**
     * stop and release are guarded separately, so a failing stop still lets release run. Nulling
     * the field makes later calls do nothing.
     */
    private fun releaseCodec() {
        try {
            mediaCodec?.stop()
        } catch (e: Exception) {
        }
        try {
            mediaCodec?.release()
        } catch (e: Exception) {
        }
        mediaCodec = null
    }
}
