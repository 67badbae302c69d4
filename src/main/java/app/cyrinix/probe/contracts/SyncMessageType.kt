/*
 * Lists the kinds of synchronized message, each paired with the lowercase string used on the wire.
 */
package app.cyrinix.probe.contracts

/**
 * The type of message being synchronized.
 */
enum class SyncMessageType(val wireName: String) {
    ASSET_UPDATE("asset_update"),
    HEARTBEAT_STALE("heartbeat_stale"),
    LAYER_SYNC("layer_sync"),
    WHITEBOARD_OP("whiteboard_op"),
    GEOFENCE_EVENT("geofence_event"),
    TIMELINE_TICK("timeline_tick")
}
