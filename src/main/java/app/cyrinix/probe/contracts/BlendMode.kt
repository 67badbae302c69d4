/*
 * Blend modes, each carrying the lowercase name it uses in JSON.
 */
package app.cyrinix.probe.contracts

enum class BlendMode(val wireName: String) {
    NORMAL("normal"),
    ADDITIVE("additive"),
    MULTIPLY("multiply"),
    DIFFERENCE("difference")
}
