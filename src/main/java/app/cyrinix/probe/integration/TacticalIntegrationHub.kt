package app.cyrinix.probe.integration

import app.cyrinix.probe.adapter.UnifiedSourceAdapterManager
import app.cyrinix.probe.ai.OtaAiModelRegistry
import app.cyrinix.probe.audio.VoxAndVoiceAarManager
import app.cyrinix.probe.c2.OperatorLogAndHandoffManager
import app.cyrinix.probe.cloud.MultiTenantCloudIsolationManager
import app.cyrinix.probe.contracts.AssetClass
import app.cyrinix.probe.contracts.AssetRecord
import app.cyrinix.probe.contracts.LayerConfig
import app.cyrinix.probe.contracts.LayerType
import app.cyrinix.probe.contracts.TimelinePoint
import app.cyrinix.probe.debrief.TacticalDebriefingEngine
import app.cyrinix.probe.map.AnchoredPlayerManager
import app.cyrinix.probe.map.GeofenceAndCollaborationEngine
import app.cyrinix.probe.map.LayerController
import app.cyrinix.probe.map.MapEvidenceAndEcoModeManager
import app.cyrinix.probe.map.MapStateSnapshot
import app.cyrinix.probe.map.MissionMapEngine
import app.cyrinix.probe.map.MissionTimelineReplayEngine
import app.cyrinix.probe.map.TacticalGeoAnalysisEngine
import app.cyrinix.probe.network.MultiSimCellularBondingManager
import app.cyrinix.probe.observability.OperationalObservabilityManager
import app.cyrinix.probe.osint.ExternalSourceManager
import app.cyrinix.probe.platform.SurfaceCapabilityRegistry
import app.cyrinix.probe.rbac.MissionRbacManager
import app.cyrinix.probe.rf.RfJammerDfAndHeatmapEngine
import app.cyrinix.probe.security.CotAntiReplayAndKeyRotationManager
import app.cyrinix.probe.sim.TrainingScenarioEngine
import app.cyrinix.probe.storage.RingBufferStorageLifecycleManager
import app.cyrinix.probe.time.TrustedTimeService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Orquestrador central do middleware Cyrinix TAK Probe.
 * Integra o Tactical Map Core, Players Ancorados, OSINT, gerenciamento de Layers,
 * timeline time-machine, auditoria de alvos, geofencing, ECO/evidence, simulacao de campo,
 * observabilidade, adapters raw bus, storage ring-buffer, seguranca CoT,
 * AI models, operator logs, RF/Jammer e VOX voice-to-CoT.
 * Coordena a entrada de feeds na malha CoT, injeta precisao do tempo e impoe restricoes de RBAC.
 */
class TacticalIntegrationHub(
    val missionId: String = "mission-cyrinix-prime",
    val timeService: TrustedTimeService = TrustedTimeService(),
    val rbacManager: MissionRbacManager = MissionRbacManager(missionId, timeService)
) {
    // Core Managers
    val mapEngine = MissionMapEngine(missionId)
    val playerManager = AnchoredPlayerManager()
    val osintManager = ExternalSourceManager()
    val layerController = LayerController()
    val timelineEngine = MissionTimelineReplayEngine(missionId)
    val geoAnalysisEngine = TacticalGeoAnalysisEngine()
    val geofenceEngine = GeofenceAndCollaborationEngine(missionId)
    val evidenceManager = MapEvidenceAndEcoModeManager()
    /**
     * The simulation engine's id is the mission id with a "sim-" prefix, so the default mission
     * gives "sim-mission-cyrinix-prime".
     */
    val simEngine = TrainingScenarioEngine("sim-$missionId")

    // Advanced Integration Managers
    val observabilityManager = OperationalObservabilityManager("node-host-prime")
    val adapterManager = UnifiedSourceAdapterManager()
    val storageManager = RingBufferStorageLifecycleManager()
    val securityManager = CotAntiReplayAndKeyRotationManager()
    val aiRegistry = OtaAiModelRegistry()
    val operatorLogManager = OperatorLogAndHandoffManager()
    val rfEngine = RfJammerDfAndHeatmapEngine()
    val voxManager = VoxAndVoiceAarManager()
    val debriefEngine = TacticalDebriefingEngine()
    val surfaceRegistry = SurfaceCapabilityRegistry()
    val cloudTenantManager = MultiTenantCloudIsolationManager()
    val bondingManager = MultiSimCellularBondingManager()

    // Estados Globais
    private val isEmergencyBeaconActive = AtomicBoolean(false)
    
    // Rastreamento de sessões de mídia em curso por usuário para revogação instantânea
    private val activeMediaSessionsByUserId = ConcurrentHashMap<String, MutableSet<String>>()

    /**
     * Ingestão de telemetria em tempo real de qualquer entidade na malha CoT interna.
     * Aplica tempo confiável, Geofencing e registro na timeline.
     */
    fun ingestAssetTelemetry(asset: AssetRecord): Result<MapStateSnapshot> {
        // The one trusted timestamp taken here stamps the map update, the geofence check, the
        // timeline frame and the snapshot, so all four agree on the moment of this ingest.
        // Synthetic sources are passed to the time service as such.
        val trustedTime = timeService.now(asset.source.isSynthetic)
        
        // Acrescenta à timeline do ativo já registrado um ponto com o tempo confiável e a posição atual
        val stampedAsset = asset.copy(
            timeline = (mapEngine.getAsset(asset.assetId)?.timeline ?: asset.timeline).plus(
                TimelinePoint(trustedTime.epochMs, asset.position.lat, asset.position.lon, asset.position.altMsl)
            )
        )
        
        // 1. Atualiza Core do Mapa tático
        mapEngine.updateAsset(stampedAsset, trustedTime.epochMs)
        
        // 2. Checa Geofencing em tempo real
        val violations = geofenceEngine.evaluateAsset(stampedAsset, trustedTime.epochMs)
        // Each violation becomes its own operator log entry under the "system" actor. Violations
        // never stop ingestion, and the asset stays on the map.
        if (violations.isNotEmpty()) {
            violations.forEach { violation ->
                operatorLogManager.logAction(
                    operatorId = "system",
                    callsign = "GEOFENCE-GUARD",
                    actionType = "GEOFENCE_ALERT",
                    details = "Violação ${violation.violationType} na zona ${violation.zoneName} pelo ativo ${violation.callsign}."
                )
            }
        }
        
        // 3. Registra no motor de Replay da Time-Machine
        timelineEngine.recordFrame(
            epochMs = trustedTime.epochMs,
            states = mapOf(
                stampedAsset.assetId to TimelinePoint(
                    timestampEpochMs = trustedTime.epochMs, 
                    lat = stampedAsset.position.lat, 
                    lon = stampedAsset.position.lon, 
                    altMsl = stampedAsset.position.altMsl
                )
            )
        )
        
        // 4. Monta Layers e Snapshot do Mapa consolidado
        val layers = mapEngine.getAllAssets().mapIndexed { index, asset ->
            LayerConfig(
                layerId = asset.assetId,
                name = asset.callsign,
                type = LayerType.TACTICAL_INTERNAL,
                zIndex = index,
                opacity = 1.0
            )
        }
        
        // In this method the result is always a success. Layer order follows the order returned by
        // getAllAssets, so index 0 is the first asset listed. activeFeeds counts both FEED and
        // DRONE assets: one of each plus a third asset gives totalAssets 3 and activeFeeds 2.
        return Result.success(
            MapStateSnapshot(
                missionId = missionId,
                timestampEpochMs = trustedTime.epochMs,
                totalAssets = mapEngine.getAllAssets().size,
                activeFeeds = mapEngine.getAllAssets().count { it.assetClass == AssetClass.FEED || it.assetClass == AssetClass.DRONE },
                assets = mapEngine.getAllAssets(),
                layers = layers
            )
        )
    }

    /**
     * Abre um player de vídeo ou áudio anexado a um ativo.
     * Exige permissão VIEW_AUTHORIZED_FEEDS ativa no RBAC.
     */
    fun requestPlayerSession(
        userId: String, 
        assetId: String, 
        mode: AnchoredPlayerManager.PlayerMode = AnchoredPlayerManager.PlayerMode.PIP_FLOATING
    ): Result<AnchoredPlayerManager.PlayerSession> {
        // Authorization is checked before the asset lookup. An unauthorized user gets the same
        // denial whether or not the asset exists.
        if (!rbacManager.checkAuthorization(userId, "VIEW_AUTHORIZED_FEEDS")) {
            return Result.failure(SecurityException("Acesso negado: Usuário $userId não possui permissão VIEW_AUTHORIZED_FEEDS."))
        }
        
        val asset = mapEngine.getAsset(assetId)
            ?: return Result.failure(IllegalArgumentException("Ativo $assetId não encontrado no Mapa."))
            
        // Only a session that passed both checks is opened and then tracked for this user.
        val session = playerManager.openPlayer(asset, mode)
        
        // Registrar sessão ativa do usuário para possibilitar encerramento instantâneo na revogação
        activeMediaSessionsByUserId.computeIfAbsent(userId) { ConcurrentHashMap.newKeySet() }.add(session.sessionId)
        
        return Result.success(session)
    }

    /**
     * Encerra compulsoriamente todas as sessões de mídia vinculadas ao usuário
     * e revoga o acesso no gerenciador de RBAC instantaneamente.
     */
    fun revokeUserAndSeverConnections(userId: String): Int {
        // Access is revoked in RBAC before any sessions are closed, so later calls to
        // requestPlayerSession for this user fail the permission check.
        rbacManager.revokeAccess(userId)
        // Removing the user's entry takes the whole session set at once, so each tracked session
        // is closed only once. A repeated or unknown userId gets an empty set.
        val sessions = activeMediaSessionsByUserId.remove(userId) ?: emptySet()
        sessions.forEach { sessionId ->
            playerManager.setPlayerMode(sessionId, AnchoredPlayerManager.PlayerMode.CLOSED)
        }
        
        // The audit entry is written even when no sessions were closed.
        operatorLogManager.logAction(
            operatorId = "system",
            callsign = "RBAC-ENFORCER",
            actionType = "REVOKE_AND_SEVER",
            details = "Identidade $userId revogada. ${sessions.size} sessões de mídia encerradas imediatamente."
        )
        
        // This is the number of sessions closed, 0 when the user had none tracked.
        return sessions.size
    }

    fun isEmergencyActive() = isEmergencyBeaconActive.get()
}
