package app.cyrinix.probe.audio

import java.util.concurrent.CopyOnWriteArrayList

class VoxAndVoiceAarManager(private var voxThresholdDbfs: Double = -35.0) {

    data class VoiceSegment(
        val segmentId: String,
        val speakerCallsign: String,
        val startEpochMs: Long,
        val durationMs: Long,
        val audioFilePath: String,
        val peakDbfs: Double
    )

    private val voiceSegments = CopyOnWriteArrayList<VoiceSegment>()
    private var isRecording = false

    fun setVoxThreshold(thresholdDbfs: Double) {
        voxThresholdDbfs = thresholdDbfs
    }

    /**
     * VOX gate: true when the frame peak reaches the threshold.
     */
    fun evaluateAudioFrameForVox(peakAmplitudeDbfs: Double): Boolean {
        // The threshold is inclusive: with the default -35, a peak of exactly -35 dBFS opens the
        // gate. Each frame is judged alone.
        return peakAmplitudeDbfs >= voxThresholdDbfs
    }

    /**
     * Stores extracted voice segment.
     */
    fun recordVoiceSegment(segment: VoiceSegment) {
        voiceSegments.add(segment)
    }

    /**
     * Returns the segments whose start lies within [startMs, endMs], inclusive.
     */
    fun getVoiceSegmentsForInterval(startMs: Long, endMs: Long): List<VoiceSegment> {
        // Only the start time is tested, so a segment that begins before startMs is excluded even
        // if it overlaps. startMs > endMs yields an empty list.
        return voiceSegments.filter { it.startEpochMs in startMs..endMs }
    }

    fun getAllVoiceSegments(): List<VoiceSegment> = voiceSegments.toList()
}
