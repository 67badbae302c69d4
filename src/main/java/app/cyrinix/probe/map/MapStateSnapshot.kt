/*
 * Bundles one mission's map state at a timestamp: asset and feed counts, asset records and layers.
 */
package app.cyrinix.probe.map

import app.cyrinix.probe.contracts.AssetRecord
import app.cyrinix.probe.contracts.LayerConfig

/**
 * Being a data class, two snapshots with equal fields compare equal.
 */
data class MapStateSnapshot(
    val missionId: String,
    val timestampEpochMs: Long,
    val totalAssets: Int,
    val activeFeeds: Int,
    val assets: List<AssetRecord>,
    val layers: List<LayerConfig>
)
