/*
 * Builds every kind of Cursor-on-Target message from one telemetry snapshot and parses each with
 * the JDK DOM parser, so any escaping fault fails the parse. It also ranks registered threats, and
 * checks that an operator shift handoff is signed with the keystore master key and logged. The
 * snapshot has timestamp 0, so stale times read as offsets from the epoch.
 */
package app.cyrinix.probe.c2

import app.cyrinix.probe.ai.TacticalObjectDetector
import app.cyrinix.probe.ai.TacticalObjectDetector.DetectionClass
import app.cyrinix.probe.c2.C2VideoMatrixEngine.ThreatLevel
import app.cyrinix.probe.c2.RaycastTargetDesignator.TargetAffiliation
import app.cyrinix.probe.security.AndroidKeyStoreManager
import app.cyrinix.probe.telemetry.DroneTelemetrySnapshot
import app.cyrinix.probe.telemetry.GeoOverlayCalculator.GroundTargetEstimate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

class C2EnginesTest {

    /**
     * The callsign holds & and <, which must be escaped in an XML attribute. Yaw 350 and gimbal
     * yaw 20 test how azimuth wraps past 360.
     */
    private val snapshot = DroneTelemetrySnapshot(droneId = "UAV-9", callsign = "R&D <1>", latitude = -22.9068, longitude = -43.1728,
        altitude = 150.0, yaw = 350.0, gimbalYaw = 20.0, timestampEpochMs = 0L)

    private fun event(xml: String): Element =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml))).documentElement

    private fun Element.child(tag: String) = getElementsByTagName(tag).item(0) as Element

    @Test
    fun everyCotMessageKindParsesAsXml() {
        val position = event(CotMessageBuilder.buildDronePositionCot(snapshot, streamUrl = "http://h:8080/api/stream?a=1&b=2"))
        assertEquals("a-f-A-M-F-Q", position.getAttribute("type"))
        // A position message goes stale 30 s after its 0 ms timestamp.
        assertEquals("1970-01-01T00:00:30.000Z", position.getAttribute("stale"))
        // Latitude is written with seven decimals.
        assertEquals("-22.9068000", position.child("point").getAttribute("lat"))
        assertEquals("R&D <1>", position.child("contact").getAttribute("callsign"))
        // The sensor azimuth is the yaw plus the gimbal yaw, wrapped: (350 + 20) mod 360 = 10.
        assertEquals("10.0", position.child("sensor").getAttribute("azimuth"))
        val west = event(CotMessageBuilder.buildDronePositionCot(snapshot.copy(yaw = -170.0, gimbalYaw = -30.0)))
        // Negative angles wrap into 0..360: -170 - 30 = -200 gives an azimuth of 160, and a yaw of
        // -170 gives a course of 190.
        assertEquals("160.0" to "190.0", west.child("sensor").getAttribute("azimuth") to west.child("track").getAttribute("course"))
        // The & in the query string survives as an attribute value, which means it was escaped.
        assertEquals("http://h:8080/api/stream?a=1&b=2", position.child("__video").getAttribute("url"))

        val spi = event(CotMessageBuilder.buildSensorSpiCot(snapshot, GroundTargetEstimate(-22.91, -43.17, 5.0, 210.0, 150.0, true)))
        assertEquals("UAV-9.SPI" to "b-m-p-s-p-loc", spi.getAttribute("uid") to spi.getAttribute("type"))

        val alert = event(CotMessageBuilder.buildEmergencyCot(snapshot, "911 Alert", "Battery < 10% & falling"))
        assertEquals("b-a-o-tbl", alert.getAttribute("type"))
        // The emergency text with < and & comes back as element text.
        assertEquals("Battery < 10% & falling", alert.child("emergency").textContent)

        val target = event(CotMessageBuilder.buildDesignatedTargetCot(snapshot, "T7", "HVT", "Vehicle", TargetAffiliation.HOSTILE,
            -22.95, -43.2, 12.0, "23K PQ 123 456", 300.0, 250.0, 0.4f, 0.6f))
        assertEquals("UAV-9.TARGET.T7" to "a-h-G", target.getAttribute("uid") to target.getAttribute("type"))
        // A hostile target is coloured opaque red, FFFF0000.
        assertEquals("FFFF0000", target.child("color").getAttribute("argb"))

        val box = TacticalObjectDetector.BoundingBox(0.1f, 0.1f, 0.2f, 0.2f)
        val track = TacticalObjectDetector.TacticalTrack(5, DetectionClass.VEHICLE, box, 0.876f, 0f, 10f, 36f, 90f, 0f, 0f, 0L, 2_000L,
            4, 4, 0L, TacticalObjectDetector.TrackState.CONFIRMED, emptyList(), true)
        val detection = event(CotMessageBuilder.buildAiDetectionCot(snapshot, track))
        assertEquals("UAV-9.AI.VEH.5" to "a-h-G-E-V", detection.getAttribute("uid") to detection.getAttribute("type"))
        // The detection goes stale at 17 s, not the 30 s used for a position message.
        assertEquals("1970-01-01T00:00:17.000Z", detection.getAttribute("stale"))
        // A confidence of 0.876 prints as 87%, which is truncated rather than rounded.
        assertTrue(detection.child("remarks").textContent.contains("Conf: 87%"))
    }

    @Test
    fun threatsAreRankedByRisk() {
        val matrix = C2VideoMatrixEngine()
        // All threats share the same position and 0.8 confidence; only the class, the fifth
        // argument and the final flag differ.
        matrix.registerThreat("walker", "person", 0.0, 0.0, 5.0, 0.8, false)
        matrix.registerThreat("car", "vehicle", 0.0, 0.0, 30.0, 0.8, false)
        matrix.registerThreat("uav", "DRONE", 0.0, 0.0, 40.0, 0.8, false)
        matrix.registerThreat("racer", "vehicle", 0.0, 0.0, 100.0, 0.8, false)
        matrix.registerThreat("intruder", "person", 0.0, 0.0, 5.0, 0.8, true)
        matrix.registerThreat("bird", "animal", 0.0, 0.0, 5.0, 0.8, false)

        val ranked = matrix.getPrioritizedThreats()
        // The flagged intruder ranks first as CRITICAL. Among vehicles the higher fifth argument
        // (100 vs 30) ranks higher, a drone at 40 is HIGH, a person at 5 is LOW, and an animal is
        // INFO.
        assertEquals(listOf("intruder", "racer", "uav", "car", "walker", "bird"), ranked.map { it.threatId })
        assertEquals(listOf(ThreatLevel.CRITICAL, ThreatLevel.HIGH, ThreatLevel.HIGH, ThreatLevel.MEDIUM, ThreatLevel.LOW, ThreatLevel.INFO),
            ranked.map { it.threatLevel })
    }

    @Test
    fun handoffIsRecordedAndLoggedForTheIncomingOperator() {
        val manager = OperatorLogAndHandoffManager()
        manager.logAction("op-1", "VIPER", "DESIGNATE", "T7")

        val record = manager.executeShiftHandoff("op-1", "op-2", "Two threats north", 2, 3, timestampEpochMs = 1_000L)

        // The signed message is "HANDOFF-<from>-TO-<to>-<timestamp>". The signature is a hex
        // string, decoded here two characters per byte.
        val signed = "HANDOFF-op-1-TO-op-2-1000".toByteArray()
        val signature = record.handoffSignature.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        assertTrue(AndroidKeyStoreManager.verifySignature(signed, signature, AndroidKeyStoreManager.getOrCreateMasterKeyPair().public))
        // Changing only the recipient makes the same signature fail, so the recipient is part of
        // what is signed.
        assertFalse(AndroidKeyStoreManager.verifySignature("HANDOFF-op-1-TO-op-3-1000".toByteArray(), signature, AndroidKeyStoreManager.getOrCreateMasterKeyPair().public))
        assertEquals(listOf(record), manager.getHandoffs())
        // The handoff appends its own SHIFT_HANDOFF_ACCEPTED action under the incoming operator's
        // id, after the actions already logged.
        assertEquals(listOf("op-1" to "DESIGNATE", "op-2" to "SHIFT_HANDOFF_ACCEPTED"),
            manager.getActionLogs().map { it.operatorId to it.actionType })
    }
}
