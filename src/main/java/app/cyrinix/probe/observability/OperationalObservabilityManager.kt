package app.cyrinix.probe.observability

import app.cyrinix.probe.contracts.TacticalRole
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * OperationalObservabilityManager: Gerencia telemetrias, diagnósticos remotos e métricas de QoS dos nós.
 * Produz saídas compatíveis com Prometheus / OpenMetrics
 * e diagnósticos remotos restritos por papel.
 */
class OperationalObservabilityManager(
    val nodeId: String = "node-host-s24"
) {
    /**
     * Métricas de desempenho de hardware e codec de um nó.
     */
    data class NodeHealthSnapshot(
        val nodeId: String,
        val timestampEpochMs: Long,
        val cpuUsagePercent: Double,
        val memoryUsedMb: Long,
        val batteryPercent: Int,
        val temperatureCelsius: Double,
        val videoFps: Int,
        val videoBitrateKbps: Int,
        val droppedFramesCount: Long,
        val glassToGlassLatencyMs: Long
    )

    /**
     * Amostra estatística da qualidade do link de comunicação (QoS).
     */
    data class LinkQosSample(
        val peerNodeId: String,
        val timestampEpochMs: Long,
        val rttMs: Long,
        val packetLossPercent: Double,
        val jitterMs: Long,
        val throughputKbps: Int
    )

    private val latestHealth = ConcurrentHashMap<String, NodeHealthSnapshot>()
    private val qosHistory = ConcurrentHashMap<String, ConcurrentLinkedQueue<LinkQosSample>>()

    /**
     * Atualiza as métricas vitais de desempenho de um nó específico da malha.
     */
    fun recordNodeHealth(snapshot: NodeHealthSnapshot) {
        /**
         * Only the latest snapshot per node is kept, keyed by the snapshot's own nodeId.
         */
        latestHealth[snapshot.nodeId] = snapshot
    }

    /**
     * Registra uma nova amostra de QoS do enlace com um peer remoto, com buffer FIFO rolante.
     */
    fun recordLinkQos(sample: LinkQosSample, maxSamplesPerPeer: Int = 100) {
        // computeIfAbsent creates at most one queue per peer, even under concurrent calls.
        val buffer = qosHistory.computeIfAbsent(sample.peerNodeId) {
            ConcurrentLinkedQueue()
        }
        buffer.add(sample)
        // Oldest samples are dropped first. With the default of 100, the 101st sample evicts the
        // first one. A limit of 0 or less empties the queue, including the new sample.
        while (buffer.size > maxSamplesPerPeer) {
            buffer.poll()
        }
    }

    /**
     * Obtém o snapshot de saúde técnica mais recente de um peer específico.
     */
    fun getLatestHealth(nodeId: String): NodeHealthSnapshot? {
        return latestHealth[nodeId]
    }

    /**
     * Obtém o histórico de qualidade do enlace coletado para um nó.
     */
    fun getQosHistory(peerNodeId: String): List<LinkQosSample> {
        // toList copies the queue, so the returned list does not change as samples arrive. An
        // unknown peer gives an empty list.
        return qosHistory[peerNodeId]?.toList() ?: emptyList()
    }

    /**
     * Exporta os indicadores vitais de todos os nós em formato OpenMetrics (Prometheus).
     */
    fun exportOpenMetrics(): String {
        return buildString {
            appendLine("# HELP cyrinix_node_cpu_usage CPU usage percent")
            appendLine("# TYPE cyrinix_node_cpu_usage gauge")
            // HELP and TYPE lines are written even when no node has reported. Each loop walks the
            // map separately, so a node recorded during export may appear in some metrics only.
            latestHealth.values.forEach { node ->
                appendLine("cyrinix_node_cpu_usage{node=\"${node.nodeId}\"} ${node.cpuUsagePercent}")
            }
            appendLine("# HELP cyrinix_video_bitrate_kbps Video bitrate in kbps")
            appendLine("# TYPE cyrinix_video_bitrate_kbps gauge")
            latestHealth.values.forEach { node ->
                appendLine("cyrinix_video_bitrate_kbps{node=\"${node.nodeId}\"} ${node.videoBitrateKbps}")
            }
            appendLine("# HELP cyrinix_glass_to_glass_latency_ms Glass to glass latency in ms")
            appendLine("# TYPE cyrinix_glass_to_glass_latency_ms gauge")
            latestHealth.values.forEach { node ->
                appendLine("cyrinix_glass_to_glass_latency_ms{node=\"${node.nodeId}\"} ${node.glassToGlassLatencyMs}")
            }
        }
    }

    /**
     * Executa diagnósticos remotos em outro nó validando papéis de privilégio (RBAC).
     * Requer TECH_ADMIN ou COMMANDER_C2.
     */
    fun executeRemoteDiagnostics(
        requestorRole: TacticalRole,
        targetNodeId: String
    ): Result<String> {
        // Any other role gets a failed Result carrying a SecurityException, and nothing is thrown.
        if (requestorRole != TacticalRole.TECH_ADMIN && requestorRole != TacticalRole.COMMANDER_C2) {
            return Result.failure(
                SecurityException("Acesso negado: Diagnóstico remoto requer papel TECH_ADMIN ou COMMANDER_C2.")
            )
        }

        val perfData = latestHealth[targetNodeId]
        // An unknown target node still yields success, with a warning text instead of metrics.
        val diagnosticsInfo = if (perfData != null) {
            "DIAGNOSTIC OK: Node=$targetNodeId, Latency=${perfData.glassToGlassLatencyMs}ms, CPU=${perfData.cpuUsagePercent}%, Bat=${perfData.batteryPercent}%"
        } else {
            "DIAGNOSTIC WARN: Node=$targetNodeId sem telemetria recente."
        }

        return Result.success(diagnosticsInfo)
    }
}
