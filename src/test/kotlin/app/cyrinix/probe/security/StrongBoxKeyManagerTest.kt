/*
 * Checks that generated mission keys report the requested protection level, and that deleting one
 * alias leaves the others in place.
 */
package app.cyrinix.probe.security

import app.cyrinix.probe.security.StrongBoxKeyManager.SecurityLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StrongBoxKeyManagerTest {

    @Test
    fun missionKeysRecordTheRequestedLevelUntilDeleted() {
        val keys = StrongBoxKeyManager()
        // With default arguments, StrongBox is required and reported.
        assertEquals(SecurityLevel.STRONGBOX_HARDWARE, keys.generateMissionKey("mission-1").securityLevel)
        val tee = keys.generateMissionKey("mission-2", algorithm = "AES", requireStrongBox = false)
        assertEquals(SecurityLevel.TRUSTED_EXECUTION_ENVIRONMENT_TEE, tee.securityLevel)
        // A key that does not require StrongBox falls back to the TEE level, which still counts as
        // hardware-backed.
        assertTrue(tee.isHardwareBacked)

        assertTrue(keys.deleteKey("mission-1"))
        assertFalse(keys.hasKey("mission-1"))
        assertTrue(keys.hasKey("mission-2"))
    }
}
