package app.cyrinix.probe.map

import java.security.MessageDigest

/**
 * Cyrinix MapEvidenceAndEcoModeManager
 * Handles chain-of-custody SHA-256 evidence stamping
 * and the ECO MODE render frame-rate cap.
 */
class MapEvidenceAndEcoModeManager {

    data class MapEvidenceRecord(
        val evidenceId: String,
        val fileName: String,
        val mgrsCenter: String,
        val timestampEpochMs: Long,
        val captureType: String,    // defaults to "SNAPSHOT_PNG"
        val operatorCallsign: String,
        val sha256Checksum: String,
        val metadataJson: String
    )

    private var isEcoModeActive = false
    private var ecoTargetFps = 5
    private var nominalFps = 60

    /**
     * Activates or deactivates ECO Mode and sets its target frame rate.
     */
    fun setEconomicMode(active: Boolean, targetFps: Int = 5) {
        // targetFps is kept even when deactivating and is read by currentRenderFps only while
        // active.
        this.isEcoModeActive = active
        this.ecoTargetFps = targetFps
    }

    val isEconomicModeActive: Boolean
        get() = isEcoModeActive

    /**
     * Builds an evidence record stamped with a chain-of-custody timestamp and hash.
     */
    fun createEvidenceRecord(
        captureBytes: ByteArray,
        mgrsCenter: String,
        operatorCallsign: String,
        captureType: String = "SNAPSHOT_PNG",
        timestampEpochMs: Long = System.currentTimeMillis()
    ): MapEvidenceRecord {
        val sha256 = computeSha256(captureBytes)
        // The id comes from the clock at call time, not from timestampEpochMs, so a
        // caller-supplied timestamp will not match it.
        val evidenceId = "evid-${System.currentTimeMillis()}"
        // Only spaces are replaced, e.g. "33T WN 123 456" gives "..._33T_WN_123_456.png"; other
        // characters pass through.
        val fileName = "CYRINIX_EVIDENCE_${evidenceId}_${mgrsCenter.replace(" ", "_")}.png"

        // Only the two caller strings need escaping; the timestamp is a bare number and the hash
        // is hex.
        val metadata = "{\"mgrs\":\"${jsonEscape(mgrsCenter)}\",\"operator\":\"${jsonEscape(operatorCallsign)}\"," +
            "\"t\":$timestampEpochMs,\"sha256\":\"$sha256\"}"

        return MapEvidenceRecord(
            evidenceId = evidenceId,
            fileName = fileName,
            mgrsCenter = mgrsCenter,
            timestampEpochMs = timestampEpochMs,
            captureType = captureType,
            operatorCallsign = operatorCallsign,
            sha256Checksum = sha256,
            metadataJson = metadata
        )
    }

    // Escapes backslashes and quotes so values cannot break out of a JSON string.
    private fun jsonEscape(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun computeSha256(data: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(data)
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Current target rendering refresh rate in FPS.
     */
    val currentRenderFps: Int
        get() = if (isEcoModeActive) ecoTargetFps else nominalFps
}
