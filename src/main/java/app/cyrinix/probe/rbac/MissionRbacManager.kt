/*
 * Keeps role bindings per user for one mission and writes an audit entry for grants, revocations
 * and authorization checks. grantRole asks TacticalRbacAuthorizer whether the user's currently
 * valid roles plus the new role may coexist, then stores a binding stamped with the trusted clock.
 * revokeAccess swaps a user's list for revoked copies, and checkAuthorization tries each valid
 * binding until one permits the action. The three public operations lock the manager, while the
 * audit list has its own lock, so getAuditLogs never takes the manager lock.
 */
package app.cyrinix.probe.rbac

import app.cyrinix.probe.contracts.MissionRoleBinding
import app.cyrinix.probe.contracts.TacticalRbacAuthorizer
import app.cyrinix.probe.contracts.TacticalRole
import app.cyrinix.probe.time.TrustedTimeService
import java.util.concurrent.ConcurrentHashMap

class MissionRbacManager(
    val missionId: String,
    private val timeService: TrustedTimeService = TrustedTimeService()
) {
    /**
     * One immutable record per logged decision; role is whatever the caller logs, such as OBSERVER
     * when no single role applies.
     */
    data class AuditEntry(
        val entryId: String,
        val userId: String,
        val role: TacticalRole,
        val action: String,
        val targetSector: String?,
        val authorized: Boolean,
        val reason: String,
        val timestampEpochMs: Long
    )

    /**
     * Maps each user to every binding ever granted; entries are never removed, only replaced by
     * revoked copies, and validity is filtered when read.
     */
    private val userBindings = ConcurrentHashMap<String, MutableList<MissionRoleBinding>>()
    /**
     * Plain list that is not thread-safe, so every read and write goes through
     * synchronized(auditLogs).
     */
    private val auditLogs = mutableListOf<AuditEntry>()

    /**
     * Concede um papel a um operador.
     * Valida se a adição de um novo papel não causará conflito de separação de privilégios.
     */
    @Synchronized
    fun grantRole(
        userId: String,
        role: TacticalRole,
        scopeSector: String? = null,
        expiresInMs: Long = 24 * 3600_000L
    ): Result<MissionRoleBinding> {
        val now = timeService.now().epochMs
        
        // Verifica conflitos de papéis conflitantes
        val currentBindings = userBindings[userId]?.filter { it.isValidAt(now) }?.map { it.role }?.toSet() ?: emptySet()
        /**
         * Only roles whose bindings pass isValidAt(now) count; since this is a set, granting a
         * role already held leaves it unchanged and still adds a second binding.
         */
        val proposedRoles = currentBindings + role
        
        /**
         * On rejection nothing is stored, and the failure is logged as unauthorized with the same
         * timestamp.
         */
        if (!TacticalRbacAuthorizer.validateRoleConflict(proposedRoles)) {
            val err = "CONFLITO DE PAPÉIS PROIBIDO: Identidade não pode acumular COMMANDER_C2 e AUDITOR na mesma missão."
            logAction(userId, role, "GRANT_ROLE", scopeSector, false, err, now)
            return Result.failure(IllegalStateException(err))
        }

        /**
         * With the default expiry of 86,400,000 ms and now = 1,000, expiresAtEpochMs is
         * 86,401,000; two grants of one role in the same millisecond share an id.
         */
        val binding = MissionRoleBinding(
            bindingId = "rb-$userId-${role.name}-$now",
            userId = userId,
            role = role,
            missionId = missionId,
            scopeSector = scopeSector,
            assignedAtEpochMs = now,
            expiresAtEpochMs = now + expiresInMs,
            isRevoked = false
        )

        /**
         * The first grant for a user creates the list; the add runs under the method lock.
         */
        userBindings.computeIfAbsent(userId) { mutableListOf() }.add(binding)
        logAction(userId, role, "GRANT_ROLE", scopeSector, true, "Papel concedido com sucesso.", now)
        return Result.success(binding)
    }

    /**
     * Revoga imediatamente o acesso de um operador (todos os papéis ou apenas o papel indicado).
     */
    @Synchronized
    fun revokeAccess(userId: String, specificRole: TacticalRole? = null): Boolean {
        val now = timeService.now().epochMs
        val bindings = userBindings[userId] ?: return false
        var revokedAny = false
        
        // Builds new copies instead of changing bindings in place; revokedAny turns true on any
        // match, even a binding that has already expired or been revoked.
        val updatedList = bindings.map { binding ->
            if (specificRole == null || binding.role == specificRole) {
                revokedAny = true
                binding.copy(isRevoked = true)
            } else {
                binding
            }
        }.toMutableList()
        
        userBindings[userId] = updatedList
        // Logged as authorized even when nothing matched; OBSERVER stands in when every role is
        // revoked.
        logAction(userId, specificRole ?: TacticalRole.OBSERVER, "REVOKE_ACCESS", null, true, "Acesso revogado imediatamente.", now)
        return revokedAny
    }

    /**
     * Checa autorização tática para a ação solicitada.
     */
    @Synchronized
    fun checkAuthorization(
        userId: String,
        action: String,
        targetSector: String? = null
    ): Boolean {
        val now = timeService.now().epochMs
        val userRoles = userBindings[userId]?.filter { it.isValidAt(now) } ?: emptyList()
        
        if (userRoles.isEmpty()) {
            logAction(userId, TacticalRole.OBSERVER, action, targetSector, false, "Sem credenciais válidas ou expiradas.", now)
            return false
        }

        var authorized = false
        // Bindings are tried in grant order, and the first one that permits the action ends the
        // loop.
        for (binding in userRoles) {
            if (TacticalRbacAuthorizer.isActionAuthorized(binding, action, targetSector, now)) {
                authorized = true
                break
            }
        }

        // The logged role is the first valid binding's role, which need not be the binding that
        // granted the action.
        val primaryRole = userRoles.first().role
        val reason = if (authorized) {
            "Autorizado pelo papel $primaryRole"
        } else {
            "Ação negada para o papel $primaryRole no escopo solicitado"
        }
        
        logAction(userId, primaryRole, action, targetSector, authorized, reason, now)
        return authorized
    }

    /**
     * Retorna uma cópia imutável dos registros de auditoria.
     */
    fun getAuditLogs(): List<AuditEntry> = synchronized(auditLogs) { auditLogs.toList() }

    /**
     * entryId comes from System.nanoTime, not the clock; timestampEpochMs comes from the caller's
     * trusted time.
     */
    private fun logAction(
        userId: String,
        role: TacticalRole,
        action: String,
        targetSector: String?,
        authorized: Boolean,
        reason: String,
        timestamp: Long
    ) {
        val entry = AuditEntry(
            entryId = "audit-${System.nanoTime()}",
            userId = userId,
            role = role,
            action = action,
            targetSector = targetSector,
            authorized = authorized,
            reason = reason,
            timestampEpochMs = timestamp
        )
        synchronized(auditLogs) {
            auditLogs.add(entry)
        }
    }
}
