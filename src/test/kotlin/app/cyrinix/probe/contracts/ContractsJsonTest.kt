/*
 * Round-trips the contract records through JSON text and one envelope through Java serialization,
 * and checks that every enum value survives. It also checks that absent or unknown JSON fields
 * fall back to the least-trusted values.
 */
package app.cyrinix.probe.contracts

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ContractsJsonTest {

    private val asset = AssetRecord(
        assetId = "cam-3",
        assetClass = AssetClass.CAMERA,
        callsign = "EYE-3",
        position = PositionWgs84(-23.55, -46.63, 760.5, 12.0),
        attitude = AttitudeDeg(90.0, -10.0, 1.5),
        velocity = VelocityKmh(0.0, 270.0),
        link = LinkQuality(LinkStatus.DEGRADED, 120L, -81),
        media = MediaReference(MediaKind.RECORDING, "/rec/cam-3.mp4", 1_700_000_000_000L),
        timeline = listOf(TimelinePoint(1L, -23.5, -46.6, 760.0)),
        footprint = listOf(-23.5 to -46.6, -23.6 to -46.7),
        source = ProvenanceSource("node-2", "rtsp", true, ConfidenceLevel.PARTIALLY_VERIFIED)
    )

    /**
     * Goes through the string form so the parse sees only what toJson actually wrote.
     */
    private fun <T> viaText(json: JSONObject, parse: (JSONObject) -> T): T = parse(JSONObject(json.toString()))

    @Test
    fun recordsSurviveAJsonRoundTrip() {
        assertEquals(asset, viaText(asset.toJson(), AssetRecord::fromJson))

        val layer = LayerConfig("l1", "Grid", LayerType.DEM, "https://tile.openstreetmap.org", 4, 0.7, BlendMode.MULTIPLY,
            visible = false, isSectorLocal = true, sectorId = "S2", filters = LayerFilterConfig(0.6, listOf("drone"), 15))
        // The second layer has a null source URL and sector, so null fields must round-trip as
        // well.
        val pack = LayerPack("p1", "m1", 3, 99L, "cmdr", listOf(layer, layer.copy(layerId = "l2", sourceUrl = null, sectorId = null)), "ab", true)
        assertEquals(pack, viaText(pack.toJson(), LayerPack::fromJson))

        val source = ExternalSource("s1", "USGS", ExternalSourceType.FEED, "https://earthquake.usgs.gov", 5000L,
            ConfidenceLevel.VERIFIED, ExternalSourceState.EMCON_MUTED, true, false, 7L, "muted")
        assertEquals(source, viaText(source.toJson(), ExternalSource::fromJson))

        val node = NodeMetrics("n1", "host", 5L, 12.5, 800.0, 64, 41.0, 3, 2500.0, 9L, false,
            listOf(LinkQosMetrics("k1", "n2", 40L, 3.5, 0.2, 1.1)))
        assertEquals(node, viaText(node.toJson(), NodeMetrics::fromJson))

        val stamp = TrustedTimeStamp(42L, TimeSourceHierarchy.NTS, -7L, 0.9, true)
        val envelope = SyncEnvelope(SyncMessageType.GEOFENCE_EVENT, "msg-1", "m1", "n1", stamp, JSONObject().put("zone", "Z1"))
        val back = viaText(envelope.toJson(), SyncEnvelope::fromJson)
        // org.json's JSONObject does not override equals, so the parsed payload is put into the
        // expected copy and its content is checked by key.
        assertEquals(envelope.copy(payload = back.payload), back)
        assertEquals("Z1", back.payload.getString("zone"))
    }

    @Test
    fun anEnvelopeSurvivesJavaSerialization() {
        val envelope = SyncEnvelope(SyncMessageType.GEOFENCE_EVENT, "msg-1", "m1", "n1", TrustedTimeStamp(42L), JSONObject().put("zone", "Z1"))
        // Writes the envelope with ObjectOutputStream and reads it back. The payload's "zone" key
        // must still be readable afterwards.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(envelope) } }.toByteArray()
        val back = ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() } as SyncEnvelope
        assertEquals(envelope.copy(payload = back.payload), back)
        assertEquals("Z1", back.payload.getString("zone"))
    }

    @Test
    fun everyEnumValueReadsBackAsItself() {
        // Each enum is checked through the record that carries it, so both its writer and its
        // reader are covered.
        LinkStatus.values().forEach { assertEquals(it, LinkQuality.fromJson(LinkQuality(it, 0, 0).toJson()).status) }
        MediaKind.values().forEach { assertEquals(it, MediaReference.fromJson(MediaReference(it, "", 0).toJson()).kind) }
        // AssetClass and SyncMessageType are read by their wireName, not by the constant name.
        AssetClass.values().forEach { assertEquals(it, AssetClass.fromWire(it.wireName)) }
        ConfidenceLevel.values().forEach { assertEquals(it, ProvenanceSource.fromJson(ProvenanceSource("n", "p", false, it).toJson()).confidence) }
        TimeSourceHierarchy.values().forEach { assertEquals(it, TrustedTimeStamp.fromJson(TrustedTimeStamp(1L, it).toJson()).source) }
        SyncMessageType.values().forEach { type ->
            assertEquals(type, SyncEnvelope.fromJson(JSONObject().put("type", type.wireName)).type)
        }
        val layer = LayerConfig("l", "n", LayerType.BASEMAP, zIndex = 0, opacity = 1.0)
        LayerType.values().forEach { assertEquals(it, LayerConfig.fromJson(layer.copy(type = it).toJson()).type) }
        BlendMode.values().forEach { assertEquals(it, LayerConfig.fromJson(layer.copy(blendMode = it).toJson()).blendMode) }
        val source = ExternalSource("s", "n", ExternalSourceType.LINK, "u")
        ExternalSourceType.values().forEach { assertEquals(it, ExternalSource.fromJson(source.copy(type = it).toJson()).type) }
        ExternalSourceState.values().forEach { assertEquals(it, ExternalSource.fromJson(source.copy(state = it).toJson()).state) }
    }

    @Test
    fun missingOrUnknownFieldsFallBackToTheLeastTrustedValues() {
        // The unknown class "tank" falls back to MARKER, and the missing link to OFFLINE. A source
        // claiming VERIFIED still parses as UNVERIFIED.
        val parsed = AssetRecord.fromJson(JSONObject().put("class", "tank").put("source", JSONObject().put("confidence", "VERIFIED")))

        assertEquals(AssetClass.MARKER, parsed.assetClass)
        assertEquals(LinkStatus.OFFLINE, parsed.link.status)
        assertEquals(ConfidenceLevel.UNVERIFIED, parsed.source.confidence)
        // An empty source object comes back blocked by EMCON.
        assertEquals(true, ExternalSource.fromJson(JSONObject()).isEmconBlocked)
    }
}
