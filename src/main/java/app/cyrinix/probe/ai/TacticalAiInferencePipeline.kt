/*
 * Simulated inference: processFrame takes caller-supplied detections, keeps those at or above
 * confidenceThreshold and wraps them with a rising frame index, the model name and the given
 * latency.
 */
package app.cyrinix.probe.ai

import java.util.concurrent.atomic.AtomicLong

/**
 * Pipeline de inferência tática.
 * Numera os quadros e filtra as detecções pelo limiar de confiança.
 */
class TacticalAiInferencePipeline(
    val activeModelName: String = "yolo11n-tactical.onnx",
    val confidenceThreshold: Float = 0.5f
) {
    /**
     * Incremented before use, so the first frame gets index 1; atomic, so concurrent calls never
     * share an index.
     */
    private val frameCounter = AtomicLong(0L)

    enum class TacticalObjectClass(val code: String, val label: String) {
        PERSON("PERS", "Person"),
        VEHICLE("VEH", "Vehicle"),
        VESSEL("VES", "Vessel"),
        DRONE("UAV", "Drone / UAV"),
        WEAPON("WEAP", "Weapon / Firearm"),
        FIRE_SMOKE("HAZ", "Fire / Smoke")
    }

    data class RawDetectionBox(
        val detectionId: String,
        val targetClass: TacticalObjectClass,
        val confidence: Float,
        val leftNorm: Float,   // 0.0 a 1.0
        val topNorm: Float,
        val rightNorm: Float,
        val bottomNorm: Float
    ) {
        /**
         * Midpoint of normalized edges, e.g. left 0.2 and right 0.6 give 0.4.
         */
        fun getCenterX(): Float = (leftNorm + rightNorm) / 2f
        fun getCenterY(): Float = (topNorm + bottomNorm) / 2f
    }

    data class InferenceFrameResult(
        val frameIndex: Long,
        val modelUsed: String,
        val inferenceLatencyMs: Long,
        val detections: List<RawDetectionBox>,
        val timestampEpochMs: Long = System.currentTimeMillis()
    )

    /**
     * Inferência simulada: recebe as detecções prontas e devolve o resultado do quadro.
     */
    fun processFrame(
        syntheticDetections: List<RawDetectionBox>? = null,
        frameLatencyMs: Long = 18L
    ): InferenceFrameResult {
        /**
         * Each call consumes an index, even when detections are null or all filtered out.
         */
        val index = frameCounter.incrementAndGet()
        
        // Filtragem por limiar de confiança
        val filtered = syntheticDetections?.filter { it.confidence >= confidenceThreshold } ?: emptyList()

        /**
         * The threshold is inclusive: at 0.5, a 0.5 box stays and 0.49 is dropped; null input
         * gives an empty list.
         */
        return InferenceFrameResult(
            frameIndex = index,
            modelUsed = activeModelName,
            inferenceLatencyMs = frameLatencyMs,
            detections = filtered
        )
    }
}
