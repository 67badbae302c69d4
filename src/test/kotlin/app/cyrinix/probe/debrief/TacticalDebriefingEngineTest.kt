/*
 * Checks that the debriefing engine's JSON export carries the debrief id and slide count, and that
 * it orders slides by their index field rather than by the order they were added. It also checks
 * that quoted narrative text and evidence ids come through intact.
 */
package app.cyrinix.probe.debrief

import app.cyrinix.probe.debrief.TacticalDebriefingEngine.DebriefSlide
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class TacticalDebriefingEngineTest {

    @Test
    fun exportListsSlidesInIndexOrder() {
        val engine = TacticalDebriefingEngine("db-1")
        // The slide with index 2 is added first, so the Launch-then-Strike order checked below can
        // only come from sorting on the index.
        engine.addSlide(DebriefSlide(2, "Strike", "Target \"T7\" engaged", 2_000L, -22.9, -43.1, 15, listOf("evid-1")))
        engine.addSlide(DebriefSlide(1, "Launch", "UAV-9 airborne", 1_000L, -22.8, -43.0, 12))

        val export = JSONObject(engine.exportDebriefingPresentation("Op Alpha"))

        assertEquals("db-1", export.getString("debriefId"))
        assertEquals(2, export.getInt("slidesCount"))
        val slides = export.getJSONArray("slides")
        assertEquals(listOf("Launch", "Strike"), (0 until slides.length()).map { slides.getJSONObject(it).getString("title") })
        // The embedded double quotes must survive escaping on export and parsing back through
        // JSONObject.
        assertEquals("Target \"T7\" engaged", slides.getJSONObject(1).getString("narrative"))
        assertEquals("evid-1", slides.getJSONObject(1).getJSONArray("evidence").getString(0))
    }
}
