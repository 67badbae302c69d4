/*
 * Collects debrief slides from any thread and renders them, ordered by slide index, as an indented
 * JSON presentation string. Slides are only appended, and each export or read works on a sorted
 * copy of the list.
 */
package app.cyrinix.probe.debrief

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tactical Debriefing Engine.
 * Collects debrief slides and exports them, ordered by index, as a JSON presentation.
 */
class TacticalDebriefingEngine(
    val debriefId: String = "debrief-${System.currentTimeMillis()}"
) {
    data class DebriefSlide(
        val slideIndex: Int,
        val title: String,
        val narrativeNote: String,
        val timestampEpochMs: Long,
        val focalLat: Double,
        val focalLon: Double,
        val focalZoom: Int,
        val attachedEvidenceIds: List<String> = emptyList()
    )

    /**
     * A copy-on-write list lets addSlide run while another thread iterates or sorts, since readers
     * see a snapshot.
     */
    private val slides = CopyOnWriteArrayList<DebriefSlide>()

    fun addSlide(slide: DebriefSlide) {
        slides.add(slide)
    }

    /**
     * Returns a new sorted list. The sort is stable, so slides sharing an index stay in insertion
     * order, and duplicates are kept.
     */
    fun getSlides(): List<DebriefSlide> = slides.sortedBy { it.slideIndex }

    /**
     * Compiles the mission slide presentation summary payload.
     */
    fun exportDebriefingPresentation(missionTitle: String): String {
        val root = JSONObject()
        root.put("debriefId", debriefId)
        root.put("missionTitle", missionTitle)
        root.put("slidesCount", slides.size)

        val arr = JSONArray()
        getSlides().forEach { s ->
            val so = JSONObject()
            so.put("index", s.slideIndex)
            so.put("title", s.title)
            so.put("narrative", s.narrativeNote)
            so.put("t", s.timestampEpochMs)
            so.put("lat", s.focalLat)
            so.put("lon", s.focalLon)
            so.put("zoom", s.focalZoom)
            // The evidence ID list becomes a JSON array of strings, which is empty when no IDs are
            // attached.
            so.put("evidence", JSONArray(s.attachedEvidenceIds))
            arr.put(so)
        }
        root.put("slides", arr)
        // Indents nested JSON by two spaces per level.
        return root.toString(2)
    }
}
