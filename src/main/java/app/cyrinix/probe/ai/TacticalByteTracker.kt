/*
 * Follows detection boxes across successive frames and gives each followed object a stable id.
 * Each updateTracks call pairs every stored track with its highest-IoU unmatched detection of the
 * same class, then opens new tracks for the detections left over. A track that misses more than
 * maxLostFrames consecutive calls is marked PURGED and removed from the shared map; otherwise a
 * miss marks it LOST. Tracks claim detections in map iteration order, so an earlier track can take
 * a box that a later track overlapped better.
 */
package app.cyrinix.probe.ai

import app.cyrinix.probe.ai.TacticalAiInferencePipeline.RawDetectionBox
import app.cyrinix.probe.ai.TacticalAiInferencePipeline.TacticalObjectClass
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Multi-object tracker in the style of ByteTrack. Associates detection boxes
 * across sequential frames by Intersection-over-Union (IoU) and keeps a stable
 * id for each tracked entity.
 */
class TacticalByteTracker(
    val iouMatchingThreshold: Float = 0.30f,
    val maxLostFrames: Int = 30
) {
    /**
     * Incremented before use, so the first id is 1 and ids are never reused.
     */
    private val trackIdCounter = AtomicLong(0)

    /**
     * Updated in place by updateTracks; hits counts the creating detection plus every later match.
     */
    data class ActiveTrack(
        val trackId: Long,
        val targetClass: TacticalObjectClass,
        var currentBox: RawDetectionBox,
        var state: TrackState = TrackState.NEW,
        var hits: Int = 1,
        var lostFramesCount: Int = 0,
        var lastUpdatedEpochMs: Long = System.currentTimeMillis()
    )

    enum class TrackState { NEW, TRACKED, LOST, PURGED }

    private val tracks = ConcurrentHashMap<Long, ActiveTrack>()

    fun updateTracks(
        detections: List<RawDetectionBox>,
        nowMs: Long = System.currentTimeMillis()
    ): List<ActiveTrack> {
        val unmatchedDetections = detections.toMutableList()
        // Snapshot taken before step 2, so tracks created in this call are not matched against
        // this frame.
        val activeTrackList = tracks.values.filter { it.state != TrackState.PURGED }

        // 1. Greedily match each live track to its best same-class detection by IoU
        for (track in activeTrackList) {
            var bestMatch: RawDetectionBox? = null
            var bestIou = 0.0f

            for (det in unmatchedDetections) {
                if (det.targetClass != track.targetClass) continue
                val iou = calculateIoU(track.currentBox, det)
                // The IoU must reach the threshold, so with 0.30 an IoU of exactly 0.30 matches.
                // On a tie the strict > keeps the earlier detection.
                if (iou > bestIou && iou >= iouMatchingThreshold) {
                    bestIou = iou
                    bestMatch = det
                }
            }

            if (bestMatch != null) {
                track.currentBox = bestMatch
                track.state = TrackState.TRACKED
                track.hits++
                track.lostFramesCount = 0
                track.lastUpdatedEpochMs = nowMs
                // Removing the box stops any later track in this loop from claiming it.
                unmatchedDetections.remove(bestMatch)
            } else {
                // With the default of 30, the 31st consecutive miss purges the track.
                track.lostFramesCount++
                if (track.lostFramesCount > maxLostFrames) {
                    track.state = TrackState.PURGED
                    tracks.remove(track.trackId)
                } else {
                    track.state = TrackState.LOST
                }
            }
        }

        // 2. Register remaining unmatched detections as new tracks
        for (det in unmatchedDetections) {
            val newId = trackIdCounter.incrementAndGet()
            val newTrack = ActiveTrack(
                trackId = newId,
                targetClass = det.targetClass,
                currentBox = det,
                state = TrackState.NEW,
                hits = 1,
                lostFramesCount = 0,
                lastUpdatedEpochMs = nowMs
            )
            tracks[newId] = newTrack
        }

        // 3. Return only the tracks that are currently visible
        return tracks.values.filter { it.state == TrackState.TRACKED || it.state == TrackState.NEW }
    }

    private fun calculateIoU(b1: RawDetectionBox, b2: RawDetectionBox): Float {
        val interLeft = maxOf(b1.leftNorm, b2.leftNorm)
        val interTop = maxOf(b1.topNorm, b2.topNorm)
        val interRight = minOf(b1.rightNorm, b2.rightNorm)
        val interBottom = minOf(b1.bottomNorm, b2.bottomNorm)

        // A negative extent means the boxes do not overlap, so it is clamped to zero. Example:
        // [0,0,0.5,0.5] and [0.25,0.25,0.75,0.75] give an intersection of 0.0625, a union of
        // 0.4375 and an IoU of about 0.143.
        val interWidth = (interRight - interLeft).coerceAtLeast(0f)
        val interHeight = (interBottom - interTop).coerceAtLeast(0f)
        val interArea = interWidth * interHeight

        val area1 = (b1.rightNorm - b1.leftNorm) * (b1.bottomNorm - b1.topNorm)
        val area2 = (b2.rightNorm - b2.leftNorm) * (b2.bottomNorm - b2.topNorm)

        // The floor keeps zero-area boxes from dividing by zero.
        val unionArea = (area1 + area2 - interArea).coerceAtLeast(0.000001f)
        return interArea / unionArea
    }

    /**
     * Unlike the result of updateTracks, this includes LOST tracks.
     */
    fun getAllActiveTracks(): List<ActiveTrack> = tracks.values.toList()
}
