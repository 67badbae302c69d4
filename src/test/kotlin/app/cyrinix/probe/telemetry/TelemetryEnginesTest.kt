/*
 * Checks the telemetry pipeline end to end: the snapshot's JSON and 48-byte binary forms, KLV
 * encoding with its CRC and BER lengths, fan-out to listeners, ground-target, footprint and screen
 * projection geometry, the HUD symbology with calibration, and the GeoJSON export. Values that go
 * through lossy encodings are compared within tolerances, while exact forms are compared with
 * equals.
 */
package app.cyrinix.probe.telemetry

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TelemetryEnginesTest {

    /**
     * Fractional and negative values make rounding or sign loss in any encoding visible.
     */
    private val snap = DroneTelemetrySnapshot(
        droneId = "UAV-7", callsign = "HAWK-7", latitude = -23.5505, longitude = -46.6333,
        altitude = 120.0, relativeAltitude = 120.0, horizontalSpeed = 12.5, verticalSpeed = -1.25,
        roll = 3.0, pitch = -2.0, yaw = 350.0, batteryPercent = 81, batteryVoltage = 23.1,
        gimbalPitch = -30.0, gimbalRoll = 1.0, gimbalYaw = 10.0, satellites = 12, gpsFixType = 3,
        fovHorizontal = 60.0, fovVertical = 36.9, timestampEpochMs = 1_700_000_000_123L
    )

    /**
     * Listeners are registered on the shared multiplexer object and must be cleared after each
     * test.
     */
    @After
    fun clear() = KlvMetadataMultiplexer.clearAllListeners()

    @Test
    fun snapshotSurvivesJsonAndBinaryAndReportsFix() {
        val json = DroneTelemetrySnapshot.fromJson(snap.toJson())!!
        assertEquals(snap, json)

        // The ids are passed in separately to the binary decoder.
        val bin = DroneTelemetrySnapshot.fromCompactBinary(snap.toCompactBinary(), "UAV-7", "HAWK-7")!!
        assertEquals(48, snap.toCompactBinary().size)
        // The binary form returns verticalSpeed, gimbalRoll and gimbalYaw as 0, and rebuilds
        // fovVertical as fovHorizontal × 0.615 (60 × 0.615 = 36.9 here).
        assertEquals(snap.copy(verticalSpeed = 0.0, gimbalRoll = 0.0, gimbalYaw = 0.0, fovVertical = 60.0 * 0.615), bin)
        // One byte short of the 48-byte size is rejected with null.
        assertNull(DroneTelemetrySnapshot.fromCompactBinary(ByteArray(47)))

        assertTrue(snap.isValidFix)
        // A 0,0 position, a fix type of 1, and a latitude beyond ±90 each make the fix invalid.
        assertFalse(snap.copy(latitude = 0.0, longitude = 0.0).isValidFix)
        assertFalse(snap.copy(gpsFixType = 1).isValidFix)
        assertFalse(snap.copy(latitude = 91.0).isValidFix)
    }

    @Test
    fun jsonRoundTripKeepsQuotesAndBackslashes() {
        val s = snap.copy(droneId = "UAV \"7\"", callsign = "A\\B\\")
        assertEquals(s, DroneTelemetrySnapshot.fromJson(s.toJson()))
    }

    @Test
    fun binaryClampsFieldsOutsideTheirWidths() {
        val b = DroneTelemetrySnapshot.fromCompactBinary(
            snap.copy(yaw = -5.0, horizontalSpeed = 400.0, satellites = 16, batteryPercent = 130).toCompactBinary()
        )!!
        // Out-of-range values are clamped, not wrapped. Yaw −5 becomes 0 and speed 400 becomes
        // 327.67 (32 767 hundredths); satellites are capped at 15 and battery at 100.
        assertEquals(0.0, b.yaw, 0.0)
        assertEquals(327.67, b.horizontalSpeed, 1e-9)
        assertEquals(15, b.satellites)
        assertEquals(100, b.batteryPercent)
    }

    @Test
    fun klvEncodesDecodesAndPublishesToEveryListener() {
        val plain = snap.copy(gimbalPitch = -45.0, gimbalRoll = 0.0, gimbalYaw = 0.0)
        val packet = KlvMetadataMultiplexer.encodeStanag4609Klv(plain)
        // The CRC-16-CCITT is computed over every byte but the last two and stored big-endian in
        // those two bytes.
        val crc = KlvMetadataMultiplexer.computeCrc16Ccitt(packet.copyOf(packet.size - 2))
        assertEquals(crc, ((packet[packet.size - 2].toInt() and 0xFF) shl 8) or (packet[packet.size - 1].toInt() and 0xFF))

        val d = KlvMetadataMultiplexer.decodeStanag4609Klv(packet)!!
        assertEquals("HAWK-7", d.callsign)
        assertEquals(plain.timestampEpochMs, d.timestampEpochMs)
        // Each tolerance matches the quantization of that KLV field. Position comes back within
        // 1e-7°, while altitude only comes back within 0.2 m.
        assertEquals(plain.latitude, d.latitude, 1e-7)
        assertEquals(plain.longitude, d.longitude, 1e-7)
        assertEquals(plain.altitude, d.altitude, 0.2)
        assertEquals(plain.yaw, d.yaw, 0.01)
        assertEquals(plain.pitch, d.pitch, 0.001)
        assertEquals(plain.fovVertical, d.fovVertical, 0.01)

        // Geometry from the decoded snapshot must agree with the original to within about 1e-5°.
        val a = GeoOverlayCalculator.calculateGroundTarget(plain)
        val b = GeoOverlayCalculator.calculateGroundTarget(d)
        assertTrue(b.isValid)
        assertEquals(a.targetLat, b.targetLat, 1e-5)
        assertEquals(a.targetLon, b.targetLon, 1e-5)

        val texts = mutableListOf<String>()
        val klv = mutableListOf<ByteArray>()
        // A listener that throws must not stop delivery to the listeners after it.
        KlvMetadataMultiplexer.registerDataChannelListener { throw IllegalStateException() }
        KlvMetadataMultiplexer.registerDataChannelListener { texts += it }
        KlvMetadataMultiplexer.registerWebSocketListener { texts += it }
        KlvMetadataMultiplexer.registerBinaryKlvListener { klv += it }
        KlvMetadataMultiplexer.publishSnapshot(plain)
        // The data-channel and WebSocket listeners each receive the same JSON once, and the binary
        // listener receives exactly the encoded packet.
        assertEquals(listOf(plain.toJson(), plain.toJson()), texts)
        assertArrayEquals(packet, klv.single())
    }

    @Test
    fun klvDecodeRejectsForeignOrTruncatedPackets() {
        val packet = KlvMetadataMultiplexer.encodeStanag4609Klv(snap)
        // The decoder returns null for a 19-byte prefix, a packet with byte 3 zeroed, or a packet
        // missing its last 10 bytes.
        assertNull(KlvMetadataMultiplexer.decodeStanag4609Klv(packet.copyOf(19)))
        assertNull(KlvMetadataMultiplexer.decodeStanag4609Klv(packet.copyOf().also { it[3] = 0 }))
        assertNull(KlvMetadataMultiplexer.decodeStanag4609Klv(packet.copyOf(packet.size - 10)))
        // 300 is 0x012C. The long form writes 0x82 to announce two length bytes, so decoding
        // returns (300, 3 bytes consumed).
        assertArrayEquals(byteArrayOf(0x82.toByte(), 0x01, 0x2C), KlvMetadataMultiplexer.encodeBerLength(300))
        assertEquals(300 to 3, KlvMetadataMultiplexer.decodeBerLength(byteArrayOf(0x82.toByte(), 0x01, 0x2C), 0))
        // A 0x85 prefix announces five length bytes while only one follows, and decoding reports
        // −1.
        assertEquals(-1, KlvMetadataMultiplexer.decodeBerLength(byteArrayOf(0x85.toByte(), 1), 0).first)
    }

    @Test
    fun groundTargetFootprintAndScreenProjectionAgree() {
        val s = DroneTelemetrySnapshot(latitude = 45.0, longitude = 7.0, altitude = 100.0, gimbalPitch = -30.0, fovVertical = 40.0)
        val t = GeoOverlayCalculator.calculateGroundTarget(s)
        assertTrue(t.isValid)
        // At 100 m with the camera 30° below the horizon, ground distance is 100 / tan 30° =
        // 173.205 m and slant range is 100 / sin 30° = 200 m.
        assertEquals(173.205, t.groundDistanceMeters, 1e-3)
        assertEquals(200.0, t.slantRangeMeters, 1e-6)
        // Longitude is unchanged, so the target lies on the drone's own meridian.
        assertEquals(7.0, t.targetLon, 1e-12)

        // Projecting the computed target back must land at the screen centre, (0.5, 0.5).
        val p = GeoOverlayCalculator.projectTargetToScreen(s, t.targetLat, t.targetLon, 0.0)
        assertEquals(0.5f, p.screenX, 1e-4f)
        assertEquals(0.5f, p.screenY, 1e-4f)
        assertTrue(p.isVisibleOnScreen)
        // A point 0.01° south on the same meridian falls outside the view.
        assertFalse(GeoOverlayCalculator.projectTargetToScreen(s, 44.99, 7.0).isVisibleOnScreen)

        val f = GeoOverlayCalculator.calculateFootprint(s)
        assertTrue(f.isValid)
        // The top corners lie north of the centre and the left corners west of the right ones, so
        // the footprint faces north.
        assertTrue(f.topLeft.latitude > f.center.latitude && f.center.latitude > f.bottomLeft.latitude)
        assertTrue(f.topLeft.longitude < f.topRight.longitude && f.bottomLeft.longitude < f.bottomRight.longitude)

        // Looking above the horizon gives an invalid target with ground distance Double.MAX_VALUE.
        val up = GeoOverlayCalculator.calculateGroundTarget(s.copy(gimbalPitch = 10.0))
        assertFalse(up.isValid)
        assertEquals(Double.MAX_VALUE, up.groundDistanceMeters, 0.0)
        // Just below the horizon, the ground distance is capped at the horizon distance for 100 m.
        assertEquals(GeoOverlayCalculator.calculateHorizonDistance(100.0),
            GeoOverlayCalculator.calculateGroundTarget(s.copy(gimbalPitch = -0.5)).groundDistanceMeters, 1e-9)
    }

    @Test
    fun footprintWithCornersAboveTheHorizonIsInvalid() {
        // Pitch −10 with a 40° vertical FOV puts the top edge at +10°, above the horizon, so the
        // footprint is invalid.
        val s = DroneTelemetrySnapshot(latitude = 45.0, longitude = 7.0, altitude = 100.0, gimbalPitch = -10.0, fovVertical = 40.0)
        assertFalse(GeoOverlayCalculator.calculateFootprint(s).isValid)
    }

    @Test
    fun gisFootprintWidthUsesSlantRangeNearNadir() {
        val fp = GisQgisIntegrationExporter.calculateCameraFootprint(0.0, 0.0, 100.0, -89.0, 0.0)
        // Near nadir the width is 2 × slant range × tan 42°, with slant range 100 / sin 89°. At
        // latitude 0, one degree of longitude is taken as 111 320 m.
        assertEquals(2 * 100.0 / Math.sin(Math.toRadians(89.0)) * Math.tan(Math.toRadians(42.0)), (fp.topRightLon - fp.topLeftLon) * 111_320.0, 0.01)
    }

    @Test
    fun hudSymbologyAppliesCalibrationOnlyWhenEnabled() {
        val hud = TacticalHudOverlayEngine()
        hud.setCalibrationOffsets(5.0, 0.0, -20.0, 0f, 0f)
        val r = hud.computeHudSymbology(40.0, 30.0, 10.0, 152.34, 50.0, 12.345678, 45.678912)
        // Calibration adds 5 to the first argument, giving 45. That yields 540 − 45/90 × 540 = 270
        // instead of the raw 300.
        assertEquals(270f, r.horizonY, 1e-3f)
        assertEquals(0.4f, r.velocityVectorY, 1e-6f)
        // With the −20 heading offset, heading 10 becomes −10, which wraps to 350.
        assertEquals("HDG: 350°", r.headingTapeText)
        // Altitude is shown with one decimal.
        assertEquals("ALT: 152.3 M", r.altitudeTapeText)
        assertEquals("13K 34567 67891", r.mgrsCoordinateText)
        assertTrue(r.isCalibrated)

        hud.isCalibrationEnabled = false
        val raw = hud.computeHudSymbology(40.0, 30.0, 10.0, 0.0, 0.0, 0.0, 0.0)
        assertEquals("HDG: 010°", raw.headingTapeText)
        // Screen height is 1080, and 90° maps to half of it: 540 − 40/90 × 540 = 300.
        assertEquals(1080f / 2f - 40f / 90f * 540f, raw.horizonY, 1e-3f)
        assertFalse(raw.isCalibrated)
    }

    @Test
    fun gisExportIsGeoJsonWithDroneAndClosedFootprint() {
        val fp = GisQgisIntegrationExporter.calculateCameraFootprint(60.0, 10.0, 100.0, -45.0, 90.0, 90.0)
        assertEquals(60.0, fp.centerTargetLat, 1e-9)
        // At 60° latitude, one degree of longitude is 111 320 × cos 60° = 55 660 m. With pitch −45
        // at 100 m, the centre lies 100 m east because the heading is 90.
        assertEquals(10.0 + 100.0 / 55_660.0, fp.centerTargetLon, 1e-6)
        // The top-right corner lies 50 m east of the centre and 100√2 m south of it.
        assertEquals(fp.centerTargetLon + 50.0 / 55_660.0, fp.topRightLon, 1e-6)
        assertEquals(fp.centerTargetLat - 100.0 * Math.sqrt(2.0) / 111_320.0, fp.topRightLat, 1e-6)

        // The id and callsign include a quote, a backslash and a newline, so the export must
        // escape them to stay parseable.
        val doc = JSONObject(GisQgisIntegrationExporter.exportToGeoJson("id\"1", "CS\\\n", 60.0, 10.0, 100.0, fp))
        assertEquals("FeatureCollection", doc.getString("type"))
        val pos = doc.getJSONArray("features").getJSONObject(0)
        assertEquals("id\"1", pos.getJSONObject("properties").getString("id"))
        assertEquals("CS\\\n", pos.getJSONObject("properties").getString("callsign"))
        val c = pos.getJSONObject("geometry").getJSONArray("coordinates")
        // The GeoJSON point is written in longitude, latitude, altitude order.
        assertEquals(listOf(10.0, 60.0, 100.0), (0 until 3).map { c.getDouble(it) })
        val ring = doc.getJSONArray("features").getJSONObject(1).getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0)
        assertEquals(5, ring.length())
        // The polygon ring has five points, and the last repeats the first to close it.
        assertEquals(ring.getJSONArray(0).toString(), ring.getJSONArray(4).toString())
        assertEquals(fp.bottomRightLon, ring.getJSONArray(2).getDouble(0), 1e-7)
    }
}
