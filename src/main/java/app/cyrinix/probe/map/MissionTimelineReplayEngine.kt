package app.cyrinix.probe.map

import app.cyrinix.probe.contracts.TimelinePoint
import java.util.concurrent.ConcurrentSkipListMap

/**
 * MissionTimelineReplayEngine — the mission's time machine: asset states recorded per instant,
 * kept in time order for replay.
 */
class MissionTimelineReplayEngine(val missionId: String) {

    private val frames = ConcurrentSkipListMap<Long, Map<String, TimelinePoint>>()

    /** States recorded at the same instant are merged; a later state of the same asset wins. */
    fun recordFrame(epochMs: Long, states: Map<String, TimelinePoint>) {
        frames.merge(epochMs, states) { earlier, later -> earlier + later }
    }
}
