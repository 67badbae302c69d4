/*
 * Each scope's wireName equals its constant name, for example SECTOR maps to "SECTOR".
 */
package app.cyrinix.probe.contracts

enum class PermissionScope(val wireName: String) {
    GLOBAL("GLOBAL"),
    SECTOR("SECTOR"),
    LOCAL("LOCAL"),
    NONE("NONE");
}
