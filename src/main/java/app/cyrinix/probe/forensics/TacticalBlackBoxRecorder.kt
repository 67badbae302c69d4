package app.cyrinix.probe.forensics

import java.security.SecureRandom
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Incident Black-Box and Retro-DVR engine for tactical field forensics.
 * Maintains a sliding-window ring-buffer (30 seconds by default) of AES/GCM encrypted
 * telemetry/video frames in memory. Supports incident tagging with bookmarks,
 * and panic erasure that clears the key, frames and bookmarks.
 */
class TacticalBlackBoxRecorder(
    val maxRetroBufferDurationMs: Long = 30_000L
) {

    data class RetroDvrBookmark(
        val bookmarkId: String,
        val triggerReason: String,
        val triggeredEpochMs: Long,
        val capturedFramesCount: Int,
        val startEpochMs: Long,
        val endEpochMs: Long
    )

    data class BlackBoxFrame(
        val frameIndex: Long,
        val epochMs: Long,
        val encryptedPayload: ByteArray,
        val iv: ByteArray,
        val isKeyFrame: Boolean
    )

    private val ringBuffer = ConcurrentLinkedDeque<BlackBoxFrame>()
    private val bookmarks = mutableListOf<RetroDvrBookmark>()
    private val frameCounter = AtomicLong(0L)
    private val isZeroized = AtomicBoolean(false)

    /**
     * 32 random bytes form an AES-256 key that exists only in this instance's memory and is never
     * returned.
     */
    private var masterKeyBytes: ByteArray? = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val secureRandom = SecureRandom()

    /**
     * Records and encrypts a telemetry or video frame payload into the volatile Retro-DVR ring-buffer.
     * Prunes buffer entries older than [maxRetroBufferDurationMs] to maintain a sliding window.
     */
    fun recordFrame(rawPayload: ByteArray, epochMs: Long = System.currentTimeMillis(), isKeyFrame: Boolean = false): Boolean {
        if (isZeroized.get() || masterKeyBytes == null) {
            return false
        }

        try {
            // GCM needs a distinct IV for every encryption under one key, so each frame draws a
            // fresh 12-byte IV and stores it.
            val iv = ByteArray(12)
            secureRandom.nextBytes(iv)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val keySpec = SecretKeySpec(masterKeyBytes!!, "AES")
            val gcmSpec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmSpec)

            // doFinal appends the 128-bit tag, so the stored payload is 16 bytes longer than
            // rawPayload.
            val encrypted = cipher.doFinal(rawPayload)

            // The index is taken only after encryption succeeds, so a failed frame consumes no
            // index.
            val index = frameCounter.incrementAndGet()
            val frame = BlackBoxFrame(
                frameIndex = index,
                epochMs = epochMs,
                encryptedPayload = encrypted,
                iv = iv,
                isKeyFrame = isKeyFrame
            )

            ringBuffer.add(frame)

            // Strict chronological sliding-window pruning
            val cutoffEpoch = epochMs - maxRetroBufferDurationMs
            // The cutoff is measured from this frame's epochMs, not the clock. With 30000 ms, a
            // frame at 100000 drops frames before 70000 and keeps one at exactly 70000. Pruning
            // stops at the first in-window frame, so it relies on frames arriving in time order.
            while (ringBuffer.isNotEmpty() && ringBuffer.peekFirst().epochMs < cutoffEpoch) {
                ringBuffer.pollFirst()
            }

            return true
        } catch (e: Exception) {
            // On any failure, the buffer and counter are left unchanged.
            return false
        }
    }

    /**
     * Tags an active moment in time, saving a structural bookmark of the frames
     * currently held inside the retro-window.
     */
    fun createIncidentBookmark(bookmarkId: String, triggerReason: String, nowMs: Long = System.currentTimeMillis()): RetroDvrBookmark? {
        if (isZeroized.get() || ringBuffer.isEmpty()) {
            return null
        }

        // The bookmark stores only a count and time bounds, so its frames still age out of the
        // buffer.
        val capturedFrames = ringBuffer.toList()
        val bookmark = RetroDvrBookmark(
            bookmarkId = bookmarkId,
            triggerReason = triggerReason,
            triggeredEpochMs = nowMs,
            capturedFramesCount = capturedFrames.size,
            startEpochMs = capturedFrames.first().epochMs,
            endEpochMs = capturedFrames.last().epochMs
        )
        bookmarks.add(bookmark)
        return bookmark
    }

    /**
     * Executes panic erasure.
     * Zeroes out the AES key bytes in memory, overwrites and clears buffered frames,
     * clears bookmarks, and returns the elapsed time in milliseconds.
     */
    fun executeEmergencyZeroize(): Long {
        val startNano = System.nanoTime()

        masterKeyBytes?.let { keyArr ->
            for (i in keyArr.indices) {
                keyArr[i] = 0
            }
        }
        masterKeyBytes = null

        // Overwrites the arrays in place before clearing, so the bytes do not remain in the
        // dropped frames.
        for (frame in ringBuffer) {
            for (i in frame.encryptedPayload.indices) {
                frame.encryptedPayload[i] = 0x55
            }
            for (i in frame.iv.indices) {
                frame.iv[i] = 0xAA.toByte()
            }
        }

        ringBuffer.clear()
        bookmarks.clear()
        // Nothing in this class clears this flag, so recording and bookmarking stay disabled from
        // here on.
        isZeroized.set(true)

        // Integer division truncates, so an erasure under 1 ms returns 0.
        val elapsedMs = (System.nanoTime() - startNano) / 1_000_000L
        return elapsedMs
    }

    fun getActiveFrameCount(): Int = ringBuffer.size

    fun isSanitizedAndZeroized(): Boolean = isZeroized.get()
}
