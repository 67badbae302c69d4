package app.cyrinix.probe.ai

// True for geofences whose id equals the given id.
internal class GeofenceIdEquals(
    private val id: String
) : (TacticalObjectDetector.GeofencePolygon) -> Boolean {
    /**
     * Exact, case-sensitive match on the id string.
     */
    override fun invoke(it: TacticalObjectDetector.GeofencePolygon): Boolean = it.id == id
}
