/*
 * Checks the RF engine's jammer estimate and intensity heatmap. Bearings accumulate through
 * recordBearing. No estimate exists until at least two have arrived. The heatmap is a square grid
 * of cells around a centre whose intensity falls with distance from it.
 */
package app.cyrinix.probe.rf

import app.cyrinix.probe.rf.RfJammerDfAndHeatmapEngine.RfSensorBearing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RfJammerDfAndHeatmapEngineTest {

    @Test
    fun jammerIsLocatedFromTwoBearingsAndHeatmapFallsOff() {
        val rf = RfJammerDfAndHeatmapEngine()
        rf.recordBearing(RfSensorBearing("s1", 50.0, 30.0, 90.0, -60.0, 100.0, 1L))
        // One bearing alone yields null.
        assertNull(rf.estimateJammerPosition())
        rf.recordBearing(RfSensorBearing("s2", 50.02, 30.02, 0.0, -50.0, 120.0, 2L))
        rf.recordBearing(RfSensorBearing("s3", 51.0, 31.0, 180.0, -40.0, 140.0, 3L))

        val j = rf.estimateJammerPosition()!!
        assertEquals(50.015, j.estimatedLat, 1e-9)
        assertEquals(30.015, j.estimatedLon, 1e-9)
        // 120 MHz is both the mean and the median of the three bearings' 100, 120 and 140 MHz.
        assertEquals(120.0, j.frequencyMhz, 1e-9)
        // The peak is the strongest reading of the three, -40 dBm.
        assertEquals(-40.0, j.peakPowerDbm, 0.0)

        val grid = rf.generateHeatmapGrid(50.0, 30.0)
        // 441 cells make a 21 x 21 grid, stored row by row with 21 cells per row.
        assertEquals(441, grid.size)
        assertEquals(1.0, grid.single { it.lat == 50.0 && it.lon == 30.0 }.intensity, 0.0)
        assertEquals(0.0, grid.first().intensity, 0.0)
        // Index (10+3)*21 + 10+4 is three rows and four columns from the centre cell (10,10), a
        // distance of 5 cells. Intensity 1 - 5/14 follows, and the corner, about 14.1 cells out,
        // has already reached 0.
        assertEquals(1.0 - 5.0 / 14.0, grid[(10 + 3) * 21 + 10 + 4].intensity, 1e-9)
    }

    @Test
    fun heatmapSpansTheRequestedRadius() {
        // The last cell is the far corner of a 1 km radius grid.
        val corner = RfJammerDfAndHeatmapEngine().generateHeatmapGrid(60.0, 30.0, radiusKm = 1.0).last()
        assertEquals(1.0, (corner.lat - 60.0) * 111.32, 1e-9)
        // Degrees are turned into km with 111.32 km per degree, and longitude is also scaled by
        // cos(latitude), which is 0.5 at 60°.
        assertEquals(1.0, (corner.lon - 30.0) * 111.32 * Math.cos(Math.toRadians(60.0)), 1e-9)
    }
}
