/*
 * Checks EMCON level selection and visual-inertial dead reckoning from a set origin under GPS
 * jamming and spoofing. Each integrateVioStep adds to the displacement built up since the last
 * initializeVioOrigin. The jamming and spoofing reports decide isGpsDenied, and the confidence
 * score falls with each step down to a floor.
 */
package app.cyrinix.probe.ew

import app.cyrinix.probe.ew.TacticalEwEmconManager.EmconLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TacticalEwEmconManagerTest {

    @Test
    fun emconLevelAndDeadReckoningUnderJamming() {
        val ew = TacticalEwEmconManager()
        assertFalse(ew.setEmconLevel(EmconLevel.EMCON_2_RADIO_SILENCE).allowsInboundRf)
        assertEquals(EmconLevel.EMCON_2_RADIO_SILENCE, ew.currentEmconLevel)

        ew.initializeVioOrigin(60.0, 10.0, 250.0)
        // The expected 0.01 degree moves fit 5.566 and 11.132 scaled by 100 into 556.6 m east and
        // 1113.2 m north. At latitude 60 a degree of longitude is half a degree of latitude, so
        // both come out as 0.01 degrees.
        val s = ew.integrateVioStep(5.566, 11.132, 100.0)
        assertEquals(60.01, s.estimatedLat, 1e-9)
        assertEquals(10.01, s.estimatedLon, 1e-9)
        // Confidence starts below 0.9 after one step and drops by 0.1 on the next step, to 0.79.
        assertEquals(0.89, s.confidenceScore, 1e-9)
        assertFalse(s.isGpsDenied)

        ew.reportRfJamming(true)
        // The north component is undone, so latitude returns to 60 while longitude keeps its
        // earlier east offset.
        val j = ew.integrateVioStep(0.0, -11.132, 100.0)
        assertTrue(j.isGpsDenied)
        assertEquals(60.0, j.estimatedLat, 1e-9)
        assertEquals(0.79, j.confidenceScore, 1e-9)
        // A very long step drives confidence to a floor of exactly 0.3, which is why the tolerance
        // is zero.
        assertEquals(0.3, ew.integrateVioStep(0.0, 0.0, 10_000.0).confidenceScore, 0.0)

        ew.reportRfJamming(false)
        ew.reportGpsSpoofing(true)
        // Re-initialising the origin clears the accumulated displacement. Spoofing on its own,
        // with jamming off, still marks the step as GPS denied.
        ew.initializeVioOrigin(45.0, 7.0, 100.0)
        val r = ew.integrateVioStep(0.0, 0.0, 1.0)
        assertEquals(listOf(45.0, 7.0, 0.0), listOf(r.estimatedLat, r.estimatedLon, r.accumulatedDisplacementEastM))
        assertTrue(r.isGpsDenied)
    }
}
