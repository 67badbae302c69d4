/*
 * Records H.264 frames into rotating segment files, written either as fMP4 or as raw Annex B, and
 * hashes each file with SHA-256 as its bytes are written. feedFrame pushes frames into a bounded
 * channel that evicts the oldest frame when full. A coroutine launched by start drains that
 * channel: it opens a segment on the first frame and, once the duration or size limit is reached,
 * rotates on the next keyframe. stop closes the channel and blocks until the loop has written
 * every buffered frame. The loop's finally block then closes the last segment, and closed segments
 * collect in completedSegments and are reported through the callbacks.
 */
package app.cyrinix.probe.storage

import app.cyrinix.probe.media.Fmp4Muxer
import app.cyrinix.probe.media.H264NaluDemuxer
import app.cyrinix.probe.media.MediaHub
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * Records H.264 frames into rotating local segment files, each hashed with SHA-256.
 */
class LocalFlightRecorder(
    val outputDirectory: File,
    val missionId: String = "mission_${System.currentTimeMillis().toString().takeLast(8)}",
    val maxSegmentDurationMs: Long = 60_000L, // Rotate segments every 60 seconds
    val maxSegmentSizeBytes: Long = 50L * 1024L * 1024L, // Rotate at 50MB max
    val bufferCapacity: Int = 120, // Up to 120 frames buffered in memory
    val writeFmp4: Boolean = true,
    val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Summary of one closed segment. durationMs is the last written frame's timestamp minus the
     * first, clamped at zero. In fMP4 mode byteSize includes the init segment.
     */
    data class FlightSegment(
        val segmentIndex: Int,
        val fileName: String,
        val filePath: String,
        val startTimeMs: Long,
        val endTimeMs: Long,
        val durationMs: Long,
        val frameCount: Long,
        val byteSize: Long,
        val sha256Hash: String,
        val isKeyframeStart: Boolean
    )

    /**
     * Snapshot built by getTelemetry, where currentQueueSize is always 0.
     */
    data class RecorderTelemetry(
        val isRecording: Boolean,
        val missionId: String,
        val currentSegmentIndex: Int,
        val totalSegmentsCompleted: Int,
        val totalBytesWritten: Long,
        val totalFramesWritten: Long,
        val droppedFramesCount: Long,
        val currentQueueSize: Int,
        val activeFilePath: String?
    )

    /**
     * Makes a repeated start or stop a no-op; the loop's finally block also clears it.
     */
    private val isRecording = AtomicBoolean(false)
    private var recorderJob: Job? = null
    /**
     * Created anew by each start and cleared by stop, so feedFrame only sends to the current
     * channel.
     */
    private var frameChannel: Channel<H264NaluDemuxer.H264Frame>? = null

    private val totalBytesWritten = AtomicLong(0L)
    private val totalFramesWritten = AtomicLong(0L)
    private val droppedFramesCount = AtomicLong(0L)
    private val completedSegmentsCount = AtomicInteger(0)
    private val currentSegmentIndex = AtomicInteger(0)

    /**
     * Appended only in closeCurrentSegment and never cleared. Like the counters and the segment
     * index, it carries over when start is called again.
     */
    val completedSegments = mutableListOf<FlightSegment>()

    // Active segment states
    private var activeSegmentFile: File? = null
    private var activeFileOutputStream: FileOutputStream? = null
    private var activeDigest: MessageDigest? = null
    /**
     * Set to -1 after a close; the loop then treats elapsed time as 0.
     */
    private var activeSegmentStartTimeMs: Long = 0L
    private var activeSegmentEndTimeMs: Long = 0L
    private var activeSegmentFrames: Long = 0L
    private var activeSegmentBytes: Long = 0L
    /**
     * fMP4 fragment sequence number, restarted for each segment so its first fragment gets 1.
     */
    private var activeSegmentSequence: Int = 0
    private var activeSegmentKeyframeStart = false

    // Callbacks for telemetry, completed segments and errors
    var onTelemetryUpdated: ((RecorderTelemetry) -> Unit)? = null
    var onSegmentCompleted: ((FlightSegment) -> Unit)? = null
    var onError: ((Throwable, String) -> Unit)? = null

    /**
     * Starts the Flight Recorder coroutine consumer loop.
     */
    @Synchronized
    fun start(scope: CoroutineScope) {
        if (isRecording.getAndSet(true)) return

        if (!outputDirectory.exists()) {
            // The mkdirs result is ignored. If the directory is still missing, FileOutputStream
            // throws inside the loop and the error goes to onError.
            outputDirectory.mkdirs()
        }

        // With DROP_OLDEST a full buffer evicts the oldest queued frame to make room, and the send
        // still succeeds while the channel is open. Each evicted frame is counted as dropped.
        val channel = Channel<H264NaluDemuxer.H264Frame>(bufferCapacity, BufferOverflow.DROP_OLDEST) {
            droppedFramesCount.incrementAndGet()
        }
        frameChannel = channel

        recorderJob = scope.launch {
            try {
                processRecordingLoop(channel)
            } catch (e: CancellationException) {
                // Cancelled normally
            } catch (e: Exception) {
                onError?.invoke(e, "Erro no loop de gravação de voo: ${e.message}")
            } finally {
                // Runs whether the loop ended by channel close, cancellation or an error, so the
                // last open file is still hashed and reported.
                closeCurrentSegment()
                isRecording.set(false)
                notifyTelemetry()
            }
        }
        notifyTelemetry()
    }

    /**
     * Passes a frame to the recorder without blocking.
     */
    fun feedFrame(frame: H264NaluDemuxer.H264Frame) {
        // Frames sent before start or after stop are ignored and not counted as dropped.
        if (!isRecording.get()) return

        val channel = frameChannel ?: return
        val result = channel.trySend(frame)
        // A full buffer never fails here because of DROP_OLDEST. Failures on a closed channel,
        // such as a send racing with stop, are not counted.
        if (result.isFailure && !result.isClosed) {
            // Count frames the still open channel refused.
            droppedFramesCount.incrementAndGet()
        }
    }

    /**
     * Stops recording gracefully, flushes all remaining buffers and completes segment files.
     */
    fun stop(): List<FlightSegment> {
        if (!isRecording.getAndSet(false)) return completedSegments.toList()

        // After close, new sends fail, but the recording coroutine still takes every frame already
        // buffered, in order, and its finally block closes the segment.
        frameChannel?.close()
        frameChannel = null
        // Blocks the calling thread until the loop has drained the channel and closed the final
        // segment.
        recorderJob?.let { runBlocking { it.join() } }
        recorderJob = null

        notifyTelemetry()
        return completedSegments.toList()
    }

    fun isRecording(): Boolean = isRecording.get()

    fun getTelemetry(): RecorderTelemetry {
        return RecorderTelemetry(
            isRecording = isRecording.get(),
            missionId = missionId,
            currentSegmentIndex = currentSegmentIndex.get(),
            totalSegmentsCompleted = completedSegmentsCount.get(),
            totalBytesWritten = totalBytesWritten.get(),
            totalFramesWritten = totalFramesWritten.get(),
            droppedFramesCount = droppedFramesCount.get(),
            currentQueueSize = 0, // channel size is not exposed by Kotlin Channels
            activeFilePath = activeSegmentFile?.absolutePath
        )
    }

    private suspend fun processRecordingLoop(channel: Channel<H264NaluDemuxer.H264Frame>) {
        // Iteration ends only after the channel is closed and empty.
        for (frame in channel) {
            val timeMs = frame.timestampMs
            // Example: a segment that started at 10_000 ms receives a frame at 70_000 ms, giving
            // 60_000, which reaches the default limit.
            val durationSinceSegmentStart = if (activeSegmentStartTimeMs >= 0) timeMs - activeSegmentStartTimeMs else 0L
            
            val shouldRotate = activeFileOutputStream != null && (
                    durationSinceSegmentStart >= maxSegmentDurationMs || 
                    activeSegmentBytes >= maxSegmentSizeBytes
            )

            // Open new segment on keyframe when duration/size threshold is met
            if (shouldRotate && frame.isKeyframe) {
                // Non-keyframes keep going into the current segment past the limits, so a segment
                // can run over them until a keyframe arrives.
                closeCurrentSegment()
            }

            if (activeFileOutputStream == null) {
                // The first segment of a recording may start on a non-keyframe; isKeyframeStart
                // records this.
                openNewSegment(frame)
            }

            writeFrameToSegment(frame)
        }
    }

    private fun openNewSegment(startFrame: H264NaluDemuxer.H264Frame) {
        // Incremented before use, so the first file is _seg_0001. Index 12 gives 0012, while
        // indices above 9999 just grow in width.
        val idx = currentSegmentIndex.incrementAndGet()
        val ext = if (writeFmp4) "mp4" else "h264"
        val filename = "${missionId}_seg_${idx.toString().padStart(4, '0')}.$ext"
        val file = File(outputDirectory, filename)

        val fos = FileOutputStream(file)
        val digest = MessageDigest.getInstance("SHA-256")

        activeSegmentFile = file
        activeFileOutputStream = fos
        activeDigest = digest
        activeSegmentStartTimeMs = startFrame.timestampMs
        activeSegmentEndTimeMs = startFrame.timestampMs
        activeSegmentFrames = 0L
        activeSegmentBytes = 0L
        activeSegmentSequence = 0
        activeSegmentKeyframeStart = startFrame.isKeyframe

        // If writing fMP4, write init segment header
        if (writeFmp4) {
            // Need to write SPS/PPS. We look for them in MediaHub or frame.
            val sps = MediaHub.latestSps ?: startFrame.nalus.find { it.isNotEmpty() && (it[0].toInt() and 0x1F) == 7 } ?: byteArrayOf()
            val pps = MediaHub.latestPps ?: startFrame.nalus.find { it.isNotEmpty() && (it[0].toInt() and 0x1F) == 8 } ?: byteArrayOf()

            val meta = MediaHub.demuxer.getMetadata()
            // Falls back to 1920x1080 when the demuxer has no metadata.
            val width = meta?.width ?: 1920
            val height = meta?.height ?: 1080

            val initSeg = Fmp4Muxer.createInitSegment(sps, pps, width, height)
            fos.write(initSeg)
            digest.update(initSeg)
            // Init bytes count toward the size limit and the total bytes, but not toward the frame
            // count.
            activeSegmentBytes += initSeg.size
            totalBytesWritten.addAndGet(initSeg.size.toLong())
        }
        
        notifyTelemetry()
    }

    private fun writeFrameToSegment(frame: H264NaluDemuxer.H264Frame) {
        val fos = activeFileOutputStream ?: return
        val digest = activeDigest ?: return

        val chunkData = if (writeFmp4) {
            // Pre-incremented, so a segment's first fragment gets sequence 1.
            activeSegmentSequence++
            Fmp4Muxer.createMediaSegment(activeSegmentSequence, frame.timestampMs, frame.nalus, frame.isKeyframe)
        } else {
            // Write as pure Annex B (H.264 raw byte stream)
            frame.annexBData
        }

        fos.write(chunkData)
        digest.update(chunkData)

        activeSegmentBytes += chunkData.size
        activeSegmentFrames++
        activeSegmentEndTimeMs = frame.timestampMs

        // The running totals span all segments and all recordings of this instance.
        totalBytesWritten.addAndGet(chunkData.size.toLong())
        totalFramesWritten.incrementAndGet()
    }

    private fun closeCurrentSegment() {
        // Returns silently when no segment is open, for example when stop arrives before any frame
        // was received.
        val fos = activeFileOutputStream ?: return
        val digest = activeDigest ?: return
        val file = activeSegmentFile ?: return

        // Flush and close errors are swallowed. The hash still covers every byte passed to write,
        // even if it did not reach disk.
        try {
            fos.flush()
            fos.close()
        } catch (e: Exception) {}

        val hashBytes = digest.digest()
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        val hashHex = hashBytes.joinToString("") { "%02x".format(it) }

        val segment = FlightSegment(
            segmentIndex = currentSegmentIndex.get(),
            fileName = file.name,
            filePath = file.absolutePath,
            startTimeMs = activeSegmentStartTimeMs,
            endTimeMs = activeSegmentEndTimeMs,
            durationMs = (activeSegmentEndTimeMs - activeSegmentStartTimeMs).coerceAtLeast(0L),
            frameCount = activeSegmentFrames,
            byteSize = activeSegmentBytes,
            sha256Hash = hashHex,
            isKeyframeStart = activeSegmentKeyframeStart
        )

        completedSegments.add(segment)
        completedSegmentsCount.incrementAndGet()

        // Clearing the stream makes the loop open a new segment on the next frame; frame and byte
        // counts are reset there.
        activeFileOutputStream = null
        activeDigest = null
        activeSegmentFile = null
        activeSegmentStartTimeMs = -1L

        // Callbacks run on the recording coroutine's thread.
        onSegmentCompleted?.invoke(segment)
        notifyTelemetry()
    }

    private fun notifyTelemetry() {
        onTelemetryUpdated?.invoke(getTelemetry())
    }
}
