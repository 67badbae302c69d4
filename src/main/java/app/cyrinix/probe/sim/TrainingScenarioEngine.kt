/*
 * Builds a synthetic set of drones and targets around a centre point and moves it forward in
 * simulated time. loadScenario fills a shared map keyed by asset id and starts the run. tick then
 * replaces only the drone entries, and getSyntheticAssets reads a snapshot. tick does nothing
 * before loadScenario or after stopSimulation.
 */
package app.cyrinix.probe.sim

import app.cyrinix.probe.contracts.AssetClass
import app.cyrinix.probe.contracts.AssetRecord
import app.cyrinix.probe.contracts.AttitudeDeg
import app.cyrinix.probe.contracts.ConfidenceLevel
import app.cyrinix.probe.contracts.LinkQuality
import app.cyrinix.probe.contracts.LinkStatus
import app.cyrinix.probe.contracts.MediaKind
import app.cyrinix.probe.contracts.MediaReference
import app.cyrinix.probe.contracts.PositionWgs84
import app.cyrinix.probe.contracts.ProvenanceSource
import app.cyrinix.probe.contracts.VelocityKmh
import java.util.concurrent.ConcurrentHashMap

/**
 * Ambiente simulado de treinamento.
 * Gera drones e alvos sintéticos e movimenta os drones a cada tick.
 */
class TrainingScenarioEngine(val scenarioId: String = "sim-exercise-alpha") {

    /**
     * Counts of zero or below make the matching loop in loadScenario run no times, so no assets of
     * that kind are created.
     */
    data class ScenarioConfig(
        val scenarioName: String,
        val simulatedDronesCount: Int = 2,
        val simulatedTargetsCount: Int = 3,
        val injectJammingEvent: Boolean = false,
        val centerLat: Double = -22.9068, // Rio de Janeiro
        val centerLon: Double = -43.1728
    )

    private var isSimRunning = false
    /**
     * Total simulated seconds since the last load; tick takes the orbit phase from this running
     * total, not from each delta alone.
     */
    private var simTimeSec = 0.0
    private val syntheticAssets = ConcurrentHashMap<String, AssetRecord>()

    /**
     * Inicializa o cenário de treinamento com as configurações do instrutor.
     */
    fun loadScenario(config: ScenarioConfig) {
        // Clearing first makes a reload replace the previous scenario rather than add to it, and
        // resetting time restarts the orbit phase at zero.
        syntheticAssets.clear()
        simTimeSec = 0.0
        
        // Inicializa drones simulados
        for (i in 1..config.simulatedDronesCount) {
            // Drones start north-east of the centre, 0.002 degrees per index: with the default
            // centre, drone 1 sits at lat -22.9048, lon -43.1708. Its yaw and course are i·45, so
            // drone 2 faces 90.
            val droneId = "sim-drone-$i"
            syntheticAssets[droneId] = AssetRecord(
                assetId = droneId,
                assetClass = AssetClass.DRONE,
                callsign = "SIM-VIPER-0$i",
                position = PositionWgs84(
                    lat = config.centerLat + (i * 0.002),
                    lon = config.centerLon + (i * 0.002),
                    altMsl = 150.0,
                    altAgl = 150.0
                ),
                attitude = AttitudeDeg(yaw = i * 45.0, pitch = -5.0, roll = 0.0),
                velocity = VelocityKmh(speed = 40.0, course = i * 45.0),
                link = LinkQuality(LinkStatus.NOMINAL, rttMs = 10L, rssi = -55),
                media = MediaReference(MediaKind.LIVE, "/sim/feed/drone_$i", System.currentTimeMillis()),
                source = ProvenanceSource("sim-engine", "synthetic_generator", true, ConfidenceLevel.UNVERIFIED)
            )
        }

        // Inicializa alvos simulados
        for (j in 1..config.simulatedTargetsCount) {
            // Targets start south-west of the centre; target 2 sits at lat -22.9128, lon -43.1768.
            // tick never moves them, so their speed and course stay as set here.
            val targetId = "sim-trg-$j"
            syntheticAssets[targetId] = AssetRecord(
                assetId = targetId,
                assetClass = AssetClass.TARGET,
                callsign = "SIM-TARGET-0$j",
                position = PositionWgs84(
                    lat = config.centerLat - (j * 0.003),
                    lon = config.centerLon - (j * 0.002),
                    altMsl = 10.0,
                    altAgl = 10.0
                ),
                attitude = AttitudeDeg(0.0, 0.0, 0.0),
                velocity = VelocityKmh(speed = 15.0, course = 180.0),
                link = LinkQuality(LinkStatus.NOMINAL, 0L, 0),
                media = MediaReference(MediaKind.NONE, "", System.currentTimeMillis()),
                source = ProvenanceSource("sim-engine", "synthetic_generator", true, ConfidenceLevel.UNVERIFIED)
            )
        }

        isSimRunning = true
    }

    /**
     * Atualiza a posição (lat/lon) e o yaw dos drones simulados.
     */
    fun tick(deltaSeconds: Double = 1.0) {
        if (!isSimRunning) return
        // The orbit phase advances 0.1 rad per simulated second, so the offsets trace a full circle
        // in about 63 s. After one second the latitude gains cos(0.1)·0.00005 ≈ 0.0000498 degrees.
        simTimeSec += deltaSeconds
        // All drones share this phase and so move by the same offset in a tick, each tracing the
        // same shape around its own start.
        val t = simTimeSec * 0.1

        for (asset in syntheticAssets.values) {
            // Yaw gains 2 degrees per simulated second and wraps, so 359 becomes 361 % 360 = 1
            // after a one-second tick.
            if (asset.assetClass == AssetClass.DRONE) {
                // Movimento de órbita simples
                val updatedPos = asset.position.copy(
                    lat = asset.position.lat + (kotlin.math.cos(t) * 0.00005 * deltaSeconds),
                    lon = asset.position.lon + (kotlin.math.sin(t) * 0.00005 * deltaSeconds)
                )
                // Giro suave do yaw do drone
                val updatedAttitude = asset.attitude.copy(
                    yaw = (asset.attitude.yaw + 2.0 * deltaSeconds) % 360.0
                )
                // Replacing the value of a key during iteration is allowed here, because
                // ConcurrentHashMap iterators do not throw ConcurrentModificationException.
                syntheticAssets[asset.assetId] = asset.copy(position = updatedPos, attitude = updatedAttitude)
            }
        }
    }

    /**
     * Returns a copy of the current values, so later ticks do not change a list the caller already
     * holds.
     */
    fun getSyntheticAssets(): List<AssetRecord> = syntheticAssets.values.toList()

    fun isSimulationActive(): Boolean = isSimRunning

    /**
     * After this call, tick returns at once and getSyntheticAssets is empty until loadScenario
     * runs again.
     */
    fun stopSimulation() {
        isSimRunning = false
        syntheticAssets.clear()
    }
}
