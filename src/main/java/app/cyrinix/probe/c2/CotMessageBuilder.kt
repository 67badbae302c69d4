/*
 * Turns drone telemetry snapshots, ground target estimates, operator designations and AI tracks
 * into Cursor-on-Target XML event strings, built with string templates rather than an XML library.
 * Every builder follows the same path: it picks a time base, formats that time and time plus a
 * stale offset as UTC ISO-8601, derives a uid and callsign from the drone's identity, then fills
 * the template using Locale.US number formatting and passes free text through escapeXml. The only
 * shared state is the per-thread date formatter. Each derived event (SPI, alert, target, AI)
 * carries a link element pointing back to the drone's uid.
 */
package app.cyrinix.probe.c2

import app.cyrinix.probe.ai.TacticalObjectDetector
import app.cyrinix.probe.ai.TacticalObjectDetector.TacticalTrack
import app.cyrinix.probe.c2.RaycastTargetDesignator.TargetAffiliation
import app.cyrinix.probe.telemetry.DroneTelemetrySnapshot
import app.cyrinix.probe.telemetry.GeoOverlayCalculator.GroundTargetEstimate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Utility class to construct standard Cursor-on-Target (CoT) XML messages.
 */
object CotMessageBuilder {

    const val COT_HOW_MACHINE_GPS = "m-g"
    /**
     * This type is also reused for FIRE_SMOKE detections in buildAiDetectionCot, so changing it
     * affects both alert messages and those detections.
     */
    const val COT_TYPE_ALERT_EMERGENCY = "b-a-o-tbl"
    const val COT_TYPE_SENSOR_SPI = "b-m-p-s-p-loc"
    /**
     * The link elements in the other builders write this same type as a literal string, so a
     * change here has to be mirrored there.
     */
    const val COT_TYPE_UAV_FRIENDLY = "a-f-A-M-F-Q"

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance, created lazily
     * by initialValue on that thread's first get().
     */
    private val utcDateFormat = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat {
            // The trailing Z is a literal, so it is accurate only because the zone is set to UTC
            // on the next line; for example, epochMs 0 formats as 1970-01-01T00:00:00.000Z.
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            f.timeZone = TimeZone.getTimeZone("UTC")
            return f
        }
    }

    fun formatUtcIso8601(epochMs: Long): String {
        // The !! cannot fail, because initialValue always returns a formatter.
        return utcDateFormat.get()!!.format(Date(epochMs))
    }

    /**
     * The ampersand must be replaced first; otherwise the ampersands introduced by the later
     * entities would be escaped again, and "<" would end up as "&amp;lt;".
     */
    private fun escapeXml(str: String): String {
        return str.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    /**
     * Builds a CoT Position Message for the drone itself.
     */
    fun buildDronePositionCot(
        snapshot: DroneTelemetrySnapshot,
        streamUrl: String? = null,
        rtmpUrl: String? = null,
        staleDurationSec: Long = 30,
    ): String {
        // The time comes from the snapshot rather than the wall clock, so time and start match the
        // telemetry sample; stale adds staleDurationSec seconds, so the default of 30 adds 30000
        // ms.
        val nowMs = snapshot.timestampEpochMs
        val timeStr = formatUtcIso8601(nowMs)
        val staleStr = formatUtcIso8601(nowMs + staleDurationSec * 1000L)

        // The same uid is used as the event uid, the contact endpoint and the video uid.
        val uid = snapshot.droneId
        val callsign = snapshot.callsign

        // Sensor azimuth combines airframe yaw and gimbal yaw
        val rawYaw = snapshot.yaw
        val gimbalYaw = snapshot.gimbalYaw
        // Kotlin's % on doubles keeps the sign of the dividend, so 360 is added back and the result
        // lies in [0, 360). For example, 350 + 20 gives 10.0, and -170 + -30 gives 160.0.
        val platformHeading = ((rawYaw + gimbalYaw) % 360.0 + 360.0) % 360.0
        val cotType = COT_TYPE_UAV_FRIENDLY

        // Formatting navigation speed as {0.2f m/s}
        val formattedSpeed = String.format(Locale.US, "%.2f", snapshot.horizontalSpeed)

        // The video element appears only when at least one URL is non-empty, and each attribute is
        // emitted only for its own URL, so url or rtmpUrl may be absent on its own.
        val videoDetail = if (!streamUrl.isNullOrEmpty() || !rtmpUrl.isNullOrEmpty()) {
            val urlAttr = if (!streamUrl.isNullOrEmpty()) " url=\"${escapeXml(streamUrl)}\"" else ""
            val rtmpAttr = if (!rtmpUrl.isNullOrEmpty()) " rtmpUrl=\"${escapeXml(rtmpUrl)}\"" else ""
            """
      <__video$urlAttr$rtmpAttr roverPort="8080" alias="${escapeXml(callsign)} Feed" uid="${
                escapeXml(
                    uid,
                )
            }" connectionTimeout="5000" />"""
        } else {
            ""
        }

        // Numbers use Locale.US so the decimal separator is always a dot whatever the device
        // locale. Track course uses airframe yaw alone, normalised to [0, 360), while sensor
        // azimuth uses the combined heading and attitude yaw is written raw. Battery is clamped,
        // so 120 becomes 100 and -5 becomes 0.
        return """<?xml version="1.0" standalone="yes"?>
<event version="2.0" uid="${escapeXml(uid)}" type="$cotType" time="$timeStr" start="$timeStr" stale="$staleStr" how="m-g">
  <point lat="${String.format(Locale.US, "%.7f", snapshot.latitude)}" lon="${String.format(
            Locale.US,
            "%.7f",
            snapshot.longitude,
        )}" hae="${String.format(Locale.US, "%.2f", snapshot.altitude)}" ce="5.0" le="10.0" />
  <detail>
    <contact callsign="${escapeXml(callsign)}" endpoint="${escapeXml(uid)}" />
    <track course="${String.format(Locale.US, "%.1f", (snapshot.yaw % 360.0 + 360.0) % 360.0)}" speed="$formattedSpeed" slope="0.0" />
    <status battery="${snapshot.batteryPercent.coerceIn(0, 100)}" />
    <spatial>
      <attitude roll="${String.format(Locale.US, "%.2f", snapshot.roll)}" pitch="${String.format(
            Locale.US,
            "%.2f",
            snapshot.pitch,
        )}" yaw="${String.format(Locale.US, "%.2f", snapshot.yaw)}" />
    </spatial>
    <sensor fov="${String.format(Locale.US, "%.1f", snapshot.fovHorizontal)}" azimuth="${String.format(
            Locale.US,
            "%.1f",
            platformHeading,
        )}" elevation="${String.format(Locale.US, "%.1f", snapshot.gimbalPitch)}" roll="0.0" />$videoDetail
    <flow-tags cyrinix="0.1.0-probe" />
  </detail>
</event>"""
    }

    /**
     * Builds a CoT Sensor Point of Interest message for the estimated ground target.
     */
    fun buildSensorSpiCot(
        snapshot: DroneTelemetrySnapshot,
        target: GroundTargetEstimate,
        staleDurationSec: Long = 10,
    ): String {
        // Same snapshot time base as the position message, but with a shorter 10 second default
        // stale window.
        val nowMs = snapshot.timestampEpochMs
        val timeStr = formatUtcIso8601(nowMs)
        val staleStr = formatUtcIso8601(nowMs + staleDurationSec * 1000L)

        // The suffix keeps the SPI uid distinct from the drone's own uid, so the two events don't
        // replace each other.
        val uid = "${snapshot.droneId}.SPI"
        val callsign = "${snapshot.callsign}-SPI"
        val cotType = COT_TYPE_SENSOR_SPI

        // The point holds the estimated target location, not the drone's, with wider fixed ce/le
        // values than the position message.
        return """<?xml version="1.0" standalone="yes"?>
<event version="2.0" uid="${escapeXml(uid)}" type="$cotType" time="$timeStr" start="$timeStr" stale="$staleStr" how="m-g">
  <point lat="${String.format(Locale.US, "%.7f", target.targetLat)}" lon="${String.format(
            Locale.US,
            "%.7f",
            target.targetLon,
        )}" hae="${String.format(Locale.US, "%.2f", target.targetAltMsl)}" ce="10.0" le="15.0" />
  <detail>
    <contact callsign="${escapeXml(callsign)}" />
    <link uid="${escapeXml(snapshot.droneId)}" type="a-f-A-M-F-Q" relation="p-p" />
    <remarks>Laser / Optical Aim Target (Slant: ${String.format(Locale.US, "%.1f", target.slantRangeMeters)}m)</remarks>
  </detail>
</event>"""
    }

    /**
     * Builds a CoT Emergency / Alert Message.
     */
    fun buildEmergencyCot(
        snapshot: DroneTelemetrySnapshot,
        emergencyType: String,
        message: String,
        staleDurationSec: Long = 60,
    ): String {
        val nowMs = snapshot.timestampEpochMs
        val timeStr = formatUtcIso8601(nowMs)
        val staleStr = formatUtcIso8601(nowMs + staleDurationSec * 1000L)

        // Including the timestamp makes each alert a separate event instead of updating the
        // previous one; two alerts built from the same snapshot timestamp share a uid.
        val uid = "${snapshot.droneId}.ALERT.$nowMs"
        val cotType = COT_TYPE_ALERT_EMERGENCY

        // Both emergencyType and message are escaped, with the message placed as element text.
        return """<?xml version="1.0" standalone="yes"?>
<event version="2.0" uid="${escapeXml(uid)}" type="$cotType" time="$timeStr" start="$timeStr" stale="$staleStr" how="m-g">
  <point lat="${String.format(Locale.US, "%.7f", snapshot.latitude)}" lon="${String.format(
            Locale.US,
            "%.7f",
            snapshot.longitude,
        )}" hae="${String.format(Locale.US, "%.2f", snapshot.altitude)}" ce="5.0" le="10.0" />
  <detail>
    <contact callsign="${escapeXml(snapshot.callsign)}" />
    <emergency type="${escapeXml(emergencyType)}">${escapeXml(message)}</emergency>
    <link uid="${escapeXml(snapshot.droneId)}" type="a-f-A-M-F-Q" relation="p-p" />
  </detail>
</event>"""
    }

    /**
     * Builds a CoT Designated Target Message.
     */
    fun buildDesignatedTargetCot(
        snapshot: DroneTelemetrySnapshot,
        targetId: String,
        label: String,
        targetClass: String,
        affiliation: TargetAffiliation,
        latitude: Double,
        longitude: Double,
        altitudeMsl: Double,
        mgrs: String,
        slantRangeMeters: Double,
        groundDistanceMeters: Double,
        normalizedX: Float,
        normalizedY: Float,
        staleDurationSec: Long = 60,
    ): String {
        // Unlike the other builders, this one stamps the current wall-clock time, so time and
        // stale count from the moment of designation rather than the telemetry sample.
        val nowMs = System.currentTimeMillis()
        val timeStr = formatUtcIso8601(nowMs)
        val staleStr = formatUtcIso8601(nowMs + staleDurationSec * 1000L)

        // The uid depends only on drone id and targetId, so designating the same targetId again
        // overwrites the earlier event.
        val uid = "${snapshot.droneId}.TARGET.$targetId"
        val callsign = "${snapshot.callsign}-$label"
        val cotType = affiliation.cotType
        val droneUid = escapeXml(snapshot.droneId)
        // The escaped class is reused in both the remarks and the usericon path.
        val safeTargetClass = escapeXml(targetClass)

        // Type and colour come from the affiliation unescaped. Screen coordinates are written with
        // three decimals, so 0.5 prints as 0.500.
        return """<?xml version="1.0" standalone="yes"?>
<event version="2.0" uid="${escapeXml(uid)}" type="$cotType" time="$timeStr" start="$timeStr" stale="$staleStr" how="m-g">
  <point lat="${String.format(Locale.US, "%.7f", latitude)}" lon="${String.format(Locale.US, "%.7f", longitude)}" hae="${String.format(
            Locale.US,
            "%.2f",
            altitudeMsl,
        )}" ce="5.0" le="10.0" />
  <detail>
    <contact callsign="${escapeXml(callsign)}" />
    <link uid="$droneUid" type="a-f-A-M-F-Q" relation="p-p" />
    <remarks>Designated Target: $safeTargetClass | MGRS: ${escapeXml(mgrs)} | Slant: ${String.format(Locale.US, "%.1f", slantRangeMeters)}m | Ground: ${String.format(
            Locale.US,
            "%.1f",
            groundDistanceMeters,
        )}m | Screen: (${String.format(Locale.US, "%.3f", normalizedX)}, ${String.format(
            Locale.US,
            "%.3f",
            normalizedY,
        )})</remarks>
    <color argb="${affiliation.colorHex}" />
    <usericon iconsetpath="COT_MAPPING_2525C/Ground Track/$safeTargetClass" />
  </detail>
</event>"""
    }

    /**
     * Builds a CoT Message for AI tactical detections.
     */
    fun buildAiDetectionCot(
        snapshot: DroneTelemetrySnapshot,
        track: TacticalTrack,
        targetLat: Double = snapshot.latitude,
        targetLon: Double = snapshot.longitude,
        staleDurationSec: Long = 15,
    ): String {
        // Time comes from the track's last sighting, so the 15 second default stale window counts
        // from when the object was last seen.
        val nowMs = track.lastSeenEpochMs
        val timeStr = formatUtcIso8601(nowMs)
        val staleStr = formatUtcIso8601(nowMs + staleDurationSec * 1000L)

        // Drone id, class code and trackId together keep one event per track, so later sightings
        // of the same track update it rather than adding markers.
        val uid = "${snapshot.droneId}.AI.${track.detectionClass.code}.${track.trackId}"
        val callsign = "${snapshot.callsign}-AI-${track.detectionClass.code}#${track.trackId}"

        // Because this when has no else branch, it compiles only while its branches cover every
        // DetectionClass value, so adding a class requires a mapping here.
        val cotType = when (track.detectionClass) {
            TacticalObjectDetector.DetectionClass.PERSON -> "a-f-G-U-C"
            TacticalObjectDetector.DetectionClass.VEHICLE -> "a-h-G-E-V"
            TacticalObjectDetector.DetectionClass.VESSEL -> "a-u-S"
            TacticalObjectDetector.DetectionClass.DRONE -> "a-u-A-M-F-Q"
            TacticalObjectDetector.DetectionClass.FIRE_SMOKE -> COT_TYPE_ALERT_EMERGENCY
        }

        // Without explicit coordinates the point falls back to the drone's position, and hae is
        // always the drone's altitude. Confidence and heading are truncated, so 0.876 shows as 87%
        // and 359.9 shows as 359°.
        return """<?xml version="1.0" standalone="yes"?>
<event version="2.0" uid="${escapeXml(uid)}" type="$cotType" time="$timeStr" start="$timeStr" stale="$staleStr" how="m-g">
  <point lat="${String.format(Locale.US, "%.7f", targetLat)}" lon="${String.format(Locale.US, "%.7f", targetLon)}" hae="${String.format(
            Locale.US,
            "%.2f",
            snapshot.altitude,
        )}" ce="5.0" le="10.0" />
  <detail>
    <contact callsign="${escapeXml(callsign)}" />
    <track course="${String.format(Locale.US, "%.1f", track.headingDeg)}" speed="${String.format(
            Locale.US,
            "%.2f",
            track.velocityMps,
        )}" slope="0.0" />
    <link uid="${escapeXml(snapshot.droneId)}" type="a-f-A-M-F-Q" relation="p-p" />
    <remarks>AI Detection: ${track.detectionClass.displayName} | Track #${track.trackId} | Conf: ${(track.confidence * 100).toInt()}% | Speed: ${
            String.format(
                Locale.US,
                "%.1f",
                track.velocityKmh,
            )
        } km/h | Heading: ${track.headingDeg.toInt()}°</remarks>
  </detail>
</event>"""
    }
}
