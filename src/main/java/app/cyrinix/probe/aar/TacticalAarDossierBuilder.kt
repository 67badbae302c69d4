/*
 * Turns one mission's telemetry into an after-action bundle and packs sensor position into a
 * binary packet. compileDossier renders an HTML report, a GeoJSON track and a KML track from the
 * same input. It then hashes the three texts together with SHA-256, so the single digest changes
 * if any of them changes. buildStanag4609MisbPacket separately encodes a timestamp, latitude and
 * longitude as tag-length-value fields behind a fixed 16-byte key. The object keeps no state, and
 * every method works only on its arguments.
 */
package app.cyrinix.probe.aar

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import org.json.JSONObject

/**
 * Composes HTML reports, geospatial KML/GeoJSON maps,
 * and binary STANAG 4609 Motion Imagery Standards Board (MISB) ST 0601 metadata packets
 * from mission telemetry.
 */
object TacticalAarDossierBuilder {

    /**
     * One sample of the flight track; the GeoJSON and KML builders read only longitude, latitude
     * and altitudeMsl, in that order.
     */
    data class TrackPoint(
        val epochMs: Long,
        val latitude: Double,
        val longitude: Double,
        val altitudeMsl: Double,
        val speedMps: Double,
        val headingDeg: Double
    )

    data class IncidentEvent(
        val epochMs: Long,
        val eventType: String,
        val description: String,
        val mgrs: String,
        val loggedBy: String
    )

    data class MissionDossierInput(
        val missionId: String,
        val operationName: String,
        val commanderCallsign: String,
        val startEpochMs: Long,
        val endEpochMs: Long,
        val flightTrackPoints: List<TrackPoint>,
        val incidentEvents: List<IncidentEvent>,
        val aiDetectionsCount: Int,
        val jammersDetectedCount: Int
    )

    /**
     * Result of compileDossier; the two counts are the sizes of the input lists, so they include
     * any empty or duplicate entries.
     */
    data class CompiledDossier(
        val missionId: String,
        val htmlContent: String,
        val geoJsonContent: String,
        val kmlContent: String,
        val dossierSha256: String,
        val totalTrackPoints: Int,
        val totalIncidents: Int
    )

    /**
     * Generates complete mission packets.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun compileDossier(input: MissionDossierInput): CompiledDossier {
        val html = buildHtmlReport(input)
        val geoJson = buildGeoJson(input)
        val kml = buildKml(input)

        /**
         * The digest covers this exact concatenation, HTML then GeoJSON then KML with newline
         * separators, so changing the order or separators changes every hash.
         */
        val combinedPayload = "$html\n$geoJson\n$kml"
        val sha256 = computeSha256(combinedPayload)

        return CompiledDossier(
            missionId = input.missionId,
            htmlContent = html,
            geoJsonContent = geoJson,
            kmlContent = kml,
            dossierSha256 = sha256,
            totalTrackPoints = input.flightTrackPoints.size,
            totalIncidents = input.incidentEvents.size
        )
    }

    private fun buildHtmlReport(input: MissionDossierInput): String {
        val sb = StringBuilder()
        sb.append("<!DOCTYPE html>\n<html><head><title>AAR DOSSIER: ${escapeHtml(input.operationName)}</title>")
        sb.append("<style>body{font-family:monospace;background:#0b0f14;color:#f1f5f9;padding:20px;}")
        sb.append("h1{color:#00e5ff;}table{width:100%;border-collapse:collapse;}th,td{border:1px solid #334155;padding:8px;}</style></head><body>")
        sb.append("<h1>CYRINIX TACTICAL AFTER-ACTION REPORT</h1>")
        sb.append("<p><strong>Mission ID:</strong> ${escapeHtml(input.missionId)} | <strong>Operation:</strong> ${escapeHtml(input.operationName)}</p>")
        // Integer division truncates, so 90,500 ms shows as 90s; an end earlier than the start
        // gives a negative duration.
        sb.append("<p><strong>Commander:</strong> ${escapeHtml(input.commanderCallsign)} | <strong>Duration:</strong> ${(input.endEpochMs - input.startEpochMs) / 1000}s</p>")
        sb.append("<p><strong>AI Detections:</strong> ${input.aiDetectionsCount} | <strong>EW Jammers:</strong> ${input.jammersDetectedCount}</p>")

        sb.append("<h2>Incident Timeline</h2><table><tr><th>Epoch</th><th>Type</th><th>Description</th><th>MGRS</th><th>User</th></tr>")
        // Rows follow list order, with no sorting by epoch; an empty list leaves only the header
        // row.
        for (inc in input.incidentEvents) {
            sb.append("<tr><td>${inc.epochMs}</td><td>${escapeHtml(inc.eventType)}</td><td>${escapeHtml(inc.description)}</td><td>${escapeHtml(inc.mgrs)}</td><td>${escapeHtml(inc.loggedBy)}</td></tr>")
        }
        sb.append("</table></body></html>")
        return sb.toString()
    }

    fun buildGeoJson(input: MissionDossierInput): String {
        // Longitude comes before latitude, as GeoJSON requires. Locale.US keeps the decimal point
        // a dot under any default locale. An empty track gives "coordinates":[].
        val coordinates = input.flightTrackPoints.joinToString(",") { point ->
            String.format(Locale.US, "[%.7f,%.7f,%.2f]", point.longitude, point.latitude, point.altitudeMsl)
        }
        // JSONObject.quote adds the surrounding quotes and escapes the mission ID, so it stays a
        // valid JSON string.
        return "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"missionId\":${JSONObject.quote(input.missionId)},\"name\":\"Flight Track\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[$coordinates]}}]}"
    }

    fun buildKml(input: MissionDossierInput): String {
        // KML wants comma-joined lon,lat,alt tuples separated by whitespace, while GeoJSON uses
        // nested arrays.
        val coordinates = input.flightTrackPoints.joinToString(" ") { point ->
            String.format(Locale.US, "%.7f,%.7f,%.2f", point.longitude, point.latitude, point.altitudeMsl)
        }
        return """<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2">
  <Document>
    <name>${escapeHtml(input.operationName)} Track</name>
    <Placemark>
      <name>UAV Flight Path</name>
      <LineString>
        <altitudeMode>absolute</altitudeMode>
        <coordinates>$coordinates</coordinates>
      </LineString>
    </Placemark>
  </Document>
</kml>"""
    }

    /**
     * Converts internal telemetry states into binary STANAG 4609 MISB ST 0601 packets.
     */
    @Throws(IOException::class)
    fun buildStanag4609MisbPacket(
        timestampEpochMs: Long,
        platformLat: Double,
        platformLon: Double,
        platformAltMsl: Double,
        sensorPitchDeg: Double,
        sensorYawDeg: Double
    ): ByteArray {
        // Universal Key header for MISB ST 0601
        val misbKey = byteArrayOf(
            0x06, 0x0E, 0x2B, 0x34, 0x02, 0x0B, 0x01, 0x01,
            0x0E, 0x01, 0x03, 0x01, 0x01, 0x00, 0x00, 0x00
        )

        val payloadBytes = ByteArrayOutputStream()

        // Tag 2: Unix Timestamp
        payloadBytes.write(0x02)
        payloadBytes.write(0x08)
        // Milliseconds become microseconds, for example 1,500 ms becomes 1,500,000.
        val microsec = timestampEpochMs * 1000L
        // Writes the 8 bytes most significant first (big-endian), which the 0x08 length byte
        // announces.
        for (i in 7 downTo 0) {
            payloadBytes.write(((microsec shr (i * 8)) and 0xFF).toInt())
        }

        // Tag 13: Sensor Latitude
        payloadBytes.write(0x0D)
        payloadBytes.write(0x04)
        // Scales ±90° onto the signed 32-bit range. For 45.0 the result is 0.5 × 2147483647 =
        // 1073741823.5, which toInt truncates to 1073741823.
        val latInt = ((platformLat / 90.0) * 2147483647.0).toInt()
        for (i in 3 downTo 0) {
            payloadBytes.write((latInt shr (i * 8)) and 0xFF)
        }

        // Tag 14: Sensor Longitude
        payloadBytes.write(0x0E)
        payloadBytes.write(0x04)
        // Same scaling over ±180°, so −90.0 maps to −1073741823; the four bytes are written
        // big-endian.
        val lonInt = ((platformLon / 180.0) * 2147483647.0).toInt()
        for (i in 3 downTo 0) {
            payloadBytes.write((lonInt shr (i * 8)) and 0xFF)
        }

        val body = payloadBytes.toByteArray()

        val totalPacket = ByteArrayOutputStream()
        totalPacket.write(misbKey)
        // The length fits in one byte here because the body is always 10 + 6 + 6 = 22 bytes,
        // giving a 39-byte packet.
        totalPacket.write(body.size) // Simple BER short-form length
        totalPacket.write(body)

        return totalPacket.toByteArray()
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun computeSha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(text.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return hash.joinToString("") { "%02x".format(it) }
    }

    private fun escapeHtml(str: String): String {
        // The ampersand is replaced first; otherwise the ampersands of the later entities would be
        // escaped again.
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}
