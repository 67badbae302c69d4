package app.cyrinix.probe.telemetry

/**
 * TrackedObject — a target as the C2 targets feed reports it.
 */
data class TrackedObject(
    val trackId: Int,
    val trustLevel: TrustLevel,
    val confidence: Double,
    val lat: Double,
    val lon: Double,
    val lastAnalysisIso: String
) {
    enum class TrustLevel(val displayName: String) {
        CONFIRMED("CONFIRMED"),
        SUSPECT("SUSPECT"),
        UNVERIFIED("UNVERIFIED")
    }
}
