/*
 * Verification levels, each carrying its snake_case name used in JSON.
 */
package app.cyrinix.probe.contracts

enum class ConfidenceLevel(val wireName: String) {
    UNVERIFIED("unverified"),
    PARTIALLY_VERIFIED("partially_verified"),
    VERIFIED("verified")
}
