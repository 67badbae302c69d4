package app.cyrinix.probe.ai

// True for geofences that share the id of the given geofence.
internal class GeofenceSameIdAs(
    private val geofence: TacticalObjectDetector.GeofencePolygon
) : (TacticalObjectDetector.GeofencePolygon) -> Boolean {
    /**
     * Compares ids only; all other geofence fields are ignored.
     */
    override fun invoke(it: TacticalObjectDetector.GeofencePolygon): Boolean = it.id == geofence.id
}
