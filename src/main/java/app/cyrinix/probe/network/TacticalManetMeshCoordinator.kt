package app.cyrinix.probe.network

import java.util.concurrent.ConcurrentHashMap

/**
 * Models Mobile Ad-hoc Network routing state: tracks mesh neighbors and selects the
 * lowest-cost route toward a mesh gateway.
 */
class TacticalManetMeshCoordinator(
    val localNodeId: String = "node-mesh-01",
    val meshSsid: String = "CYRINIX_TACTICAL_MESH"
) {

    enum class MeshRole { STANDALONE_CLIENT, MESH_POINT_RELAY, MESH_PORTAL_ROOT_GATEWAY }

    data class MeshNeighborNode(
        val nodeId: String,
        val ipAddress: String,
        val macAddress: String,
        val rssiDbm: Int,
        val linkQualityPercent: Int,
        val hopCount: Int,
        val estimatedTxTimeMs: Double,
        val isGateway: Boolean,
        val lastSeenEpochMs: Long = System.currentTimeMillis()
    ) {
        /** Composite link cost metric used to choose a path. Lower is better. */
        fun getLinkCostMetric(): Double {
            // Example: 2 hops, 3.0 ms airtime, 80% quality gives 20 + 6 + 10 = 36. Each hop
            // outweighs 5 ms of airtime, and 100% quality adds nothing.
            val airtimePenalty = estimatedTxTimeMs * 2.0
            val linkPenalty = (100 - linkQualityPercent) * 0.5
            val hopPenalty = hopCount * 10.0
            return hopPenalty + airtimePenalty + linkPenalty
        }
    }

    data class MeshTopologySummary(
        val localNodeId: String,
        val activeRole: MeshRole,
        val neighborCount: Int,
        val bestGatewayNodeId: String?,
        val optimalRouteCost: Double,
        val isMeshConnected: Boolean
    )

    private val neighbors = ConcurrentHashMap<String, MeshNeighborNode>()
    var currentRole = MeshRole.MESH_POINT_RELAY
        private set

    /**
     * Updates or registers a neighbor node, keyed by its node id.
     */
    fun registerOrUpdateNeighbor(neighbor: MeshNeighborNode) {
        // Replaces the whole entry, so lastSeenEpochMs comes from the object passed in. Its
        // default is construction time, so a re-sent old object keeps its old age for purging.
        neighbors[neighbor.nodeId] = neighbor
    }

    /**
     * Removes a neighbor from routing tables.
     */
    fun removeNeighbor(nodeId: String) {
        neighbors.remove(nodeId)
    }

    /**
     * Removes neighbors last seen more than {maxAgeMs} milliseconds before {nowMs}
     * and returns how many were removed.
     */
    fun purgeStaleNeighbors(maxAgeMs: Long = 10_000L, nowMs: Long = System.currentTimeMillis()): Int {
        // A neighbor exactly maxAgeMs old is kept, because the comparison is strict.
        val staleNodes = neighbors.values.filter { (nowMs - it.lastSeenEpochMs) > maxAgeMs }
        staleNodes.forEach { neighbors.remove(it.nodeId) }
        return staleNodes.size
    }

    /**
     * Returns the gateway with the lowest link cost, or the cheapest neighbor of any kind
     * when no gateway is known.
     */
    fun getOptimalGatewayRoute(): MeshNeighborNode? {
        val gateways = neighbors.values.filter { it.isGateway }
        if (gateways.isEmpty()) {
            // No gateway known: fall back to the cheapest neighbor overall
            return neighbors.values.minByOrNull { it.getLinkCostMetric() }
        }
        return gateways.minByOrNull { it.getLinkCostMetric() }
    }

    /**
     * Changes the current mesh role.
     */
    fun setRole(role: MeshRole) {
        currentRole = role
    }

    /**
     * Generates a summary of the local mesh topology routing database.
     */
    fun getTopologySummary(): MeshTopologySummary {
        // With no gateway known this may name a non-gateway neighbor. With no neighbors the cost
        // is reported as Double.MAX_VALUE.
        val bestNext = getOptimalGatewayRoute()
        return MeshTopologySummary(
            localNodeId = localNodeId,
            activeRole = currentRole,
            neighborCount = neighbors.size,
            bestGatewayNodeId = bestNext?.nodeId,
            optimalRouteCost = bestNext?.getLinkCostMetric() ?: Double.MAX_VALUE,
            isMeshConnected = neighbors.isNotEmpty()
        )
    }

    /**
     * Returns all active mesh neighbors.
     */
    fun getAllNeighbors(): List<MeshNeighborNode> {
        // Returns a copy, so later registrations or removals do not change this list.
        return neighbors.values.toList()
    }
}
