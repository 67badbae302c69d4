/*
 * Compiles a mission dossier from a track and incidents and checks its HTML, GeoJSON and KML
 * parts, the digest over them and the MISB KLV packet builder. compileDossier is the only entry
 * that yields all three parts and the digest; buildGeoJson and buildStanag4609MisbPacket are also
 * called on their own.
 */
package app.cyrinix.probe.aar

import app.cyrinix.probe.aar.TacticalAarDossierBuilder.IncidentEvent
import app.cyrinix.probe.aar.TacticalAarDossierBuilder.MissionDossierInput
import app.cyrinix.probe.aar.TacticalAarDossierBuilder.TrackPoint
import app.cyrinix.probe.telemetry.KlvMetadataMultiplexer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.MessageDigest

class TacticalAarDossierBuilderTest {

    @Test
    fun dossierCarriesTrackIncidentsAndADigestOfItsParts() {
        // The 90_500 ms span must show as "90s", and the name and incident note hold HTML
        // metacharacters that must come out escaped.
        val input = MissionDossierInput(
            "M-17", "Op <Kite> & Co", "ACTUAL", 1_000_000L, 1_090_500L,
            listOf(TrackPoint(1_000_000L, -23.5, -46.6, 800.0, 12.0, 90.0), TrackPoint(1_010_000L, -23.51, -46.61, 810.25, 12.0, 95.0)),
            listOf(IncidentEvent(1_005_000L, "CONTACT", "<script>x</script>", "23K LP 123 456", "op1")),
            aiDetectionsCount = 4, jammersDetectedCount = 1
        )
        val d = TacticalAarDossierBuilder.compileDossier(input)
        assertEquals(2 to 1, d.totalTrackPoints to d.totalIncidents)
        assertTrue(d.htmlContent.contains("Op &lt;Kite&gt; &amp; Co") && d.htmlContent.contains("&lt;script&gt;x"))
        assertFalse(d.htmlContent.contains("<script>"))
        assertTrue(d.htmlContent.contains("90s"))

        val line = JSONObject(d.geoJsonContent).getJSONArray("features").getJSONObject(0).getJSONObject("geometry")
        assertEquals("LineString", line.getString("type"))
        // GeoJSON positions are longitude, latitude, altitude, so the second point reads back as
        // -46.61, -23.51, 810.25.
        assertEquals("[-46.61,-23.51,810.25]", line.getJSONArray("coordinates").getJSONArray(1).toString())
        // KML coordinates also go longitude first, with seven decimals for the angles and two for
        // altitude, and points are separated by spaces.
        assertTrue(d.kmlContent.contains("<coordinates>-46.6000000,-23.5000000,800.00 -46.6100000,-23.5100000,810.25</coordinates>"))

        // The digest covers HTML, GeoJSON and KML joined by newlines in that order, written as
        // lowercase hex.
        val sha = MessageDigest.getInstance("SHA-256").digest("${d.htmlContent}\n${d.geoJsonContent}\n${d.kmlContent}".toByteArray())
        assertEquals(sha.joinToString("") { "%02x".format(it) }, d.dossierSha256)
    }

    @Test
    fun geoJsonEscapesTheMissionId() {
        // A quote and a backslash in the ID must survive a JSON round trip unchanged.
        val input = MissionDossierInput("M-\"17\"\\", "Op", "ACTUAL", 0L, 0L, emptyList(), emptyList(), 0, 0)
        val props = JSONObject(TacticalAarDossierBuilder.buildGeoJson(input)).getJSONArray("features").getJSONObject(0).getJSONObject("properties")
        assertEquals(input.missionId, props.getString("missionId"))
    }

    @Test
    fun misbPacketDecodesWithTheKlvParser() {
        // The 39-byte packet must decode with KlvMetadataMultiplexer to the same time, and to the
        // same latitude and longitude within 1e-7 degrees.
        val p = TacticalAarDossierBuilder.buildStanag4609MisbPacket(1_700_000_000_123L, -23.55, -46.63, 800.0, -30.0, 90.0)
        assertEquals(39, p.size)
        val s = KlvMetadataMultiplexer.decodeStanag4609Klv(p)!!
        assertEquals(1_700_000_000_123L, s.timestampEpochMs)
        assertEquals(-23.55, s.latitude, 1e-7)
        assertEquals(-46.63, s.longitude, 1e-7)
    }
}
