/*
 * Kinds of map layer, each paired with a lowercase wire name.
 */
package app.cyrinix.probe.contracts

enum class LayerType(val wireName: String) {
    EXTERNAL_OSINT("external_osint"),
    TACTICAL_INTERNAL("tactical_internal"),
    BASEMAP("basemap"),
    DEM("dem"),
    WHITEBOARD("whiteboard"),
    TARGETS("targets")
}
