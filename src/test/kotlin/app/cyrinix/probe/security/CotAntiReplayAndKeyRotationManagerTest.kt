/*
 * Checks the CoT guard's replay window and mission-key rotation. Each event is judged against the
 * supplied current time. A UID may be accepted only once while it is in the window. Timestamps
 * must be within drift of now. Sequence numbers must increase per sender. A refused event does not
 * use up its UID. Rotating the key revokes the old one and makes the new one active.
 */
package app.cyrinix.probe.security

import app.cyrinix.probe.security.CotAntiReplayAndKeyRotationManager.CotEventHeader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CotAntiReplayAndKeyRotationManagerTest {
    /**
     * A fixed instant keeps the drift arithmetic below exact.
     */
    private val now = 1_700_000_000_000L
    private val cot = CotEventHeader("uid-1", "a-f-A-M-F-Q", 7, now, "node-A")

    @Test
    fun replayedCotIsRefused() {
        val guard = CotAntiReplayAndKeyRotationManager()
        assertTrue(guard.validateCotAntiReplay(cot, now).isSuccess)
        // The same UID 100 ms later is refused as a SecurityException inside the Result.
        assertTrue(guard.validateCotAntiReplay(cot, now + 100).exceptionOrNull() is SecurityException)
    }

    @Test
    fun uidsPastTheDriftWindowAreNotKept() {
        val guard = CotAntiReplayAndKeyRotationManager()
        (1..5L).forEach { guard.validateCotAntiReplay(cot.copy(uid = "uid-$it", sequenceNumber = it), now) }
        // The five UIDs are 6000 ms older than this event, past the drift window, so they are
        // purged when it is accepted.
        assertTrue(guard.validateCotAntiReplay(cot.copy(uid = "uid-9", sequenceNumber = 9, timestampEpochMs = now + 6000), now + 6000).isSuccess)

        // The UID window is private. It is read by reflection, and the size check works whether
        // the field holds a map or a set.
        val window = CotAntiReplayAndKeyRotationManager::class.java.getDeclaredField("processedUidWindow").apply { isAccessible = true }.get(guard)
        assertEquals(1, (window as? Map<*, *>)?.size ?: (window as Set<*>).size)
    }

    @Test
    fun staleOrOutOfSequenceCotIsRefusedWithoutUsingUpItsUidAndRotationRevokesTheOldKey() {
        val guard = CotAntiReplayAndKeyRotationManager()
        guard.validateCotAntiReplay(cot, now)
        // A new UID reusing sequence 7 from node-A is refused, because the sequence has to rise.
        assertTrue(guard.validateCotAntiReplay(cot.copy(uid = "uid-2"), now).isFailure)
        // 5001 ms in the past is 1 ms beyond the drift limit.
        assertTrue(guard.validateCotAntiReplay(cot.copy(uid = "uid-3", sequenceNumber = 8, timestampEpochMs = now - 5001), now).isFailure)
        // The same uid-3 now succeeds, so the stale refusal did not record it. A timestamp 5000 ms
        // ahead sits on the limit and is accepted.
        assertTrue(guard.validateCotAntiReplay(cot.copy(uid = "uid-3", sequenceNumber = 8, timestampEpochMs = now + 5000), now).isSuccess)
        // Sequence 1 is fine for node-B, since sequences are tracked per sender.
        assertTrue(guard.validateCotAntiReplay(cot.copy(uid = "uid-4", sequenceNumber = 1, senderNodeId = "node-B"), now).isSuccess)

        val old = guard.getActiveKey()
        // The returned key spans exactly the requested 60_000 ms lifetime.
        val fresh = guard.rotateMissionKey(lifetimeMs = 60_000)
        assertTrue(old.isRevoked)
        assertFalse(fresh.isRevoked)
        assertNotEquals(old.keyId, fresh.keyId)
        assertEquals(fresh, guard.getActiveKey())
        assertEquals(60_000L, fresh.expiresAtEpochMs - fresh.createdAtEpochMs)
    }
}
