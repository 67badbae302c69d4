/*
 * Checks that the training engine generates a scenario's synthetic assets and moves only the
 * drones as time ticks. tick takes elapsed seconds and scales motion by it. tick is a no-op before
 * loadScenario or after stopSimulation, and stopSimulation also clears the assets.
 */
package app.cyrinix.probe.sim

import app.cyrinix.probe.contracts.AssetClass
import org.junit.Assert.*
import org.junit.Test

class TrainingScenarioEngineTest {

    @Test
    fun tickMovesTheSyntheticDronesOnly() {
        val engine = TrainingScenarioEngine()
        // The default config yields two drones and three targets, all marked synthetic.
        engine.loadScenario(TrainingScenarioEngine.ScenarioConfig("alpha"))
        val before = engine.getSyntheticAssets().associateBy { it.assetId }

        engine.tick()

        val after = engine.getSyntheticAssets()
        assertEquals(2, after.count { it.assetClass == AssetClass.DRONE })
        assertEquals(3, after.count { it.assetClass == AssetClass.TARGET })
        assertTrue(after.all { it.source.isSynthetic })
        after.forEach {
            val moved = it.position != before.getValue(it.assetId).position
            // The asset id is the assertion message. Drones must have moved and targets must not.
            assertEquals(it.assetId, it.assetClass == AssetClass.DRONE, moved)
        }
    }

    @Test
    fun tickMovesByTheElapsedTime() {
        // Two half-second ticks are compared with one two-second tick from the same starting
        // state.
        val one = TrainingScenarioEngine().apply { loadScenario(TrainingScenarioEngine.ScenarioConfig("a")); tick(0.5); tick(0.5) }
        val two = TrainingScenarioEngine().apply { loadScenario(TrainingScenarioEngine.ScenarioConfig("a")); tick(2.0) }
        val start = TrainingScenarioEngine().apply { loadScenario(TrainingScenarioEngine.ScenarioConfig("a")) }.getSyntheticAssets().single { it.assetId == "sim-drone-1" }
        fun drone(e: TrainingScenarioEngine) = e.getSyntheticAssets().single { it.assetId == "sim-drone-1" }
        // Yaw advances 2.0 per simulated second, so 0.5 + 0.5 s adds 2.0.
        assertEquals(start.attitude.yaw + 2.0, drone(one).attitude.yaw, 1e-9)
        assertEquals(start.attitude.yaw + 4.0, drone(two).attitude.yaw, 1e-9)
        // After 2.0 s, latitude has moved by 2.0 × cos(0.2) × 0.00005 degrees from the start.
        assertEquals(start.position.lat + 2.0 * Math.cos(0.2) * 0.00005, drone(two).position.lat, 1e-12)
    }

    @Test
    fun tickDoesNothingUntilLoadedAndStopClearsTheScenario() {
        val engine = TrainingScenarioEngine()
        // Calling tick before any scenario is loaded changes nothing.
        engine.tick()
        assertTrue(engine.getSyntheticAssets().isEmpty())

        engine.loadScenario(TrainingScenarioEngine.ScenarioConfig("bravo", simulatedDronesCount = 1, simulatedTargetsCount = 0))
        engine.stopSimulation()
        engine.tick()

        assertFalse(engine.isSimulationActive())
        assertTrue(engine.getSyntheticAssets().isEmpty())
    }
}
