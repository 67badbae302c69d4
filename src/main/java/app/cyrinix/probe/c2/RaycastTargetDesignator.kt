package app.cyrinix.probe.c2

/**
 * RaycastTargetDesignator — affiliations a designated target is reported with in CoT.
 */
object RaycastTargetDesignator {

    /** cotType is the MIL-STD-2525 CoT type of a ground target; colorHex is its ARGB map colour. */
    enum class TargetAffiliation(val cotType: String, val colorHex: String) {
        HOSTILE("a-h-G", "FFFF0000"),
        FRIENDLY("a-f-G", "FF00B0FF"),
        NEUTRAL("a-n-G", "FF00FF00"),
        UNKNOWN("a-u-G", "FFFFFF00")
    }
}
