package app.cyrinix.probe.ai

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Human authorization checkpoint for target engagement proposals.
 * Stores proposals and records signed operator acceptances with audit hashes.
 */
class HumanInTheLoopAcceptanceEngine {
    
    data class TargetEngagementProposal(
        val proposalId: String,
        val targetTrackId: Long,
        val targetClass: String,
        val locationLat: Double,
        val locationLon: Double,
        val confidenceScore: Double,
        val recommendedAction: String,
        val generatedEpochMs: Long = System.currentTimeMillis()
    )

    data class SignedHumanAcceptance(
        val proposalId: String,
        val operatorCallsign: String,
        val operatorPinDigest: String, // Salted PBKDF2 digest of operator PIN, as "salt:hash" in hex
        val termsAccepted: Boolean,
        val signedEpochMs: Long = System.currentTimeMillis(),
        val auditSha256: String // Hash of proposal id, callsign, PIN digest and target track id
    )

    private val proposals = ConcurrentHashMap<String, TargetEngagementProposal>()
    private val signedAcceptances = ConcurrentHashMap<String, SignedHumanAcceptance>()

    /**
     * Registers a proposed engagement, replacing any earlier one with the same id. A changed
     * proposal drops the acceptance given to the earlier one.
     */
    fun submitProposal(proposal: TargetEngagementProposal) {
        if (proposals.put(proposal.proposalId, proposal) != proposal) signedAcceptances.remove(proposal.proposalId)
    }

    /**
     * Records an operator's acceptance of a known proposal.
     * Returns null if the proposal is unknown or the operator declines; a decline withdraws any
     * earlier acceptance.
     */
    fun signAcceptance(
        proposalId: String,
        operatorCallsign: String,
        operatorPin: String,
        accept: Boolean
    ): SignedHumanAcceptance? {
        val proposal = proposals[proposalId] ?: return null
        if (!accept) {
            signedAcceptances.remove(proposalId)
            return null
        }

        val pinDigest = computePinDigest(operatorPin)
        val payload = "$proposalId:$operatorCallsign:$pinDigest:${proposal.targetTrackId}"
        val auditHash = computeSha256(payload)

        val acceptance = SignedHumanAcceptance(
            proposalId = proposalId,
            operatorCallsign = operatorCallsign,
            operatorPinDigest = pinDigest,
            termsAccepted = true,
            auditSha256 = auditHash
        )
        signedAcceptances[proposalId] = acceptance
        return acceptance
    }

    /**
     * Confirms that a target proposal has been authorized by the human operator.
     */
    fun isProposalAuthorized(proposalId: String): Boolean {
        return signedAcceptances[proposalId]?.termsAccepted == true
    }

    /**
     * Gets details of a specific manual operator acceptance.
     */
    fun getSignedAcceptance(proposalId: String): SignedHumanAcceptance? {
        return signedAcceptances[proposalId]
    }

    private fun computePinDigest(pin: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val spec = PBEKeySpec(pin.toCharArray(), salt, 100_000, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return salt.joinToString("") { "%02x".format(it) } + ":" + hash.joinToString("") { "%02x".format(it) }
    }

    private fun computeSha256(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
