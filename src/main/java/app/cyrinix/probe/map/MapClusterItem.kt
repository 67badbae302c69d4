package app.cyrinix.probe.map

import app.cyrinix.probe.contracts.AssetRecord

/**
 * Group of assets shown as a single map marker.
 */
data class MapClusterItem(
    val assets: List<AssetRecord>,
    val centerLat: Double,
    val centerLon: Double,
    val label: String,
    val totalCount: Int
)
