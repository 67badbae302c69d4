package app.cyrinix.probe.storage

import java.util.concurrent.ConcurrentHashMap

/**
 * Object representing an immutable, WORM (Write Once Read Many) storage layout for cold tier files.
 */
class WormColdTierStorageEngine(
    val defaultRetentionDays: Int = 30
) {
    enum class StorageTier { HOT_ACTIVE_SSD, COLD_ARCHIVAL_STORAGE }

    data class WormFileRecord(
        val fileId: String,
        val filePath: String,
        val sha256Checksum: String,
        val sizeBytes: Long,
        val writtenEpochMs: Long,
        val retentionExpiryEpochMs: Long,
        var tier: StorageTier = StorageTier.HOT_ACTIVE_SSD,
        val isWormLocked: Boolean = true
    ) {
        /**
         * Checks if the object retention period has elapsed
         */
        fun isRetentionExpired(nowMs: Long = System.currentTimeMillis()): Boolean {
            // The check is inclusive: at exactly retentionExpiryEpochMs the record counts as
            // expired.
            return nowMs >= retentionExpiryEpochMs
        }
    }

    // In-memory WORM index and lifecycle manifest
    private val files = ConcurrentHashMap<String, WormFileRecord>()

    /**
     * Registers a capture/buffer file in the active hot storage tier.
     * Once a file is indexed in the WORM manifest, it cannot be overwritten or deleted
     * until its retention expiry timestamp is reached.
     */
    fun commitWormFile(
        fileId: String,
        filePath: String,
        sha256Checksum: String,
        sizeBytes: Long,
        retentionDays: Int = defaultRetentionDays,
        nowMs: Long = System.currentTimeMillis()
    ): WormFileRecord? {
        // Enforce immutability: Check if an active record with same ID exists
        if (files.containsKey(fileId)) {
            // A duplicate fileId leaves the existing record unchanged, even if it is expired or
            // cold.
            return null
        }

        // retentionDays is multiplied by 24L first, so the product is computed as a Long and
        // cannot overflow Int. For example, 30 days is 2,592,000,000 ms, which is above
        // Int.MAX_VALUE.
        val retentionDurationMs = retentionDays * 24L * 60L * 60L * 1000L
        val record = WormFileRecord(
            fileId = fileId,
            filePath = filePath,
            sha256Checksum = sha256Checksum,
            sizeBytes = sizeBytes,
            writtenEpochMs = nowMs,
            retentionExpiryEpochMs = nowMs + retentionDurationMs,
            tier = StorageTier.HOT_ACTIVE_SSD
        )

        // putIfAbsent keeps the first record when two commits of the same id race past the check.
        if (files.putIfAbsent(fileId, record) != null) return null
        return record
    }

    /**
     * Migrates a file to Cold Archival storage.
     */
    fun migrateToColdTier(fileId: String): Boolean {
        val record = files[fileId] ?: return false
        // This changes the shared record in place, so records already returned by getRecord or
        // getAllWormRecords show the new tier. Retention expiry is not checked here.
        record.tier = StorageTier.COLD_ARCHIVAL_STORAGE
        return true
    }

    /**
     * Deletes a file only once its retention period has elapsed
     */
    fun deleteExpiredFile(fileId: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        val record = files[fileId] ?: return false
        if (!record.isRetentionExpired(nowMs)) {
            return false
        }
        // This is the only place that removes a record from the manifest.
        files.remove(fileId)
        return true
    }

    /**
     * Finds record in manifest
     */
    fun getRecord(fileId: String): WormFileRecord? = files[fileId]

    /**
     * Snapshot of all records in the manifest
     */
    fun getAllWormRecords(): List<WormFileRecord> = files.values.toList()

    fun getTotalHotTierBytes(): Long = files.values.filter { it.tier == StorageTier.HOT_ACTIVE_SSD }.sumOf { it.sizeBytes }

    fun getTotalColdTierBytes(): Long = files.values.filter { it.tier == StorageTier.COLD_ARCHIVAL_STORAGE }.sumOf { it.sizeBytes }
}
