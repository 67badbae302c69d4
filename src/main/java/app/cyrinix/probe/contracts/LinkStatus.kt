/*
 * Link health states; wireName is what LinkQuality writes to JSON.
 */
package app.cyrinix.probe.contracts

enum class LinkStatus(val wireName: String) {
    NOMINAL("nominal"),
    DEGRADED("degraded"),
    OFFLINE("offline")
}
