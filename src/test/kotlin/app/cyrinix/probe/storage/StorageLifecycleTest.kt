/*
 * Covers three storage components that hold their state in memory: chunked upload tasks that react
 * to connectivity and repeated failures, a quota-bound ring buffer whose eviction skips locked
 * files, and a WORM index that refuses rewrites and early deletes while tracking the hot and cold
 * tiers. Each test drives one component through a sequence of calls and checks its state after
 * each step.
 */
package app.cyrinix.probe.storage

import app.cyrinix.probe.storage.DistributedRecordingSyncManager.SyncStatus
import app.cyrinix.probe.storage.RingBufferStorageLifecycleManager.StoredFile
import app.cyrinix.probe.storage.WormColdTierStorageEngine.StorageTier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StorageLifecycleTest {

    @Test
    fun chunkedUploadPausesOfflineResumesAndFailsAfterSixErrors() {
        val sync = DistributedRecordingSyncManager(chunkSizeBytes = 65536)
        // 150 000 bytes at 65 536 bytes per chunk is 2.29 chunks, rounded up to 3. The last chunk
        // is 150 000 − 131 072 = 18 928 bytes.
        assertEquals(3, sync.queueFileUpload("f1", "m1_seg_0001.mp4", 150_000, "h1").totalChunks)

        assertTrue(sync.uploadNextChunk("f1", ByteArray(65536)))
        // Losing connectivity moves the running task to PAUSED, and chunk uploads are refused
        // while offline.
        sync.setNetworkConnectivity(false)
        assertEquals(SyncStatus.PAUSED, sync.getTask("f1")!!.status)
        assertFalse(sync.uploadNextChunk("f1", ByteArray(65536)))
        sync.setNetworkConnectivity(true)
        sync.uploadNextChunk("f1", ByteArray(65536))
        sync.uploadNextChunk("f1", ByteArray(18928))
        assertEquals(SyncStatus.COMPLETED, sync.getTask("f1")!!.status)
        // Only accepted chunks count: 65 536 + 65 536 + 18 928 = 150 000. The chunk refused while
        // offline is not added.
        assertEquals(150_000L, sync.getTotalSyncedBytesCount())
        assertFalse(sync.uploadNextChunk("unknown", ByteArray(1)))

        sync.queueFileUpload("f2", "m1_seg_0002.mp4", 10, "h2")
        // Five failures only pause the task; the sixth marks it FAILED.
        repeat(5) { sync.handleUploadFailure("f2") }
        assertEquals(SyncStatus.PAUSED, sync.getTask("f2")!!.status)
        sync.handleUploadFailure("f2")
        assertEquals(SyncStatus.FAILED, sync.getTask("f2")!!.status)
    }

    @Test
    fun ringBufferEvictsOldestUnlockedFilesOverQuota() {
        val ring = RingBufferStorageLifecycleManager(maxQuotaBytes = 100)
        ring.registerFile(StoredFile("a", "/rec/a", 40, 1))
        ring.registerFile(StoredFile("b", "/rec/b", 40, 2))
        ring.lockFile("a")
        // With a locked (40) and b and c at 40 each, usage reaches 120 > 100, so the oldest
        // unlocked file, b, is evicted.
        ring.registerFile(StoredFile("c", "/rec/c", 40, 3))

        assertEquals(listOf("a", "c"), ring.getAllFiles().map { it.fileId })
        // After d is added, usage is 130 with c evicted. a is locked, so d itself, the newest
        // file, is evicted too, which leaves 40 bytes.
        ring.registerFile(StoredFile("d", "/rec/d", 90, 4))
        assertEquals(listOf("a"), ring.getAllFiles().map { it.fileId })
        assertEquals(40L, ring.getTotalUsedBytes())
        // Locking a file that has been evicted returns false.
        assertFalse(ring.lockFile("b"))
    }

    @Test
    fun wormIndexRefusesRewritesAndEarlyDeletesAndTracksTiers() {
        val worm = WormColdTierStorageEngine()
        val day = 24L * 3600 * 1000
        // The default retention is 30 days from nowMs.
        assertEquals(30 * day, worm.commitWormFile("f1", "/rec/f1", "h1", 100, nowMs = 0)!!.retentionExpiryEpochMs)
        worm.commitWormFile("f2", "/rec/f2", "h2", 50, retentionDays = 1, nowMs = 0)
        // Committing an existing id again returns null and leaves the first record as it was.
        assertNull(worm.commitWormFile("f1", "/rec/other", "h9", 1, nowMs = 0))

        assertTrue(worm.migrateToColdTier("f1"))
        // After migration f1's 100 bytes are counted as cold, and f2's 50 bytes stay hot.
        assertEquals(50L to 100L, worm.getTotalHotTierBytes() to worm.getTotalColdTierBytes())
        // Deletion is allowed at the expiry instant itself and refused one millisecond earlier.
        assertFalse(worm.deleteExpiredFile("f2", nowMs = day - 1))
        assertTrue(worm.deleteExpiredFile("f2", nowMs = day))
        assertEquals(listOf("f1"), worm.getAllWormRecords().map { it.fileId })
        assertEquals(StorageTier.COLD_ARCHIVAL_STORAGE, worm.getRecord("f1")!!.tier)
    }
}
