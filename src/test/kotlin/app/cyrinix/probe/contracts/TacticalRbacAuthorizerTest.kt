/*
 * Checks the role-based authorizer: decisions depend on role and action name, and a binding is
 * limited by its sector scope, its expiry time and its revocation flag. Every binding here expires
 * at 1000 ms, and checks run at 10 ms unless stated.
 */
package app.cyrinix.probe.contracts

import org.junit.Assert.*
import org.junit.Test

class TacticalRbacAuthorizerTest {

    private fun binding(role: TacticalRole, sector: String? = null) =
        MissionRoleBinding("b", "u", role, "m", sector, assignedAtEpochMs = 0L, expiresAtEpochMs = 1_000L)

    @Test
    fun decisionsFollowRoleAction() {
        val decisions = listOf(
            Triple(TacticalRole.OBSERVER, "VIEW_MAP", true),
            Triple(TacticalRole.OPERATOR_C2, "CONFIRM_AI_TARGET", true),
            Triple(TacticalRole.AUDITOR, "READ_ALL_AUDIT_LOGS", true),
            Triple(TacticalRole.TECH_ADMIN, "VIEW_AUTHORIZED_FEEDS", false),
            Triple(TacticalRole.TECH_ADMIN, "EMERGENCY_ZEROIZE", true),
            Triple(TacticalRole.COMMANDER_C2, "view_map", false),
            Triple(TacticalRole.COMMANDER_C2, "LAUNCH", false)
        )
        // Action names match case-sensitively: "view_map" is refused. An unknown action such as
        // "LAUNCH" is refused even for a commander, and TECH_ADMIN may zeroize but not view feeds.
        decisions.forEach { (role, action, expected) ->
            assertEquals("$role $action", expected, TacticalRbacAuthorizer.isActionAuthorized(binding(role), action, nowEpochMs = 10L))
        }
    }

    @Test
    fun sectorScopeExpiryAndRevocationLimitABinding() {
        val pilot = binding(TacticalRole.PILOT, "S1")
        // A pilot bound to S1 is refused in S2, but an OPERATOR_C2 bound to S1 is allowed there,
        // so the sector bound is not applied to every role.
        assertTrue(TacticalRbacAuthorizer.isActionAuthorized(pilot, "TAP_TO_DESIGNATE", "S1", 10L))
        assertFalse(TacticalRbacAuthorizer.isActionAuthorized(pilot, "TAP_TO_DESIGNATE", "S2", 10L))
        assertTrue(TacticalRbacAuthorizer.isActionAuthorized(binding(TacticalRole.OPERATOR_C2, "S1"), "TAP_TO_DESIGNATE", "S2", 10L))

        // A check at exactly expiresAtEpochMs (1000) is refused, so the expiry is exclusive.
        assertFalse(TacticalRbacAuthorizer.isActionAuthorized(pilot, "VIEW_MAP", nowEpochMs = 1_000L))
        assertFalse(TacticalRbacAuthorizer.isActionAuthorized(pilot.copy(isRevoked = true), "VIEW_MAP", nowEpochMs = 10L))
    }
}
