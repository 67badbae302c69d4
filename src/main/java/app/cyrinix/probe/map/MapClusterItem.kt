package app.cyrinix.probe.map

import app.cyrinix.probe.contracts.AssetRecord

/**
 * Group of assets shown as a single map marker.
 */
data class MapClusterItem(
    val assets: List<AssetRecord>,
    val lat: Double,
    val lon: Double,
    val label: String,
    val count: Int
)
