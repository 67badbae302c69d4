/*
 * Turns incoming frames into tracked, classified targets, geofence intrusion alerts and per-frame
 * results. Producers call feedFrame or feedImageBuffer after start; packets pass through a
 * two-slot channel to one coroutine loop. That loop throttles by frame time, runs the
 * InferenceEngine, associates detections with tracks in two IoU-and-proximity passes, and then
 * tests confirmed tracks against the geofences. Each frame's result is published to latestResult
 * and onFrameResult. Box coordinates are normalized to the frame, and toRectF maps them to view
 * pixels. The lifecycle and the detection and alert events are written to
 * OperationalDisclaimerEngine's audit log.
 */
package app.cyrinix.probe.ai

import android.graphics.Color
import android.graphics.RectF

import app.cyrinix.probe.media.H264NaluDemuxer
import app.cyrinix.probe.telemetry.DroneTelemetrySnapshot

import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Tactical Object Detection and Target Tracking Engine.
 * 
 * Implements:
 * - Detection class taxonomy (Person, Vehicle, Vessel, Drone, Fire/Smoke/Heat).
 * - Pluggable inference engine with a synthetic heuristic default.
 * - ByteTrack-style two-pass IoU + kinematic multi-target tracking with an inference rate throttle.
 * - Polygonal geofence intrusion detection.
 * - Audit logging of engine lifecycle, detections and alerts.
 */
class TacticalObjectDetector(
    private val inferenceEngine: InferenceEngine = TacticalHeuristicNeuralEngine(),
    private val targetInferenceFps: Int = 20,
    private val minConfidenceThreshold: Float = 0.35f,
    private val highConfidenceThreshold: Float = 0.60f,
    private val iouAssociationThreshold: Float = 0.25f,
    private val maxLostTrackDurationMs: Long = 1200L, // Keep tracks alive for ~1.2s in occlusion
    private val minHitsToConfirm: Int = 2,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    /**
     * Class metadata used for display, audit and tally; defaultThreat alone decides a track's
     * isHostile flag, so only VEHICLE and FIRE_SMOKE tracks count as hostile.
     */
    enum class DetectionClass(
        val label: String,
        val code: String,
        val displayName: String,
        val canonicalColor: Int,
        val defaultThreat: Boolean
    ) {
        PERSON("PERSON", "PSN", "Pessoa / Operador", Color.parseColor("#00E676"), false),       // Green
        VEHICLE("VEHICLE", "VEH", "Veículo / Blindado", Color.parseColor("#FF1744"), true),      // Red
        VESSEL("VESSEL", "VES", "Embarcação Náutica", Color.parseColor("#00E5FF"), false),      // Cyan
        DRONE("DRONE", "DRN", "Drone / Aeronave", Color.parseColor("#00E5FF"), false),        // Cyan
        FIRE_SMOKE("FIRE_SMOKE", "FIR", "Fogo / Fumaça / Calor", Color.parseColor("#FFA726"), true); // Orange

        companion object {
            /**
             * Matches the enum name, label or code ignoring case, so "veh", "Vehicle" and
             * "VEHICLE" all resolve to VEHICLE; any unknown string falls back to PERSON instead of
             * failing.
             */
            fun fromString(str: String): DetectionClass {
                return entries.firstOrNull { it.name.equals(str, ignoreCase = true) || it.label.equals(str, ignoreCase = true) || it.code.equals(str, ignoreCase = true) } ?: PERSON
            }
        }
    }

    /**
     * A new track starts TENTATIVE, becomes CONFIRMED after enough hits, turns LOST when a
     * confirmed track misses, and is DELETED once its miss time passes maxLostTrackDurationMs; a
     * TENTATIVE track that misses stays TENTATIVE until deleted.
     */
    enum class TrackState {
        TENTATIVE,  // First few frames, hit_streak < minHitsToConfirm
        CONFIRMED,  // Verified target, consistent movement
        LOST,       // Missed this frame but within lost buffer duration
        DELETED     // Exceeded max lost duration, dead
    }

    /**
     * Physical Data Classes
     */
    data class BoundingBox(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float
    ) {
        /**
         * Width and height are clamped at zero, so an inverted box has zero area rather than a
         * negative one.
         */
        val centerX: Float get() = (left + right) / 2f
        val centerY: Float get() = (top + bottom) / 2f
        val width: Float get() = (right - left).coerceAtLeast(0f)
        val height: Float get() = (bottom - top).coerceAtLeast(0f)
        val area: Float get() = width * height

        /**
         * Intersection over union: boxes (0,0,2,2) and (1,1,3,3) overlap in a 1×1 square, union is
         * 4+4-1=7, giving about 0.143; disjoint boxes give 0.
         */
        fun iou(other: BoundingBox): Float {
            val interLeft = max(this.left, other.left)
            val interTop = max(this.top, other.top)
            val interRight = min(this.right, other.right)
            val interBottom = min(this.bottom, other.bottom)

            val interWidth = (interRight - interLeft).coerceAtLeast(0f)
            val interHeight = (interBottom - interTop).coerceAtLeast(0f)
            val interArea = interWidth * interHeight

            val unionArea = this.area + other.area - interArea
            // Guards two zero-area boxes from a division by zero.
            if (unionArea <= 0f) return 0f
            return interArea / unionArea
        }

        /**
         * Scales the normalized box into view pixels, e.g. left 0.25 in a 1920-wide view becomes
         * 480.
         */
        fun toRectF(viewWidth: Float, viewHeight: Float): RectF {
            return RectF(
                left * viewWidth,
                top * viewHeight,
                right * viewWidth,
                bottom * viewHeight
            )
        }

        // Linear Exponential Moving Average for bounding box smoothing
        fun smooth(newBox: BoundingBox, alpha: Float = 0.4f): BoundingBox {
            // Each edge moves a fraction alpha toward the new box: with alpha 0.4, a left edge at
            // 0.2 and a new one at 0.3 gives 0.2·0.6 + 0.3·0.4 = 0.24.
            return BoundingBox(
                left = this.left * (1f - alpha) + newBox.left * alpha,
                top = this.top * (1f - alpha) + newBox.top * alpha,
                right = this.right * (1f - alpha) + newBox.right * alpha,
                bottom = this.bottom * (1f - alpha) + newBox.bottom * alpha
            )
        }
    }

    /**
     * One centre sample in a track's motion trail, in normalized coordinates.
     */
    data class TrackPoint(
        val x: Float,
        val y: Float,
        val timestampMs: Long
    )

    /**
     * Immutable snapshot of a track, built by TrackInternal.toTacticalTrack so that consumers
     * never hold the mutable tracker state.
     */
    data class TacticalTrack(
        val trackId: Int,
        val detectionClass: DetectionClass,
        val bbox: BoundingBox,
        val confidence: Float,
        val velocityPxPerSec: Float,
        val velocityMps: Float,
        val velocityKmh: Float,
        val headingDeg: Float,
        val vx: Float,
        val vy: Float,
        val firstSeenEpochMs: Long,
        val lastSeenEpochMs: Long,
        val hitStreak: Int,
        val ageFrames: Int,
        val timeSinceUpdateMs: Long,
        val state: TrackState,
        val motionTrail: List<TrackPoint>,
        val isHostile: Boolean,
        val isInsideGeofence: Boolean = false,
        val inferenceSource: InferenceSource = InferenceSource.SYNTHETIC_MOCK
    ) {
        /**
         * Keys are written in alphabetical order, and Locale.US keeps the decimal separator a dot
         * on every device locale.
         */
        fun toCanonicalJson(): String {
            // Only the last 10 trail points are serialized, even though the track keeps up to 20.
            val trailJson = motionTrail.takeLast(10).joinToString(prefix = "[", postfix = "]", separator = ",") { pt ->
                """{"x":${String.format(Locale.US, "%.4f", pt.x)},"y":${String.format(Locale.US, "%.4f", pt.y)},"ts":${pt.timestampMs}}"""
            }
            // Box edges are written with four decimals, confidence with two, heading and km/h
            // speed with one, and m/s speed with two.
            return """{"ageFrames":$ageFrames,"bbox":{"b":${String.format(Locale.US, "%.4f", bbox.bottom)},"l":${String.format(Locale.US, "%.4f", bbox.left)},"r":${String.format(Locale.US, "%.4f", bbox.right)},"t":${String.format(Locale.US, "%.4f", bbox.top)}},"class":"$detectionClass",""" +
                   """"confidence":${String.format(Locale.US, "%.2f", confidence)},"headingDeg":${String.format(Locale.US, "%.1f", headingDeg)},"inferenceSource":"$inferenceSource",""" +
                   """"isHostile":$isHostile,"isInsideGeofence":$isInsideGeofence,"state":"$state","trackId":$trackId,"trail":$trailJson,"velocityKmh":${String.format(Locale.US, "%.1f", velocityKmh)},""" +
                   """"velocityMps":${String.format(Locale.US, "%.2f", velocityMps)}}"""
        }
    }

    /**
     * Per-frame counts over the reported tracks, with hostileCount counted separately, so a track
     * can add to both a class count and hostileCount.
     */
    data class TargetTally(
        val totalConfirmed: Int,
        val personCount: Int,
        val vehicleCount: Int,
        val vesselCount: Int,
        val droneCount: Int,
        val fireSmokeCount: Int,
        val hostileCount: Int,
        val timestampMs: Long
    ) {
        /**
         * Keys are written in alphabetical order, like the other canonical JSON writers.
         */
        fun toCanonicalJson(): String {
            return """{"droneCount":$droneCount,"fireSmokeCount":$fireSmokeCount,"hostileCount":$hostileCount,"personCount":$personCount,""" +
                   """"timestampMs":$timestampMs,"totalConfirmed":$totalConfirmed,"vehicleCount":$vehicleCount,"vesselCount":$vesselCount}"""
        }
    }

    /**
     * A named polygon in the same normalized coordinates as the boxes; addGeofence and
     * removeGeofence match entries by id or by name.
     */
    data class GeofencePolygon(
        val id: String = UUID.randomUUID().toString(),
        val name: String,
        val points: List<TacticalPoint>,
        val isAlarmOnEnter: Boolean = true,
        val isAlarmOnExit: Boolean = false
    ) {
        /**
         * Even-odd ray casting: it counts the polygon edges crossed by a horizontal ray running
         * right from (px, py), and an odd count means inside.
         */
        fun containsPoint(px: Float, py: Float): Boolean {
            // Fewer than three vertices enclose no area, so such a fence never contains a point.
            if (points.size < 3) return false
            var inside = false
            var j = points.size - 1
            for (i in points.indices) {
                val pi = points[i]
                val pj = points[j]
                // The division is only reached when the two endpoints lie on opposite sides of py,
                // so pj.y - pi.y is never zero there.
                val intersect = (pi.y > py) != (pj.y > py) &&
                         (px < (pj.x - pi.x) * (py - pi.y) / (pj.y - pi.y) + pi.x)
                // For a unit square, the point (0.5, 0.5) crosses one edge and is inside; the
                // point (1.5, 0.5) crosses none and is outside.
                if (intersect) inside = !inside
                j = i
            }
            return inside
        }
    }

    /**
     * A vertex or point in normalized frame coordinates.
     */
    data class TacticalPoint(val x: Float, val y: Float)

    /**
     * Raised once when a confirmed track's centre enters an alarm-on-enter fence while the track
     * was outside every fence.
     */
    data class IntrusionAlert(
        val alertId: String = UUID.randomUUID().toString(),
        val trackId: Int,
        val geofenceId: String,
        val geofenceName: String,
        val detectionClass: DetectionClass,
        val location: TacticalPoint,
        val timestampEpochMs: Long,
        val message: String
    )

    /**
     * Everything published for one processed frame; tracks holds only CONFIRMED and LOST tracks.
     */
    data class AiFrameResult(
        val frameIndex: Long,
        val timestampMs: Long,
        val inferenceDurationMs: Long,
        val tracks: List<TacticalTrack>,
        val tally: TargetTally,
        val activeAlerts: List<IntrusionAlert>,
        val frameWidth: Int,
        val frameHeight: Int,
        val inferenceSource: InferenceSource = InferenceSource.SYNTHETIC_MOCK
    ) {
        /**
         * Nests the tally and track JSON, but gives only the alert count, not the alerts
         * themselves.
         */
        fun toCanonicalJson(): String {
            val tracksJson = tracks.joinToString(prefix = "[", postfix = "]", separator = ",") { it.toCanonicalJson() }
            return """{"alertsCount":${activeAlerts.size},"frameHeight":$frameHeight,"frameIndex":$frameIndex,"frameWidth":$frameWidth,"inferenceDurationMs":$inferenceDurationMs,""" +
                   """"inferenceSource":"$inferenceSource","tally":${tally.toCanonicalJson()},"timestampMs":$timestampMs,"tracks":$tracksJson}"""
        }
    }

    /**
     * One detector output before association, with its box in normalized coordinates.
     */
    data class RawDetection(
        val bbox: BoundingBox,
        val detectionClass: DetectionClass,
        val confidence: Float,
        val label: String = detectionClass.label,
        val inferenceSource: InferenceSource = InferenceSource.SYNTHETIC_MOCK
    )

    /**
     * Mutable tracker state, owned by the inference loop; it is exported only through
     * toTacticalTrack copies.
     */
    private class TrackInternal(
        val trackId: Int,
        var detectionClass: DetectionClass,
        var bbox: BoundingBox,
        var confidence: Float,
        var firstSeenMs: Long,
        var lastSeenMs: Long,
        var inferenceSource: InferenceSource = InferenceSource.SYNTHETIC_MOCK
    ) {
        /**
         * The speed magnitude is in normalized frame units per second, despite the Px in the name.
         */
        var velocityPxPerSec: Float = 0f
        var velocityMps: Float = 0f
        var velocityKmh: Float = 0f
        var headingDeg: Float = 0f
        var vx: Float = 0f
        var vy: Float = 0f
        /**
         * Creation counts as the first hit, so with minHitsToConfirm 2, one further
         * high-confidence match confirms the track.
         */
        var hitStreak: Int = 1
        var ageFrames: Int = 1
        /**
         * Reset to 0 on each match and recomputed on each miss; processByteTrackStep deletes the
         * track once this exceeds maxLostTrackDurationMs.
         */
        var timeSinceUpdateMs: Long = 0L
        var state: TrackState = TrackState.TENTATIVE
        val motionTrail: MutableList<TrackPoint> = mutableListOf()
        var isInsideGeofence: Boolean = false

        /**
         * Seeds the trail with the first centre, so the first update already has a two-point path.
         */
        init {
            motionTrail.add(TrackPoint(bbox.centerX, bbox.centerY, firstSeenMs))
        }

        /**
         * Folds a matched detection into the track, smoothing the box, velocity, metric speed and
         * heading, and appending to the trail.
         */
        fun update(detection: RawDetection, timestampMs: Long, telemetry: DroneTelemetrySnapshot?) {
            // Clamping at 1 ms stops a repeated timestamp from dividing by zero; a timestamp
            // earlier than the last one is also treated as 1 ms.
            val dtMs = (timestampMs - lastSeenMs).coerceAtLeast(1L)
            val dtSec = dtMs / 1000f

            // Store previous coordinates for velocity estimation
            val prevCx = bbox.centerX
            val prevCy = bbox.centerY

            // EMA smoothing for a jitter-free visual lock
            this.bbox = this.bbox.smooth(detection.bbox, alpha = 0.45f)
            // Confidence, class and source take the new detection's values directly, without
            // smoothing, so a track's class can change between frames.
            this.confidence = detection.confidence
            this.detectionClass = detection.detectionClass
            this.inferenceSource = detection.inferenceSource
            this.lastSeenMs = timestampMs
            // Counted here for both association passes, but only pass 1 promotes a TENTATIVE track
            // to CONFIRMED.
            this.hitStreak++
            this.ageFrames++
            this.timeSinceUpdateMs = 0L
            // A LOST track that is found again is CONFIRMED again.
            if (this.state == TrackState.LOST) this.state = TrackState.CONFIRMED

            // Kinematic velocity estimate
            val dx = this.bbox.centerX - prevCx
            val dy = this.bbox.centerY - prevCy
            
            // The displacement comes from the smoothed box, so it is already damped by the 0.45
            // box smoothing before velocity smoothing.
            val instVx = dx / dtSec
            val instVy = dy / dtSec
            
            // Slight smoothing of velocity
            this.vx = this.vx * 0.6f + instVx * 0.4f
            // Velocity is smoothed with weight 0.6 on the previous value, so a track starting at
            // rest reaches 40% of a constant velocity after one update.
            this.vy = this.vy * 0.6f + instVy * 0.4f

            // Magnitude in normalized units per second; it is both reported and converted to
            // metres per second.
            val speedNorm = sqrt(vx * vx + vy * vy)
            this.velocityPxPerSec = speedNorm
            
            // Calculate real-world metric speed using telemetry FOV and Altitude
            // Normalized coordinate delta -> Metric displacement
            val alt = telemetry?.let { if (it.relativeAltitude > 0.0) it.relativeAltitude else it.altitude } ?: 50.0
            // Relative altitude is preferred when positive; without telemetry, 50 m and a 65°
            // horizontal field of view are assumed.
            val fovH = telemetry?.fovHorizontal ?: 65.0
            
            // Estimate ground plane coverage width at current altitude in meters
            val footprintWidthMeters = (2.0 * alt * tan(Math.toRadians(fovH / 2.0))).coerceAtLeast(10.0)
            
            // Convert normalized coordinate displacement to real-world meters
            val groundSpeedMps = (speedNorm * footprintWidthMeters).toFloat()
            
            // Smoothed metric speeds
            this.velocityMps = (this.velocityMps * 0.7f + groundSpeedMps * 0.3f).coerceIn(0f, 150f)
            // Example: 50 m altitude and 65° give 2·50·tan(32.5°) ≈ 63.7 m of frame width, so 0.02
            // units/s is about 1.27 m/s raw; 30% of that enters the smoothed value, which is
            // capped at 150 m/s before the km/h conversion.
            this.velocityKmh = this.velocityMps * 3.6f

            // Heading bearing in degrees (0 = North/Up, 90 = East/Right, 180 = South/Down, 270 = West/Left)
            if (speedNorm > 0.001f) {
                // atan2(dx, -dy) puts 0° at image up, because y grows downward: moving straight up
                // gives 0°, and moving right gives 90°.
                val rawAngle = Math.toDegrees(atan2(dx.toDouble(), -dy.toDouble())).toFloat()
                // atan2 returns values in -180..180, so negative angles are shifted into 0..360,
                // e.g. -90 becomes 270.
                val normalizedHeading = if (rawAngle < 0f) rawAngle + 360f else rawAngle
                
                // Smooth rapid heading changes
                if (this.hitStreak <= 2) {
                    // The first headings are taken as they are; with no earlier direction there is
                    // nothing to blend with.
                    this.headingDeg = normalizedHeading
                } else {
                    // Example: old 359°, new 1°: the turn is 2°, and 359 + 0.8 + 360 taken mod 360
                    // gives about 359.8°.
                    val oldH = this.headingDeg
                    // Blend along the shorter arc, so 359° and 1° give about 0°, not 216°.
                    val turn = ((normalizedHeading - oldH) % 360f + 540f) % 360f - 180f
                    val smoothedH = (oldH + turn * 0.4f + 360f) % 360f
                    this.headingDeg = smoothedH
                }
            }

            // Sync motion path
            motionTrail.add(TrackPoint(this.bbox.centerX, this.bbox.centerY, timestampMs))
            // The trail is capped at 20 points by dropping the oldest one.
            if (motionTrail.size > 20) {
                motionTrail.removeAt(0)
            }
        }

        /**
         * Called for each track left unmatched after both passes.
         */
        fun markMissed(timestampMs: Long) {
            // Measured from the last match, not the last miss, so repeated misses accumulate
            // toward deletion.
            this.timeSinceUpdateMs = (timestampMs - lastSeenMs).coerceAtLeast(0L)
            this.ageFrames++
            this.hitStreak = 0
            // Only CONFIRMED tracks become LOST, so TENTATIVE tracks never reach the published
            // results while missing.
            if (this.state == TrackState.CONFIRMED) {
                this.state = TrackState.LOST
            }
        }

        /**
         * Copies the trail into a new list, so later updates do not change snapshots already
         * published.
         */
        fun toTacticalTrack(): TacticalTrack {
            return TacticalTrack(
                trackId = trackId,
                detectionClass = detectionClass,
                bbox = bbox,
                confidence = confidence,
                velocityPxPerSec = velocityPxPerSec,
                velocityMps = velocityMps,
                velocityKmh = velocityKmh,
                headingDeg = headingDeg,
                vx = vx,
                vy = vy,
                firstSeenEpochMs = firstSeenMs,
                lastSeenEpochMs = lastSeenMs,
                hitStreak = hitStreak,
                ageFrames = ageFrames,
                timeSinceUpdateMs = timeSinceUpdateMs,
                state = state,
                motionTrail = motionTrail.toList(),
                isHostile = detectionClass.defaultThreat,
                isInsideGeofence = isInsideGeofence,
                inferenceSource = inferenceSource
            )
        }
    }

    /**
     * Engines
     */
    enum class InferenceSource {
        /**
         * The default engine and TacticalHeuristicNeuralEngine both report SYNTHETIC_MOCK unless
         * another value is passed.
         */
        SYNTHETIC_MOCK,
        TFLITE_HARDWARE
    }

    /**
     * Contract for detectors: boxes are expected in 0..1 coordinates, and the tracker and
     * geofences use them unscaled.
     */
    interface InferenceEngine {
        /**
         * Called from the inference loop's coroutine on coroutineDispatcher, once per frame that
         * passes the throttle.
         */
        fun infer(buffer: ByteArray, width: Int, height: Int, timestampMs: Long): List<RawDetection>
        /**
         * Read after every frame and stamped onto the AiFrameResult.
         */
        fun getInferenceSource(): InferenceSource = InferenceSource.SYNTHETIC_MOCK
    }

    /**
     * TacticalHeuristicNeuralEngine - Synthetic detection generator.
     * Generates smooth, predictable trajectories resembling neural-network inference output.
     */
    class TacticalHeuristicNeuralEngine(
        private val inferenceSource: InferenceSource = InferenceSource.SYNTHETIC_MOCK
    ) : InferenceEngine {
        /**
         * Counts calls and drives the on/off pattern of the fire signature; the engine is not
         * meant for concurrent use.
         */
        private var sampleStep = 0

        /**
         * Returns the source given at construction, so the same synthetic output can be labelled
         * as either source.
         */
        override fun getInferenceSource(): InferenceSource = inferenceSource

        /**
         * Ignores the buffer contents and size, and derives fixed scripted targets from
         * timestampMs alone.
         */
        override fun infer(buffer: ByteArray, width: Int, height: Int, timestampMs: Long): List<RawDetection> {
            sampleStep++
            val detections = mutableListOf<RawDetection>()

            // The time wraps every 30 s, so tSec runs from 0 up to 30.
            val tSec = (timestampMs % 30000).toFloat() / 1000f

            // Entity 1: Patrolling Person (Green)
            val p1X = 0.2f + (0.02f * tSec % 0.6f)
            // The person's x is 0.2 plus (0.02·tSec mod 0.6): at tSec 15 it is 0.5, and it drifts
            // right over the whole 30 s cycle.
            val p1Y = 0.55f
            // All confidences are above the default 0.60 high threshold, so every synthetic target
            // can start and confirm a track.
            detections.add(RawDetection(
                BoundingBox(p1X - 0.025f, p1Y - 0.06f, p1X + 0.025f, p1Y + 0.06f),
                DetectionClass.PERSON,
                0.94f,
                inferenceSource = inferenceSource
            ))

            // Entity 2: Tactical Ground Vehicle (Red)
            val vX = 0.75f - (0.04f * tSec % 0.6f)
            // The vehicle's x is 0.75 minus (0.04·tSec mod 0.6): at tSec 10 it is 0.35, and it
            // jumps back to 0.75 at tSec 15.
            val vY = 0.68f
            // A jump such as the one at tSec 15 is farther than the matcher accepts, so the
            // vehicle can then get a new track id.
            detections.add(RawDetection(
                BoundingBox(vX - 0.05f, vY - 0.04f, vX + 0.05f, vY + 0.04f),
                DetectionClass.VEHICLE,
                0.89f,
                inferenceSource = inferenceSource
            ))

            // Entity 3: Recon Drone / UAV (Cyan)
            val dX = 0.45f + (0.15f * sin(tSec * 0.8f))
            // The drone follows an ellipse around (0.45, 0.25) with radii 0.15 and 0.08.
            val dY = 0.25f + (0.08f * cos(tSec * 0.8f))
            // The drone's box is 0.06 wide and 0.05 tall, centred on its ellipse point.
            detections.add(RawDetection(
                BoundingBox(dX - 0.03f, dY - 0.025f, dX + 0.03f, dY + 0.025f),
                DetectionClass.DRONE,
                0.82f,
                inferenceSource = inferenceSource
            ))

            // Entity 4: Fire / Smoke Signature (Orange) - Fading in/out occasionally to simulate IR heat detection
            if (sampleStep % 10 < 7) {
                // Present on 7 of every 10 calls, giving gaps of three calls that test the LOST
                // handling.
                detections.add(RawDetection(
                    BoundingBox(0.82f, 0.30f, 0.92f, 0.42f),
                    DetectionClass.FIRE_SMOKE,
                    0.76f,
                    inferenceSource = inferenceSource
                ))
            }

            // Returns three or four detections per call, in a fixed order.
            return detections
        }
    }

    /**
     * Tracking and scope buffers
     */
    private var inputChannel: Channel<FramePacket>? = null
    /**
     * Set by start and cleared by stop; it is cancelled together with the loop.
     */
    private var inferenceJob: Job? = null
    /**
     * Guards start and stop against double calls, and is cleared when the loop ends so that
     * feeding stops.
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * Track ids start at 1 and are not reused, even across stop and start.
     */
    private val nextTrackId = AtomicInteger(1)
    /**
     * Counts processed frames, not received ones; throttled frames do not advance it.
     */
    private val frameIndexSequence = AtomicLong(0)

    /**
     * A plain list, mutated by the inference loop and cleared by stop.
     */
    private val activeTracks = mutableListOf<TrackInternal>()
    /**
     * Copy-on-write, so the loop can iterate the fences while callers add or remove them.
     */
    private val geofences = CopyOnWriteArrayList<GeofencePolygon>()
    private val activeAlerts = CopyOnWriteArrayList<IntrusionAlert>()

    /**
     * Holds only the newest result; it starts null and keeps its last value after stop.
     */
    private val _latestResult = MutableStateFlow<AiFrameResult?>(null)
    val latestResult: StateFlow<AiFrameResult?> = _latestResult.asStateFlow()

    /**
     * Volatile so that the loop sees the newest snapshot set from another thread.
     */
    @Volatile
    private var latestTelemetry: DroneTelemetrySnapshot? = null

    /**
     * Both callbacks run on the inference coroutine, inside the frame loop.
     */
    var onFrameResult: ((AiFrameResult) -> Unit)? = null
    var onIntrusionAlert: ((IntrusionAlert) -> Unit)? = null

    /**
     * One queued frame for the inference loop.
     */
    private data class FramePacket(
        val buffer: ByteArray,
        val width: Int,
        val height: Int,
        val timestampMs: Long
    )

    fun isRunning(): Boolean = isRunning.get()

    /**
     * Launches the loop once. It throws IllegalStateException, and resets the running flag, when
     * the operational disclaimer has not been accepted.
     */
    @Synchronized
    fun start(scope: CoroutineScope) {
        /**
         * getAndSet makes a second start call return at once while the engine is running.
         */
        if (isRunning.getAndSet(true)) return
        
        if (!OperationalDisclaimerEngine.isDisclaimerAccepted) {
            isRunning.set(false)
            throw IllegalStateException("A ativação do módulo de IA requer o aceite formal e assinado do Termo de Responsabilidade Operacional (Human-in-the-Loop).")
        }

        /**
         * Two slots with DROP_OLDEST mean trySend never waits, and the oldest queued frames are
         * dropped when inference falls behind.
         */
        val channel = Channel<FramePacket>(capacity = 2, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        inputChannel = channel

        /**
         * The loop runs in the caller's scope on coroutineDispatcher, so cancelling that scope
         * also stops it.
         */
        inferenceJob = scope.launch(coroutineDispatcher) {
            try {
            // The start event lists the target FPS and the class names in the audit log.
            OperationalDisclaimerEngine.logEvent(
                OperationalDisclaimerEngine.AiAuditEventType.AI_ENGINE_STARTED,
                details = mapOf(
                    "targetFps" to targetInferenceFps.toString(),
                    "classes" to DetectionClass.entries.joinToString(",") { it.name }
                )
            )

                // Returns when the channel is closed; stop also cancels the job.
                runInferenceLoop(channel)
            } catch (ce: CancellationException) {
                // Normal behavior
            } catch (e: Exception) {
                // Loop ends here; cleanup happens in finally
            } finally {
                // Clearing the flag here makes the feed calls return early even when the loop
                // ended through an exception rather than stop.
                isRunning.set(false)
                // The stop event records the processed frame count, which is not reset between
                // runs.
                OperationalDisclaimerEngine.logEvent(
                    OperationalDisclaimerEngine.AiAuditEventType.AI_ENGINE_STOPPED,
                    details = mapOf("totalFrames" to frameIndexSequence.get().toString())
                )
            }
        }
    }

    /**
     * Frame size defaults to 1920×1080 when the caller gives none, and the payload is passed to
     * the engine as it is.
     */
    fun feedFrame(frame: H264NaluDemuxer.H264Frame, width: Int = 1920, height: Int = 1080) {
        // Frames are silently ignored before start, after stop, and after the loop ends.
        if (!isRunning.get()) return
        val channel = inputChannel ?: return
        // The trySend result is ignored: a frame sent to a closed channel is simply lost.
        channel.trySend(
            FramePacket(
                buffer = frame.annexBData,
                width = width,
                height = height,
                timestampMs = frame.timestampMs
            )
        )
    }

    /**
     * The timestamp defaults to the wall clock when none is given, so those frames throttle
     * against real time.
     */
    fun feedImageBuffer(buffer: ByteArray, width: Int, height: Int, timestampMs: Long = System.currentTimeMillis()) {
        if (!isRunning.get()) return
        val channel = inputChannel ?: return
        channel.trySend(
            FramePacket(
                buffer = buffer,
                width = width,
                height = height,
                timestampMs = timestampMs
            )
        )
    }

    /**
     * Read on each matched track update to turn normalized speed into metres per second.
     */
    fun setTelemetrySnapshot(snapshot: DroneTelemetrySnapshot) {
        this.latestTelemetry = snapshot
    }

    /**
     * Replaces any fence with the same id or the same name, so names act as unique keys too.
     */
    fun addGeofence(geofence: GeofencePolygon) {
        geofences.removeAll { it.id == geofence.id || it.name == geofence.name }
        geofences.add(geofence)
    }

    /**
     * The argument is matched against both id and name, so passing a name also removes the fence.
     */
    fun removeGeofence(id: String) {
        geofences.removeAll { it.id == id || it.name == id }
    }

    /**
     * Also drops the current alerts, which the next result would otherwise still list.
     */
    fun clearGeofences() {
        geofences.clear()
        activeAlerts.clear()
    }

    /**
     * Returns a copy, so callers cannot change the live list.
     */
    fun getGeofences(): List<GeofencePolygon> = geofences.toList()

    /**
     * Returns at once if not running; otherwise it closes input, cancels the loop and clears
     * tracks and alerts, leaving geofences in place.
     */
    @Synchronized
    fun stop() {
        // getAndSet makes repeated stop calls do nothing.
        if (!isRunning.getAndSet(false)) return
        
        // Closing the channel ends the for loop; cancelling the job interrupts any frame in
        // progress.
        inputChannel?.close()
        inputChannel = null

        inferenceJob?.cancel()
        inferenceJob = null

        // A later start begins with no tracks, but track ids go on counting from where they were.
        activeTracks.clear()
        activeAlerts.clear()
    }

    /**
     * Consumes packets until the channel closes: throttle, infer, track, check fences, then
     * publish.
     */
    private suspend fun runInferenceLoop(channel: Channel<FramePacket>) {
        // At 20 FPS the interval is 50 ms; a rate above 200 FPS is held to the 5 ms floor.
        val minFrameIntervalMs = (1000L / targetInferenceFps).coerceAtLeast(5L)
        // -1 marks that no frame has been processed yet, so the first frame always passes.
        var lastInferenceTimeMs = -1L

        for (packet in channel) {
            // Timestamps of zero or less use the wall clock for throttling only; inference and
            // tracking still get the packet's own timestamp.
            val tSource = packet.timestampMs
            val frameTime = if (tSource > 0L) tSource else System.currentTimeMillis()

            // Apply the inference rate clamp; a clock that goes back (a publisher's times after the
            // wall-clock fallback, or a new publisher) is taken as a new start.
            if (lastInferenceTimeMs >= 0L && frameTime - lastInferenceTimeMs in 0L until minFrameIntervalMs) {
                // Example at 50 ms: after a frame at 1000, a frame at 1030 is skipped, one at 1060
                // is processed, and one at 900 (negative gap) is processed and starts a new
                // baseline.
                continue
            }
            // Updated only for processed frames, so skipped frames never move the baseline.
            lastInferenceTimeMs = frameTime

            // The measured duration covers inference, tracking and geofencing, not only the engine
            // call.
            val start = System.currentTimeMillis()

            // 1. Inference Step
            val rawDetections = inferenceEngine.infer(
                buffer = packet.buffer,
                width = packet.width,
                height = packet.height,
                timestampMs = packet.timestampMs
            )

            // 2. Multi-object Tracking Step
            processByteTrackStep(rawDetections, packet.timestampMs)

            // 3. Geofencing Validation
            evaluateGeofences(packet.timestampMs)

            // Measured on the wall clock, so it reflects real processing time whatever the frame
            // timestamps are.
            val inferenceMs = System.currentTimeMillis() - start

            // 4. Structure result
            val frameIdx = frameIndexSequence.incrementAndGet()
            // TENTATIVE tracks are left out, so a target appears only after it is confirmed, and
            // stays visible while LOST.
            val stableTracks = activeTracks
                .filter { it.state == TrackState.CONFIRMED || it.state == TrackState.LOST }
                .map { it.toTacticalTrack() }

            // Counts only the reported tracks, so tentative ones never add to the tally.
            val tally = computeTally(stableTracks, packet.timestampMs)

            // The alert list is copied, so the result keeps this frame's alerts after the next
            // frame clears them.
            val frameResult = AiFrameResult(
                frameIndex = frameIdx,
                timestampMs = packet.timestampMs,
                inferenceDurationMs = inferenceMs,
                tracks = stableTracks,
                tally = tally,
                activeAlerts = activeAlerts.toList(),
                frameWidth = packet.width,
                frameHeight = packet.height,
                inferenceSource = inferenceEngine.getInferenceSource()
            )

            // The StateFlow is set before the callback is called.
            _latestResult.value = frameResult
            // Runs on the loop coroutine; the next frame waits until it returns.
            onFrameResult?.invoke(frameResult)
        }
    }

    /**
     * One ByteTrack-style step: pass 1 matches high-confidence detections, pass 2 gives the
     * remaining tracks low-confidence ones, unmatched high-confidence detections start tracks, and
     * stale tracks are deleted.
     */
    private fun processByteTrackStep(detections: List<RawDetection>, timestampMs: Long) {
        // Detections below minConfidenceThreshold fall into neither list and are dropped.
        val highDetections = detections.filter { it.confidence >= highConfidenceThreshold }
        // Example with defaults: 0.35 up to but not including 0.60 is low, so 0.50 is low and 0.60
        // is high.
        val lowDetections = detections.filter { it.confidence in minConfidenceThreshold..<highConfidenceThreshold }

        // Split unmatched tracks and detections
        val unmatchedTracks = activeTracks.toMutableList()
        // Working copies, so matched entries can be removed without touching activeTracks.
        val unmatchedHighDetections = highDetections.toMutableList()

        // Pass 1: Match tracks with High Confidence detections using IoU
        val stage1Matches = matchIoU(unmatchedTracks, unmatchedHighDetections, iouAssociationThreshold)
        // matchIoU gives each track and each detection at most one pairing, so the removals below
        // cannot clash.
        for ((track, detection) in stage1Matches) {
            track.update(detection, timestampMs, latestTelemetry)
            
            // The check follows the update, so a new track's second high-confidence hit (streak 2)
            // confirms it with the defaults.
            if (track.hitStreak >= minHitsToConfirm && track.state == TrackState.TENTATIVE) {
                track.state = TrackState.CONFIRMED
                // TARGET_DETECTED is logged only on this promotion, not when a LOST track is found
                // again.
                OperationalDisclaimerEngine.logEvent(
                    OperationalDisclaimerEngine.AiAuditEventType.TARGET_DETECTED,
                    details = mapOf(
                        "trackId" to track.trackId.toString(),
                        "class" to track.detectionClass.name,
                        "confidence" to String.format(Locale.US, "%.2f", track.confidence)
                    )
                )
            }
            // Removing the pair leaves only unpaired tracks and detections for the later passes.
            unmatchedTracks.remove(track)
            unmatchedHighDetections.remove(detection)
        }

        // Pass 2: Match remaining unmatched tracks with Low Confidence detections using IoU
        val stage2Matches = matchIoU(unmatchedTracks, lowDetections, iouAssociationThreshold * 0.8f)
        // The threshold is 80% of the normal one (0.20 with defaults); a low-confidence match
        // keeps a track alive, but pass 2 never confirms it.
        for ((track, detection) in stage2Matches) {
            track.update(detection, timestampMs, latestTelemetry)
            unmatchedTracks.remove(track)
        }

        // Pass 3: Instantiate new tracks for unmatched High Confidence detections
        for (det in unmatchedHighDetections) {
            // Only high-confidence leftovers start tracks; unmatched low-confidence detections are
            // discarded.
            val newTrack = TrackInternal(
                trackId = nextTrackId.getAndIncrement(),
                detectionClass = det.detectionClass,
                bbox = det.bbox,
                confidence = det.confidence,
                firstSeenMs = timestampMs,
                lastSeenMs = timestampMs,
                inferenceSource = det.inferenceSource
            )
            // With minHitsToConfirm 1 or less, a track is confirmed as soon as it is created,
            // without a TARGET_DETECTED audit entry.
            if (minHitsToConfirm <= 1) {
                newTrack.state = TrackState.CONFIRMED
            }
            // New tracks are added after both passes, so they cannot be matched in the frame that
            // created them.
            activeTracks.add(newTrack)
        }

        // Lifecycle Management for Unmatched Active Tracks
        val toRemove = mutableListOf<TrackInternal>()
        // Tracks created in this frame are not in unmatchedTracks, so they are not marked missed.
        for (track in activeTracks) {
            // List membership is checked by instance, since TrackInternal does not override
            // equals.
            if (track in unmatchedTracks) {
                track.markMissed(timestampMs)
            }

            // Example: last seen at 1000 and missed at 2300 gives 1300 > 1200, so the track is
            // deleted; matched tracks have 0 here.
            if (track.timeSinceUpdateMs > maxLostTrackDurationMs) {
                track.state = TrackState.DELETED
                toRemove.add(track)
            }
        }
        // Removal is deferred to avoid changing the list while iterating it.
        activeTracks.removeAll(toRemove)
    }

    /**
     * Greedy assignment: every pair at or above the threshold is scored, then pairs are taken best
     * first, skipping any track or detection already used.
     */
    private fun matchIoU(
        tracks: List<TrackInternal>,
        detections: List<RawDetection>,
        threshold: Float
    ): List<Pair<TrackInternal, RawDetection>> {
        // The used sets hold list indices, which are valid only for these two lists.
        val matches = mutableListOf<Pair<TrackInternal, RawDetection>>()
        val usedTracks = mutableSetOf<Int>()
        val usedDets = mutableSetOf<Int>()

        // Each candidate holds a track index, a detection index and a score.
        val candidates = mutableListOf<Triple<Int, Int, Float>>()
        for (tIdx in tracks.indices) {
            for (dIdx in detections.indices) {
                val iou = tracks[tIdx].bbox.iou(detections[dIdx].bbox)
                val dist = hypot(
                    tracks[tIdx].bbox.centerX - detections[dIdx].bbox.centerX,
                    tracks[tIdx].bbox.centerY - detections[dIdx].bbox.centerY
                )
                // The proximity score falls linearly with centre distance: 0 apart scores 1, 0.1
                // apart scores 0.7, and 1/3 or more scores 0.
                val proximityScore = (1.0f - dist * 3f).coerceAtLeast(0f)
                
                // Track match score combining standard IoU and Euclidean Proximity
                val matchScore = max(iou, proximityScore * 0.6f)
                // Pairs below the threshold never become candidates, so such a track stays
                // unmatched.
                if (matchScore >= threshold) {
                    candidates.add(Triple(tIdx, dIdx, matchScore))
                }
            }
        }

        // Sort highest scores first
        candidates.sortByDescending { it.third }

        // Pairs with equal scores keep their scan order, because the sort is stable.
        for ((tIdx, dIdx, score) in candidates) {
            // Lower-scored candidates that reuse a track or detection are skipped, so each side is
            // paired once.
            if (tIdx !in usedTracks && dIdx !in usedDets) {
                matches.add(Pair(tracks[tIdx], detections[dIdx]))
                usedTracks.add(tIdx)
                usedDets.add(dIdx)
            }
        }

        // Pairs come in descending score order; nothing left unpaired is returned.
        return matches
    }

    /**
     * Runs after tracking on the same frame and rebuilds the alert list from scratch.
     */
    private fun evaluateGeofences(timestampMs: Long) {
        // Collects only alerts raised on this frame.
        val currentAlerts = mutableListOf<IntrusionAlert>()
        for (track in activeTracks) {
            // Only CONFIRMED tracks are checked; TENTATIVE and LOST tracks keep their previous
            // inside flag.
            if (track.state != TrackState.CONFIRMED) continue

            // The box centre alone decides containment, so a box can overlap a fence without
            // counting as inside.
            val center = TacticalPoint(track.bbox.centerX, track.bbox.centerY)
            var insideAny = false

            // The fence list is copy-on-write, so this iteration works on a snapshot that other
            // threads cannot change mid-loop.
            for (fence in geofences) {
                val isInside = fence.containsPoint(center.x, center.y)
                if (isInside) {
                    insideAny = true
                    // The flag covers any fence, so moving straight from one fence into an
                    // overlapping one raises no new alert; leaving every fence resets it.
                    if (fence.isAlarmOnEnter && !track.isInsideGeofence) {
                        // Entered geofence!
                        val alert = IntrusionAlert(
                            trackId = track.trackId,
                            geofenceId = fence.id,
                            geofenceName = fence.name,
                            detectionClass = track.detectionClass,
                            location = TacticalPoint(center.x, center.y),
                            timestampEpochMs = timestampMs,
                            message = "ALERTA: Alvo #${track.trackId} (${track.detectionClass.displayName}) violou o perímetro '${fence.name}'"
                        )
                        // A track entering several fences on the same frame raises one alert per
                        // fence.
                        currentAlerts.add(alert)
                        // Called on the loop coroutine, before the alert reaches the frame result.
                        onIntrusionAlert?.invoke(alert)

                        // Each alert is audit logged with its id, track, fence name and class.
                        OperationalDisclaimerEngine.logEvent(
                            OperationalDisclaimerEngine.AiAuditEventType.INTRUSION_ALERT,
                            details = mapOf(
                                "alertId" to alert.alertId,
                                "trackId" to track.trackId.toString(),
                                "fence" to fence.name,
                                "class" to track.detectionClass.name
                            )
                        )
                    }
                }
            }
            // Recording the flag makes the next frame alert only after the track has left all
            // fences and come back.
            track.isInsideGeofence = insideAny
        }

        // Retain recent active memory alerts (valid up to the next calculation cycle)
        activeAlerts.clear()
        // An alert therefore shows in exactly one frame result, the frame it was raised on.
        activeAlerts.addAll(currentAlerts)
    }

    /**
     * Counts per class over the reported tracks; totalConfirmed counts every one of them, LOST
     * tracks included.
     */
    private fun computeTally(tracks: List<TacticalTrack>, timestampMs: Long): TargetTally {
        var p = 0
        var v = 0
        var vs = 0
        var d = 0
        var fs = 0
        var h = 0

        // Each track adds to exactly one class counter, because the when covers every enum entry.
        for (t in tracks) {
            when (t.detectionClass) {
                DetectionClass.PERSON -> p++
                DetectionClass.VEHICLE -> v++
                DetectionClass.VESSEL -> vs++
                DetectionClass.DRONE -> d++
                DetectionClass.FIRE_SMOKE -> fs++
                else -> {}
            }
            // Hostility comes from the class default, so hostileCount equals vehicles plus
            // fire/smoke.
            if (t.isHostile) h++
        }

        // The arguments are positional and must keep the TargetTally field order.
        return TargetTally(tracks.size, p, v, vs, d, fs, h, timestampMs)
    }
}
