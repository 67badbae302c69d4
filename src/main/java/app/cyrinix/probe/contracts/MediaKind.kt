/*
 * Media categories, each paired with a lowercase wire name.
 */
package app.cyrinix.probe.contracts

enum class MediaKind(val wireName: String) {
    LIVE("live"),
    RECORDING("recording"),
    PHOTO("photo"),
    VIDEO("video"),
    NONE("none")
}
