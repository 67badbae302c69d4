package app.cyrinix.probe.map

import app.cyrinix.probe.contracts.AssetClass
import app.cyrinix.probe.contracts.AssetRecord
import app.cyrinix.probe.contracts.LayerConfig
import app.cyrinix.probe.contracts.LayerType
import app.cyrinix.probe.contracts.LinkStatus
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class MissionMapEngine(
    val missionId: String = "mission-default",
    private val staleTimeoutMs: Long = 3000, // 3 seconds threshold for stale links
    private val offlineTimeoutMs: Long = 10000 // 10 seconds threshold for complete loss of signal
) {
    // Holds the active asset states in-memory
    private val assetsMap = ConcurrentHashMap<String, AssetRecord>()

    // Tracks last received heartbeat/update time for each asset
    private val lastHeartbeatMap = ConcurrentHashMap<String, Long>()

    // Tracks active layer configurations
    private val layers = ConcurrentHashMap<String, LayerConfig>()

    // Listener callbacks for state changes
    private val stateListeners = CopyOnWriteArrayList<(MapStateSnapshot) -> Unit>()

    /**
     * Init blocks run in declaration order, so the layers map above must already exist here.
     */
    init {
        // Pre-populate standard map layers
        registerDefaultLayers()
    }

    private fun registerDefaultLayers() {
        val defaultLayers = listOf(
            LayerConfig("layer-feeds", "Feeds Ao Vivo", LayerType.TACTICAL_INTERNAL, zIndex = 10, opacity = 1.0),
            LayerConfig("layer-cameras", "Câmeras Fixas/PTZ", LayerType.TACTICAL_INTERNAL, zIndex = 9, opacity = 1.0),
            LayerConfig("layer-drones", "Drones em Voo", LayerType.TACTICAL_INTERNAL, zIndex = 8, opacity = 1.0),
            LayerConfig("layer-bodycams", "Bodycams / POV", LayerType.TACTICAL_INTERNAL, zIndex = 7, opacity = 1.0),
            LayerConfig("layer-recordings", "Registros / Gravações", LayerType.TACTICAL_INTERNAL, zIndex = 6, opacity = 0.9),
            LayerConfig("layer-photos", "Fotos Georreferenciadas", LayerType.TACTICAL_INTERNAL, zIndex = 5, opacity = 0.9),
            LayerConfig("layer-videos", "Vídeos Gravados", LayerType.TACTICAL_INTERNAL, zIndex = 4, opacity = 0.9),
            LayerConfig("layer-markers", "Marcadores Táticos", LayerType.TACTICAL_INTERNAL, zIndex = 3, opacity = 1.0),
            LayerConfig("layer-targets", "Alvos IA", LayerType.TARGETS, zIndex = 2, opacity = 1.0)
        )
        // Layers are keyed by layerId, so a repeated id replaces the earlier entry.
        defaultLayers.forEach { layers[it.layerId] = it }
    }

    /**
     * Updates or adds an asset in the state.
     */
    fun updateAsset(asset: AssetRecord, nowEpochMs: Long = System.currentTimeMillis()) {
        // The incoming record, including its link status, is stored as given until the next
        // checkHeartbeats.
        assetsMap[asset.assetId] = asset
        lastHeartbeatMap[asset.assetId] = nowEpochMs
        notifySnapshot(nowEpochMs)
    }

    /**
     * Removes an asset from tracking.
     */
    fun removeAsset(assetId: String) {
        assetsMap.remove(assetId)
        lastHeartbeatMap.remove(assetId)
        // A notification goes out even when the id was not tracked.
        notifySnapshot(System.currentTimeMillis())
    }

    /**
     * Gets an active asset state.
     */
    fun getAsset(assetId: String): AssetRecord? {
        return assetsMap[assetId]
    }

    /**
     * Gets all tracked assets.
     */
    fun getAllAssets(): List<AssetRecord> {
        return assetsMap.values.toList()
    }

    /**
     * Scans all assets for connection degradation.
     * Returns list of assets whose link status changed.
     */
    fun checkHeartbeats(nowEpochMs: Long = System.currentTimeMillis()): List<AssetRecord> {
        val updatedList = mutableListOf<AssetRecord>()
        
        assetsMap.forEach { (assetId, asset) ->
            val lastSeen = lastHeartbeatMap[assetId] ?: 0L
            val elapsed = nowEpochMs - lastSeen
            
            val currentStatus = asset.link.status
            // Offline is tested first. DEGRADED is reachable only when staleTimeoutMs is below
            // offlineTimeoutMs. Both tests are strict, so elapsed of exactly 3000 stays NOMINAL.
            val newStatus = when {
                elapsed > offlineTimeoutMs -> LinkStatus.OFFLINE
                elapsed > staleTimeoutMs -> LinkStatus.DEGRADED
                else -> LinkStatus.NOMINAL
            }

            if (newStatus != currentStatus) {
                val updatedAsset = asset.copy(
                    link = asset.link.copy(status = newStatus)
                )
                // Writing back during forEach is allowed by ConcurrentHashMap's weakly consistent
                // iteration. The heartbeat time is left unchanged, so a status change never counts
                // as contact.
                assetsMap[assetId] = updatedAsset
                updatedList.add(updatedAsset)
            }
        }

        if (updatedList.isNotEmpty()) {
            notifySnapshot(nowEpochMs)
        }
        return updatedList
    }

    /**
     * Implements dynamic spatial clustering for high-density assets.
     */
    fun computeClustering(zoomLevel: Int, clusterRadiusMeters: Double = 100.0): List<MapClusterItem> {
        val all = assetsMap.values.toList()
        
        // At high zoom levels (>= 14), do not cluster, return individual assets
        if (zoomLevel >= 14 || all.size <= 1) {
            return all.map { asset ->
                MapClusterItem(
                    assets = listOf(asset),
                    centerLat = asset.position.lat,
                    centerLon = asset.position.lon,
                    label = asset.callsign,
                    totalCount = 1
                )
            }
        }

        // Greedy neighbor distance clustering at low/medium zoom levels
        val clusters = mutableListOf<MapClusterItem>()
        val visited = mutableSetOf<String>()

        for (i in all.indices) {
            val a = all[i]
            if (a.assetId in visited) continue
            
            val cluster = mutableListOf<AssetRecord>()
            cluster.add(a)
            visited.add(a.assetId)

            for (j in i + 1 until all.size) {
                val b = all[j]
                if (b.assetId in visited) continue

                val dist = computeDistanceMeters(a.position.lat, a.position.lon, b.position.lat, b.position.lon)
                // Distance is measured from the seed asset only, so two members can be up to twice
                // the radius apart. The grouping also depends on map iteration order.
                if (dist <= clusterRadiusMeters) {
                    cluster.add(b)
                    visited.add(b.assetId)
                }
            }

            // The center is the plain arithmetic mean of member coordinates.
            val centerLat = cluster.map { it.position.lat }.average()
            val centerLon = cluster.map { it.position.lon }.average()
            
            val label = if (cluster.size == 1) {
                cluster.first().callsign
            } else {
                "${cluster.size} Ativos"
            }

            clusters.add(
                MapClusterItem(
                    assets = cluster,
                    centerLat = centerLat,
                    centerLon = centerLon,
                    label = label,
                    totalCount = cluster.size
                )
            )
        }
        return clusters
    }

    /**
     * Calculates the ground footprint geometry of a camera gimbal viewing area
     * based on altitude, drone orientation, and gimbal control parameters.
     * Returns a list of coordinate pairs representing the viewing trapezoid polygon corners.
     */
    fun calculateGimbalFootprint(
        lat: Double,
        lon: Double,
        altAgl: Double,
        droneYaw: Double,
        dronePitch: Double,
        gimbalPitch: Double,
        fovH: Double = 65.0, // Horizontal Field of View in degrees
        fovV: Double = 40.0  // Vertical Field of View in degrees
    ): List<Pair<Double, Double>> {
        // Avoid division by zero if altitude is extremely low
        val safeAlt = maxOf(altAgl, 1.0)

        // Calculate absolute pitch angle (pitching down)
        // A gimbal pitch of -90 means pointing straight down.
        val effPitch = (dronePitch + gimbalPitch).coerceIn(-89.9, -5.0) // keep pointing downwards

        // We can compute the 4 corners of the footprint projection using the altitude and fov
        // Each corner corresponds to top-left, top-right, bottom-right, bottom-left (in camera frame)
        val halfH = fovH / 2.0
        val halfV = fovV / 2.0

        val corners = listOf(
            Pair(-halfH, halfV),   // Top Left
            Pair(halfH, halfV),    // Top Right
            Pair(halfH, -halfV),   // Bottom Right
            Pair(-halfH, -halfV)  // Bottom Left
        )

        val R_EARTH = 6378137.0 // Radius of earth WGS84

        // Top corners look halfV above the centre ray and land further out than the bottom ones,
        // so the footprint is a trapezoid.
        return corners.map { (azOffset, elOffset) ->
            val cornerDist = safeAlt / tan(Math.toRadians(kotlin.math.abs((effPitch + elOffset).coerceIn(-89.9, -5.0))))
            // Compute bearing of corner in absolute compass coordinates
            val absAzDeg = (droneYaw + azOffset + 360.0) % 360.0
            val absAzRad = Math.toRadians(absAzDeg)

            // Compute offset coordinates (in meters) assuming flat local ground projection
            val dLat = cornerDist * cos(absAzRad) / R_EARTH
            // East-west metres per radian shrink with cos(lat), so the longitude offset is scaled
            // up by 1/cos(lat).
            val dLon = cornerDist * sin(absAzRad) / (R_EARTH * cos(Math.toRadians(lat)))

            val pointLat = lat + Math.toDegrees(dLat)
            val pointLon = lon + Math.toDegrees(dLon)

            Pair(pointLat, pointLon)
        }
    }

    /**
     * Generates an MGRS-style (Military Grid Reference System) string from Lat/Lon.
     * This is a simplified grid approximation, not a full MGRS conversion.
     */
    fun toMgrs(lat: Double, lon: Double): String {
        // Simple MGRS conversion mock for display purposes
        // Real implementation would utilize full coordinate conversions.
        if (lat < -80.0 || lat > 84.0) {
            return "POLAR"
        }

        // For example, longitude -46.6 gives floor(133.4 / 6) + 1 = 23.
        val zoneNumber = kotlin.math.floor((lon + 180.0) / 6.0).toInt() + 1
        val letters = "CDEFGHJKLMNPQRSTUVWXX"
        val latBand = kotlin.math.floor((lat + 80.0) / 8.0).toInt()
        // The band letters string has 21 entries with X repeated, and the index is clamped to it.
        // Latitude 84 gives band 20, which is X, and -23.5 gives band 7, which is K.
        val zoneLetter = letters[kotlin.math.min(letters.length - 1, kotlin.math.max(0, latBand))]

        // Grid square identifiers (simplified)
        val eastSq = (kotlin.math.abs((lon + 180.0) * 100000.0) % 100000.0).toInt()
        val northSq = (kotlin.math.abs((lat + 90.0) * 100000.0) % 100000.0).toInt()

        val sqE = "ABCDEFGHJKLMNPQRSTUVWXYZ"[kotlin.math.abs(kotlin.math.floor(lon * 2.0).toInt()) % 24]
        val sqN = "ABCDEFGHJKLMNPQRSTUV"[kotlin.math.abs(kotlin.math.floor(lat * 2.0).toInt()) % 20]

        return String.format("%02d%c %c%c %05d %05d", 
            zoneNumber, zoneLetter, sqE, sqN, eastSq, northSq)
    }

    /**
     * Haversine Distance calculation
     */
    fun computeDistanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6378137.0 // Radius of earth in meters
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2.0) * sin(dLat / 2.0) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2.0) * sin(dLon / 2.0)
        // atan2 stays stable for very small and near-antipodal separations. With this radius, 1
        // degree of latitude is about 111319 m.
        val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
        return R * c
    }

    /**
     * Registers a snapshot change listener
     */
    fun addStateListener(listener: (MapStateSnapshot) -> Unit) {
        stateListeners.add(listener)
    }

    fun removeStateListener(listener: (MapStateSnapshot) -> Unit) {
        // Removal matches by equality, so the same lambda instance passed to addStateListener must
        // be passed here.
        stateListeners.remove(listener)
    }

    private fun notifySnapshot(nowEpochMs: Long) {
        val snapshot = MapStateSnapshot(
            missionId = missionId,
            timestampEpochMs = nowEpochMs,
            totalAssets = assetsMap.size,
            activeFeeds = assetsMap.values.count { 
                it.assetClass == AssetClass.FEED || it.assetClass == AssetClass.DRONE 
            },
            assets = assetsMap.values.toList(),
            layers = layers.values.toList()
        )
        // Listeners run synchronously on the caller's thread. The copy-on-write list lets a
        // listener add or remove listeners during dispatch without failing, but the current
        // dispatch still uses the old list.
        stateListeners.forEach { it(snapshot) }
    }
}
