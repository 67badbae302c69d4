package app.cyrinix.probe.contracts

import java.io.Serializable

/**
 * MissionRoleBinding — binds a user to a tactical role in a mission.
 */
data class MissionRoleBinding(
    val bindingId: String,
    val userId: String,
    val role: TacticalRole,
    val missionId: String,
    val scopeSector: String? = null,  // optional scope
    val assignedAtEpochMs: Long = System.currentTimeMillis(),
    val expiresAtEpochMs: Long = Long.MAX_VALUE,
    val isRevoked: Boolean = false
) : Serializable {
    /**
     * Expiry is exclusive, and revoked bindings are never valid. The assignment time is not
     * checked.
     */
    fun isValidAt(epochMs: Long): Boolean = !isRevoked && epochMs < expiresAtEpochMs
}
