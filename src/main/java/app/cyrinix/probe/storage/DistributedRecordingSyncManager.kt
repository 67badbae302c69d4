package app.cyrinix.probe.storage

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Tracks the chunked upload progress of recording files.
 */
class DistributedRecordingSyncManager(
    val maxConcurrentUploads: Int = 2,
    val chunkSizeBytes: Int = 64 * 1024 // 64 KB chunks
) {

    data class SyncTask(
        val fileId: String,
        val fileName: String,
        val totalBytes: Long,
        val totalChunks: Int,
        var uploadedBytes: Long = 0L,
        var uploadedChunks: Int = 0,
        var status: SyncStatus = SyncStatus.QUEUED,
        val sha256Checksum: String,
        var retryCount: Int = 0,
        var lastAttemptEpochMs: Long = 0L
    )

    enum class SyncStatus {
        QUEUED, UPLOADING, PAUSED, COMPLETED, FAILED
    }

    private val tasks = ConcurrentHashMap<String, SyncTask>()
    private val totalBytesSynced = AtomicLong(0L)
    private val isNetworkAvailable = AtomicBoolean(true)

    /**
     * Queues a recording file for upload, replacing any task with the same ID.
     */
    fun queueFileUpload(fileId: String, fileName: String, totalBytes: Long, sha256: String): SyncTask {
        // Ceiling division, so a partial last chunk still counts. 150000 bytes at 65536 per chunk
        // gives 215535 / 65536 = 3 chunks. Zero bytes would give 0, so the result is raised to 1.
        val totalChunks = ((totalBytes + chunkSizeBytes - 1) / chunkSizeBytes).toInt().coerceAtLeast(1)
        val task = SyncTask(
            fileId = fileId,
            fileName = fileName,
            totalBytes = totalBytes,
            totalChunks = totalChunks,
            sha256Checksum = sha256
        )
        // A replaced task starts from zero progress, but bytes already added to the global total
        // stay counted.
        tasks[fileId] = task
        return task
    }

    /**
     * Notifies the manager when network connectivity availability changes.
     */
    fun setNetworkConnectivity(available: Boolean) {
        isNetworkAvailable.set(available)
        if (!available) {
            // Only UPLOADING tasks are paused; QUEUED ones keep their status.
            tasks.values.filter { it.status == SyncStatus.UPLOADING }.forEach {
                it.status = SyncStatus.PAUSED
            }
        }
    }

    /**
     * Processes the upload of the next chunk for the given file ID.
     * Returns false if the network is unavailable or the file is unknown, true otherwise.
     */
    fun uploadNextChunk(fileId: String, chunkData: ByteArray, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (!isNetworkAvailable.get()) return false

        val task = tasks[fileId] ?: return false
        // A completed task accepts further calls without adding to the byte counters.
        if (task.status == SyncStatus.COMPLETED) return true

        task.status = SyncStatus.UPLOADING
        task.lastAttemptEpochMs = nowMs

        // Count the chunk as transferred
        task.uploadedBytes += chunkData.size
        task.uploadedChunks++
        totalBytesSynced.addAndGet(chunkData.size.toLong())

        // Either limit finishes the task, so a short final chunk still completes it by count.
        if (task.uploadedBytes >= task.totalBytes || task.uploadedChunks >= task.totalChunks) {
            task.status = SyncStatus.COMPLETED
        }

        return true
    }

    /**
     * Records an upload attempt failure for a given file.
     */
    fun handleUploadFailure(fileId: String) {
        val task = tasks[fileId] ?: return
        // The counter goes up before the check, so failures one to five pause the task and the
        // sixth marks it FAILED.
        task.retryCount++
        if (task.retryCount > 5) {
            task.status = SyncStatus.FAILED
        } else {
            task.status = SyncStatus.PAUSED
        }
    }

    /**
     * Gets current backup state of a given recording file.
     */
    fun getTask(fileId: String): SyncTask? = tasks[fileId]

    /**
     * Returns amount of active uploads.
     */
    fun getActiveSyncCount(): Int = tasks.values.count { it.status == SyncStatus.UPLOADING }

    /**
     * Gets number of completed backups.
     */
    fun getCompletedSyncCount(): Int = tasks.values.count { it.status == SyncStatus.COMPLETED }

    /**
     * Retrieves total bytes transferred across all tasks.
     */
    fun getTotalSyncedBytesCount(): Long = totalBytesSynced.get()
}
