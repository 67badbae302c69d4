/*
 * Load states of an external source, each paired with its JSON string.
 */
package app.cyrinix.probe.contracts

enum class ExternalSourceState(val wireName: String) {
    LOADING("loading"),
    OK("ok"),
    FAILED("failed"),
    EMCON_MUTED("emcon_muted")
}
