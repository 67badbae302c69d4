/*
 * Exercises mission-scoped role-based access. Grants can be limited to a sector or given a
 * lifetime. Some roles conflict. Revocation removes one role or all of them. Every grant, check
 * and revoke lands in an ordered audit log, including denied checks.
 */
package app.cyrinix.probe.rbac

import app.cyrinix.probe.contracts.TacticalRole
import org.junit.Assert.*
import org.junit.Test

class MissionRbacManagerTest {

    @Test
    fun grantedRoleAuthorizesUntilRevokedAndEveryDecisionIsAudited() {
        val rbac = MissionRbacManager("m1")
        // With scope "S1", designation is allowed only when the check names S1.
        rbac.grantRole("ana", TacticalRole.PILOT, scopeSector = "S1").getOrThrow()

        assertTrue(rbac.checkAuthorization("ana", "TAP_TO_DESIGNATE", "S1"))
        assertFalse(rbac.checkAuthorization("ana", "TAP_TO_DESIGNATE", "S2"))
        assertTrue(rbac.revokeAccess("ana"))
        assertFalse(rbac.checkAuthorization("ana", "VIEW_MAP"))

        // The log holds grants, checks and revocations in call order, and the denied S2 check and
        // post-revoke VIEW_MAP are recorded too.
        assertEquals(listOf("GRANT_ROLE", "TAP_TO_DESIGNATE", "TAP_TO_DESIGNATE", "REVOKE_ACCESS", "VIEW_MAP"), rbac.getAuditLogs().map { it.action })
        // The authorized flags line up one-to-one with the actions above. The successful grant and
        // revoke count as true.
        assertEquals(listOf(true, true, false, true, false), rbac.getAuditLogs().map { it.authorized })
    }

    @Test
    fun conflictingExpiredAndSingleRoleRevocationsAreRespected() {
        val rbac = MissionRbacManager("m1")
        rbac.grantRole("bo", TacticalRole.COMMANDER_C2).getOrThrow()
        // AUDITOR conflicts with the held COMMANDER_C2, so the grant returns a failed Result.
        assertTrue(rbac.grantRole("bo", TacticalRole.AUDITOR).isFailure)
        // The refused grant leaves no trace, and the audit-reading permission is still denied.
        assertFalse(rbac.checkAuthorization("bo", "READ_ALL_AUDIT_LOGS"))

        rbac.grantRole("bo", TacticalRole.OPERATOR_C2)
        // Passing a role removes only that role. OPERATOR_C2 stays, so END_MISSION is lost while
        // CONFIRM_AI_TARGET remains.
        assertTrue(rbac.revokeAccess("bo", TacticalRole.COMMANDER_C2))
        assertFalse(rbac.checkAuthorization("bo", "END_MISSION"))
        assertTrue(rbac.checkAuthorization("bo", "CONFIRM_AI_TARGET"))
        // Once COMMANDER_C2 is gone, the conflict no longer blocks AUDITOR.
        assertTrue(rbac.grantRole("bo", TacticalRole.AUDITOR).isSuccess)

        // A negative lifetime puts the expiry in the past, so even VIEW_MAP is denied.
        rbac.grantRole("cy", TacticalRole.COMMANDER_C2, expiresInMs = -1L)
        assertFalse(rbac.checkAuthorization("cy", "VIEW_MAP"))
        // Revoking a user with no grants returns false.
        assertFalse(rbac.revokeAccess("nobody"))
    }
}
