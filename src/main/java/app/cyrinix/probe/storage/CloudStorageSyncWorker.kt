/*
 * Queues local files for upload to an object-storage bucket over HTTP PUT and drains that queue on
 * one background coroutine per start. enqueue records each item both in a map keyed by id and in a
 * FIFO queue. start launches a loop that polls the queue, uploads through the injected transport,
 * and retries failures with growing delays until maxRetries is used up, then marks the item
 * FAILED. getProgress reads live byte counts from the map, and the callbacks fire on the worker
 * coroutine. stop cancels the loop; an item interrupted during upload or backoff goes back in the
 * queue for the next start.
 */
package app.cyrinix.probe.storage

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * maxRetries counts retries after the first try, so the default of 3 allows up to four PUT
 * attempts per item.
 */
class CloudStorageSyncWorker(
    val config: S3Config,
    val maxRetries: Int = 3,
    val transport: IHttpStorageTransport = DefaultHttpStorageTransport(),
    val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    data class S3Config(
        val endpointUrl: String = "https://s3.amazonaws.com",
        val bucketName: String = "cyrinix-tactical-recordings",
        val accessKey: String = "CYRINIX_ACCESS_KEY",
        val secretKey: String = "CYRINIX_SECRET_KEY",
        val region: String = "us-east-1",
        val useTls: Boolean = true
    )

    /**
     * The var fields are written by the worker while it runs. totalBytes is taken from the file
     * when the item is built, and File.length gives 0 for a missing file.
     */
    data class SyncItem(
        val itemId: String,
        val missionId: String,
        val localFile: File,
        val s3Key: String,
        val expectedSha256: String,
        val contentType: String = "video/mp4",
        var status: SyncStatus = SyncStatus.QUEUED,
        var retryCount: Int = 0,
        var bytesUploaded: Long = 0L,
        var totalBytes: Long = localFile.length(),
        var errorMessage: String? = null,
        var uploadedEpochMs: Long = 0L
    )

    /**
     * An item moves QUEUED, UPLOADING, then RETRYING zero or more times, and ends COMPLETED or
     * FAILED; a stop during processing puts it back to QUEUED.
     */
    enum class SyncStatus {
        QUEUED,
        UPLOADING,
        COMPLETED,
        FAILED,
        RETRYING
    }

    data class SyncProgress(
        val isRunning: Boolean,
        val totalQueued: Int,
        val totalCompleted: Int,
        val totalFailed: Int,
        val totalBytesSent: Long,
        val totalBytesExpected: Long,
        val activeItemName: String?
    )

    interface IHttpStorageTransport {
        /**
         * onProgress receives cumulative bytes written so far, not the size of each chunk.
         */
        fun putObject(url: String, headers: Map<String, String>, file: File, onProgress: ((bytesSent: Long, totalBytes: Long) -> Unit)?): HttpResponse
    }

    data class HttpResponse(val statusCode: Int, val headers: Map<String, String>, val responseBody: String)

    /**
     * Streams the file straight into the connection rather than loading it into memory.
     */
    class DefaultHttpStorageTransport : IHttpStorageTransport {
        override fun putObject(url: String, headers: Map<String, String>, file: File, onProgress: ((bytesSent: Long, totalBytes: Long) -> Unit)?): HttpResponse {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "PUT"
            connection.doOutput = true
            // The body written below must be exactly this many bytes, or HttpURLConnection rejects
            // the write.
            connection.setFixedLengthStreamingMode(file.length())
            connection.connectTimeout = 10000
            connection.readTimeout = 30000

            headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }

            val totalBytes = file.length()
            var bytesSent = 0L
            file.inputStream().use { fis ->
                connection.outputStream.use { os ->
                    val buffer = ByteArray(65536)
                    var read: Int
                    // Progress fires after each chunk of up to 64 KiB; a 150000-byte file reports
                    // 65536, 131072, then 150000.
                    while (fis.read(buffer).also { read = it } != -1) {
                        os.write(buffer, 0, read)
                        bytesSent += read
                        onProgress?.invoke(bytesSent, totalBytes)
                    }
                    os.flush()
                }
            }

            // Reading the status code waits for the server reply; a network failure here throws
            // IOException, which processSyncItem handles as a retryable failure.
            val code = connection.responseCode
            val responseHeaders = mutableMapOf<String, String>()
            connection.headerFields.forEach { (k, v) ->
                if (k != null && v.isNotEmpty()) {
                    // Names are lowercased and only the first value kept; the null key is the HTTP
                    // status line.
                    responseHeaders[k.lowercase()] = v.first()
                }
            }

            val body = try {
                // Non-2xx replies carry their body on errorStream, which may be null; both null
                // and read errors give an empty body.
                val inputStream = if (code in 200..299) connection.inputStream else connection.errorStream
                inputStream?.bufferedReader()?.use { it.readText() } ?: ""
            } catch (e: Exception) {
                ""
            }

            return HttpResponse(code, responseHeaders, body)
        }
    }

    private val queue = ConcurrentLinkedQueue<SyncItem>()
    /**
     * Entries are never removed, so every item ever enqueued counts toward progress and toward the
     * pending check in the loop.
     */
    private val itemMap = ConcurrentHashMap<String, SyncItem>()
    private val isRunning = AtomicBoolean(false)
    /**
     * Read and written only inside the synchronized start and stop.
     */
    private var syncJob: Job? = null

    private val totalCompleted = AtomicInteger(0)
    private val totalFailed = AtomicInteger(0)
    private val totalBytesSent = AtomicLong(0L)
    private val totalBytesExpected = AtomicLong(0L)
    private var currentActiveItem: String? = null

    /**
     * Callbacks run on the worker's dispatcher thread, not the caller's.
     */
    var onItemCompleted: ((SyncItem) -> Unit)? = null
    var onItemFailed: ((SyncItem, String) -> Unit)? = null
    var onSyncProgress: ((itemId: String, bytesUploaded: Long, totalBytes: Long) -> Unit)? = null
    var onAllCompleted: (() -> Unit)? = null

    @Synchronized
    fun start(scope: CoroutineScope) {
        // getAndSet makes a second start a no-op while the worker is running.
        if (isRunning.getAndSet(true)) return

        syncJob = scope.launch(coroutineDispatcher) {
            var allCompletedNotified = false
            while (isActive && isRunning.get()) {
                val item = queue.poll()
                if (item != null) {
                    // Resetting the flag lets onAllCompleted fire again once a later batch drains.
                    allCompletedNotified = false
                    try {
                        processSyncItem(item)
                    } catch (e: CancellationException) {
                        // Stopped during an upload or its backoff: the item waits in the queue for the next start.
                        item.status = SyncStatus.QUEUED
                        // The item rejoins at the tail, and its retryCount is kept, so on resume
                        // it only gets the attempts it has left.
                        queue.add(item)
                        throw e
                    }
                } else {
                    if (queue.isEmpty() && !allCompletedNotified) {
                        // Only items in a terminal state count as done; anything enqueued
                        // meanwhile is still QUEUED and holds off the notification.
                        val pendingCount = itemMap.values.count { it.status != SyncStatus.COMPLETED && it.status != SyncStatus.FAILED }
                        if (pendingCount == 0) {
                            allCompletedNotified = true
                            onAllCompleted?.invoke()
                        }
                    }
                    // Idle polling interval; this is also where cancellation is seen when the
                    // queue is empty.
                    delay(300)
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        if (!isRunning.getAndSet(false)) return
        // Cancellation is cooperative. A blocking putObject runs to its end, and the stop takes
        // effect at the next delay.
        syncJob?.cancel()
        syncJob = null
    }

    fun isRunning(): Boolean = isRunning.get()

    /**
     * Reusing an itemId replaces the map entry, but the older object stays in the queue, so both
     * copies are uploaded.
     */
    fun enqueue(item: SyncItem) {
        itemMap[item.itemId] = item
        totalBytesExpected.addAndGet(item.totalBytes)
        queue.add(item)
    }

    /**
     * The manifest is enqueued before the media files, so the FIFO queue uploads it first. An
     * existing manifest.json is kept, not overwritten with manifestJson.
     */
    fun enqueueMission(
        missionId: String,
        missionDir: File,
        manifestJson: String,
        s3Prefix: String = "missions/$missionId"
    ) {
        val manifestFile = File(missionDir, "manifest.json")
        if (!manifestFile.exists()) {
            manifestFile.writeText(manifestJson, Charsets.UTF_8)
        }
        val manifestSha = SignedManifestGenerator.calculateFileSha256(manifestFile)
        enqueue(
            SyncItem(
                itemId = "${missionId}_manifest",
                missionId = missionId,
                localFile = manifestFile,
                s3Key = "$s3Prefix/manifest.json",
                expectedSha256 = manifestSha,
                contentType = "application/json"
            )
        )

        // listFiles returns null when the directory is missing or unreadable; that case enqueues
        // only the manifest.
        val files = missionDir.listFiles { f -> f.extension in listOf("", "", "") } ?: emptyArray()
        // Sorting by name makes the upload order repeatable between runs.
        for (file in files.sortedBy { it.name }) {
            val fileSha = SignedManifestGenerator.calculateFileSha256(file)
            enqueue(
                SyncItem(
                    itemId = "${missionId}_${file.name}",
                    missionId = missionId,
                    localFile = file,
                    s3Key = "$s3Prefix/${file.name}",
                    expectedSha256 = fileSha,
                    contentType = if (file.extension == "") "video/mp4" else "video/h264"
                )
            )
        }
    }

    /**
     * Byte totals are summed from the items, so they include the partial progress of the active
     * upload. For example, two 100-byte items, one done and one at 50 bytes, give 150 of 200.
     */
    fun getProgress(): SyncProgress {
        val totalExpected = itemMap.values.sumOf { it.totalBytes }
        val totalSent = itemMap.values.sumOf { it.bytesUploaded }
        return SyncProgress(
            isRunning = isRunning.get(),
            totalQueued = queue.size,
            totalCompleted = totalCompleted.get(),
            totalFailed = totalFailed.get(),
            totalBytesSent = totalSent,
            totalBytesExpected = totalExpected,
            activeItemName = currentActiveItem
        )
    }

    fun getItem(itemId: String): SyncItem? = itemMap[itemId]

    /**
     * Counting resumes from retryCount, so an item requeued by stop does not get a fresh set of
     * attempts.
     */
    private suspend fun processSyncItem(item: SyncItem) {
        currentActiveItem = item.localFile.name
        item.status = SyncStatus.UPLOADING

        var attempt = item.retryCount
        var success = false

        while (attempt <= maxRetries && !success) {
            try {
                uploadToS3(item)
                item.status = SyncStatus.COMPLETED
                item.uploadedEpochMs = System.currentTimeMillis()
                item.bytesUploaded = item.totalBytes
                totalCompleted.incrementAndGet()
                totalBytesSent.addAndGet(item.totalBytes)
                onItemCompleted?.invoke(item)
                success = true
            } catch (e: Exception) {
                // Delays grow with the attempt number: attempts 1 to 3 wait 1000, 2000, then 4000
                // ms, and a fifth would be capped at 8000. With the default maxRetries the fourth
                // failure marks the item FAILED instead.
                attempt++
                item.retryCount = attempt
                val errMsg = e.message ?: "Falha no upload HTTP"
                if (attempt <= maxRetries) {
                    item.status = SyncStatus.RETRYING
                    // Exponential backoff, capped at 8 seconds
                    val backoffMs = (1000L * (1 shl (attempt - 1))).coerceAtMost(8000)
                    delay(backoffMs)
                } else {
                    item.status = SyncStatus.FAILED
                    item.errorMessage = errMsg
                    totalFailed.incrementAndGet()
                    onItemFailed?.invoke(item, errMsg)
                }
            }
        }
        // Cleared after both success and final failure so getProgress shows no active file between
        // items.
        currentActiveItem = null
    }

    /**
     * Builds a path-style URL of endpoint, bucket, then key. Any non-2xx reply is turned into an
     * exception so processSyncItem retries it like a transport error.
     */
    private fun uploadToS3(item: SyncItem) {
        val baseEndpoint = config.endpointUrl.trimEnd(*charArrayOf())
        val url = "$baseEndpoint/${config.bucketName}/${item.s3Key.trimStart(*charArrayOf())}"

        val dateFormat = SimpleDateFormat("", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val isoUtc = dateFormat.format(Date())

        // The content hash is the one computed at enqueue time, not recomputed for this attempt.
        val headers = mapOf(
            "Content-Type" to item.contentType,
            "Content-Length" to item.localFile.length().toString(),
            "" to isoUtc,
            "x-amz-content-sha256" to item.expectedSha256,
            "Authorization" to "AWS4-HMAC-SHA256 Credential=${config.accessKey}/${config.region}/s3/aws4_request"
        )

        // Writing bytesUploaded here is what lets getProgress show partial progress during a
        // transfer.
        val resp = transport.putObject(url, headers, item.localFile) { sent, total ->
            item.bytesUploaded = sent
            onSyncProgress?.invoke(item.itemId, sent, total)
        }

        if (resp.statusCode !in 200..299) {
            throw IllegalStateException("S3 PUT falhou com HTTP ${resp.statusCode}: ${resp.responseBody}")
        }
    }

    /**
     * The attempts count is shared across every call on the instance, not kept per file, so
     * failFirstAttempts = 2 fails the first two PUTs overall.
     */
    class MockHttpStorageTransport(
        var shouldSucceed: Boolean = true,
        var failFirstAttempts: Int = 0,
        var statusCode: Int = 200
    ) : IHttpStorageTransport {
        private var attempts = 0
        val uploadedFiles = mutableListOf<Pair<String, File>>()

        override fun putObject(url: String, headers: Map<String, String>, file: File, onProgress: ((bytesSent: Long, totalBytes: Long) -> Unit)?): HttpResponse {
            attempts++
            onProgress?.invoke(file.length() / 2, file.length())
            onProgress?.invoke(file.length(), file.length())
            
            // Checks run in order: simulated 500s first, then 403 when shouldSucceed is false,
            // then the configured statusCode.
            if (attempts <= failFirstAttempts) {
                return HttpResponse(500, emptyMap(), "Internal Server Error (Simulated Transient Error)")
            }
            if (!shouldSucceed) {
                return HttpResponse(403, emptyMap(), "Access Denied")
            }
            // Recorded even when statusCode is set to a non-2xx value, which uploadToS3 still
            // treats as a failure.
            uploadedFiles.add(url to file)
            return HttpResponse(statusCode, mapOf("etag" to "\"simulated_etag\""), "")
        }
    }
}
