/*
 * Names three time sources with their wire strings and numeric priorities, running from GPS at 1
 * to LOCAL_UNVERIFIED at 3.
 */
package app.cyrinix.probe.contracts

enum class TimeSourceHierarchy(val wireName: String, val priority: Int) {
    GPS("gps", 1),
    NTS("nts", 2),
    LOCAL_UNVERIFIED("local_unverified", 3);

    companion object {
        fun fromWire(wireName: String): TimeSourceHierarchy {
            // Matching ignores case, so "GPS" gives GPS, and any unknown string falls back to
            // LOCAL_UNVERIFIED rather than throwing.
            return values().find { it.wireName.equals(wireName, ignoreCase = true) } ?: LOCAL_UNVERIFIED
        }
    }
}
