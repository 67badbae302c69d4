/*
 * Runs the AI engines with small inputs: the model registry's digest check, the inference pipeline
 * feeding the tracker, track loss and purge, geofence alerts, and signed engagement acceptance.
 * Registry, tracker, monitor and engine each keep their own state across calls, so the order of
 * calls in each test decides the outcome. sha256 gives the lowercase hex digest these checks
 * compare against.
 */
package app.cyrinix.probe.ai

import app.cyrinix.probe.ai.AiGeofencingMonitor.GeoPoint2D
import app.cyrinix.probe.ai.AiGeofencingMonitor.TacticalZone
import app.cyrinix.probe.ai.OtaAiModelRegistry.AiModelDescriptor
import app.cyrinix.probe.ai.TacticalAiInferencePipeline.RawDetectionBox
import app.cyrinix.probe.ai.TacticalAiInferencePipeline.TacticalObjectClass
import app.cyrinix.probe.ai.TacticalByteTracker.TrackState
import org.junit.Assert.*
import org.junit.Test

class AiEnginesTest {

    private val weights = "onnx-weights".toByteArray()

    private fun sha256(bytes: ByteArray) =
        java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun model(id: String, sha: String) = AiModelDescriptor(id, "YOLO", "11", "onnx", sha, 6)

    /**
     * A box 0.2 wide from [left], fixed at 0.4–0.6 vertically, so boxes differ only in horizontal
     * position.
     */
    private fun box(id: String, left: Float, cls: TacticalObjectClass = TacticalObjectClass.VEHICLE, conf: Float = 0.9f) =
        RawDetectionBox(id, cls, conf, left, 0.4f, left + 0.2f, 0.6f)

    @Test
    fun registryActivatesOnlyAModelWhoseSha256Matches() {
        val registry = OtaAiModelRegistry()

        // A digest that does not match the weights is refused with SecurityException, and nothing
        // is stored.
        assertTrue(registry.registerAndVerifyModel(model("bad", "0".repeat(64)), weights).exceptionOrNull() is SecurityException)
        assertNull(registry.getActiveModel())
        assertTrue(registry.getAllModels().isEmpty())

        registry.registerAndVerifyModel(model("v1", sha256(weights)), weights).getOrThrow()
        // An uppercase digest is accepted too; the first model registered stays active.
        registry.registerAndVerifyModel(model("v2", sha256(weights).uppercase()), weights).getOrThrow()
        assertEquals("v1", registry.getActiveModel()!!.modelId)

        assertFalse(registry.activateModel("v9"))
        assertTrue(registry.activateModel("v2"))
        assertEquals(listOf("v2"), registry.getAllModels().filter { it.isActive }.map { it.modelId })

        // Registering an existing ID again replaces its entry and keeps it active, so only version
        // 12 is active.
        registry.registerAndVerifyModel(model("v2", sha256(weights)).copy(version = "12"), weights).getOrThrow()
        assertEquals(listOf("12"), registry.getAllModels().filter { it.isActive }.map { it.version })
    }

    @Test
    fun pipelineFramesFeedTheTrackerWithStableIds() {
        val pipeline = TacticalAiInferencePipeline(confidenceThreshold = 0.5f)
        val tracker = TacticalByteTracker()

        // The 0.3-confidence box falls below the 0.5 threshold; frame indices start at 1.
        val first = pipeline.processFrame(listOf(box("a", 0.10f), box("weak", 0.70f, conf = 0.3f)))
        val ids = tracker.updateTracks(first.detections).map { it.trackId }
        // The person box sits where the vehicle box is, yet must open its own track, so class
        // takes part in matching.
        val second = pipeline.processFrame(listOf(box("a", 0.12f), box("p", 0.12f, TacticalObjectClass.PERSON)))
        val tracks = tracker.updateTracks(second.detections)

        assertEquals(listOf(1L, 2L), listOf(first.frameIndex, second.frameIndex))
        assertEquals(listOf("a"), first.detections.map { it.detectionId })
        val vehicle = tracks.single { it.targetClass == TacticalObjectClass.VEHICLE }
        assertEquals(ids.single(), vehicle.trackId)
        assertEquals(TrackState.TRACKED, vehicle.state)
        assertEquals(TrackState.NEW, tracks.single { it.targetClass == TacticalObjectClass.PERSON }.state)
    }

    @Test
    fun missedTracksGoLostAreReFoundAndArePurgedPastTheLimit() {
        val tracker = TacticalByteTracker(maxLostFrames = 2)
        val id = tracker.updateTracks(listOf(box("a", 0.1f))).single().trackId

        // A lost track is left out of the update's result but stays in getAllActiveTracks as LOST.
        assertTrue(tracker.updateTracks(emptyList()).isEmpty())
        assertEquals(TrackState.LOST, tracker.getAllActiveTracks().single().state)
        assertEquals(id, tracker.updateTracks(listOf(box("a", 0.11f))).single().trackId)

        // Three misses in a row exceed maxLostFrames 2, so the first track is purged.
        repeat(3) { tracker.updateTracks(listOf(box("far", 0.7f))) }
        assertEquals(listOf("far"), tracker.getAllActiveTracks().map { it.currentBox.detectionId })
    }

    @Test
    fun geofencingMonitorAlertsInsideRestrictedZonesOnly() {
        val monitor = AiGeofencingMonitor()
        val square = listOf(GeoPoint2D(-23.0, -46.0), GeoPoint2D(-23.0, -45.0), GeoPoint2D(-22.0, -45.0), GeoPoint2D(-22.0, -46.0))
        monitor.registerZone(TacticalZone("nfz", "Base", square))
        monitor.registerZone(TacticalZone("info", "Town", square, isRestricted = false))

        // The point lies inside both zones, but only the restricted one raises an alert.
        val alerts = monitor.evaluateTrack(7L, "DRONE", -22.5, -45.5)

        assertEquals(listOf("nfz"), alerts.map { it.zoneId })
        assertTrue(monitor.evaluateTrack(8L, "DRONE", -21.5, -45.5).isEmpty())
        // Only the first call's alert is kept, since the second point lies outside.
        assertEquals(alerts, monitor.getAlerts())
    }

    @Test
    fun engagementIsAuthorizedOnlyByASignedAcceptance() {
        val engine = HumanInTheLoopAcceptanceEngine()
        engine.submitProposal(HumanInTheLoopAcceptanceEngine.TargetEngagementProposal("p1", 42L, "VEHICLE", -22.9, -43.1, 0.93, "TRACK"))

        // A decline and an unknown proposal both return null and authorize nothing.
        assertNull(engine.signAcceptance("p1", "VIPER", "1234", accept = false))
        assertNull(engine.signAcceptance("p9", "VIPER", "1234", accept = true))
        assertFalse(engine.isProposalAuthorized("p1"))

        val signed = engine.signAcceptance("p1", "VIPER", "1234", accept = true)!!
        assertTrue(engine.isProposalAuthorized("p1"))
        // The audit digest covers proposal ID, operator, PIN digest and track ID joined by colons.
        assertEquals(sha256("p1:VIPER:${signed.operatorPinDigest}:42".toByteArray()), signed.auditSha256)
        // The stored PIN digest is not the bare SHA-256 of the PIN.
        assertFalse(signed.operatorPinDigest.contains(sha256("1234".toByteArray())))
    }

    @Test
    fun aDeclineOrAChangedProposalWithdrawsTheAcceptance() {
        val engine = HumanInTheLoopAcceptanceEngine()
        val proposal = HumanInTheLoopAcceptanceEngine.TargetEngagementProposal("p1", 42L, "VEHICLE", -22.9, -43.1, 0.93, "TRACK")
        engine.submitProposal(proposal)
        engine.signAcceptance("p1", "VIPER", "1234", accept = true)
        // Submitting the same proposal again keeps the acceptance.
        engine.submitProposal(proposal)
        assertTrue(engine.isProposalAuthorized("p1"))

        // A changed track ID withdraws the acceptance.
        engine.submitProposal(proposal.copy(targetTrackId = 43L))
        assertFalse(engine.isProposalAuthorized("p1"))

        engine.signAcceptance("p1", "VIPER", "1234", accept = true)
        // Declining after accepting returns null and withdraws the acceptance.
        assertNull(engine.signAcceptance("p1", "VIPER", "1234", accept = false))
        assertFalse(engine.isProposalAuthorized("p1"))
    }
}
