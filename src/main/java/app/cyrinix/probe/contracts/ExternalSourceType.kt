/*
 * Kinds of external source, each paired with its JSON string.
 */
package app.cyrinix.probe.contracts

enum class ExternalSourceType(val wireName: String) {
    LINK("link"),
    FILE("file"),
    API("api"),
    FEED("feed")
}
