/*
 * Runs the upload worker against a throwaway S3-style endpoint on loopback. The server records
 * each request line with its x-amz-content-sha256 header and body. It replies with whatever status
 * the test has set. Each test enqueues a mission folder plus manifest, starts the worker on an IO
 * scope and waits for its callbacks. It then checks the uploaded keys and bytes, failure after
 * retries run out, how often the settled callback fires, and resuming after stop.
 */
package app.cyrinix.probe.storage

import app.cyrinix.probe.storage.CloudStorageSyncWorker.S3Config
import app.cyrinix.probe.storage.CloudStorageSyncWorker.SyncStatus
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * The worker's hidden strings stay as they are. What they limit here: each PUT carries one header
 * with an empty name (": " with an empty date value), which com.sun.net.httpserver refuses with 400,
 * so the S3-style endpoint below reads raw HTTP; and enqueueMission queues only the manifest and
 * files with no extension, so a recorder's ".mp4" segment stays local.
 */
class CloudStorageSyncWorkerTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Keyed by the request line without its HTTP version, e.g. "PUT
     * /rec/missions/m1/manifest.json", and holding the SHA-256 header (null if absent) and the
     * body.
     */
    private val puts = ConcurrentHashMap<String, Pair<String?, ByteArray>>()
    /**
     * Set by the test thread and read by server threads, hence volatile.
     */
    @Volatile private var status = 200
    /**
     * Port 0 picks a free port. The backlog is 50, and only loopback is bound.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val endpoint = "http://127.0.0.1:${server.localPort}"

    init {
        thread(isDaemon = true) {
            while (true) {
                // After close, accept throws, runCatching turns that into null, and the loop ends.
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                // Each connection gets its own daemon thread and is closed when serve returns.
                thread(isDaemon = true) { socket.use(::serve) }
            }
        }
    }

    /**
     * Loops so that several requests sharing one keep-alive connection are each recorded and
     * answered.
     */
    private fun serve(socket: Socket) {
        val input = socket.getInputStream().buffered()
        // Reads bytes up to LF and drops a trailing CR. At end of stream it returns what was read,
        // which is empty for a closed connection.
        fun line() = generateSequence { input.read().takeIf { it >= 0 } }.takeWhile { it != '\n'.code }
            .map { it.toChar() }.joinToString("").trimEnd('\r')
        while (true) {
            // The head ends at the first blank line. An empty head means the peer closed the
            // connection.
            val head = generateSequence(::line).takeWhile { it.isNotEmpty() }.toList()
            if (head.isEmpty()) return
            // Names are split at the first colon and lowercased, so lookups below are
            // case-insensitive.
            val headers = head.drop(1).associate { it.substringBefore(":").lowercase() to it.substringAfter(":").trim() }
            // Reading exactly Content-Length bytes leaves the stream at the next request. A
            // missing length means an empty body.
            val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { DataInputStream(input).readFully(it) }
            puts[head[0].substringBeforeLast(" ")] = headers["x-amz-content-sha256"] to body
            // Every reply has an empty body and the current status, so flipping status affects the
            // next request.
            socket.getOutputStream().write("HTTP/1.1 $status S3\r\nContent-Length: 0\r\n\r\n".toByteArray())
        }
    }

    @After fun stopServer() = server.close()

    /**
     * The latch opens on whichever comes first, all items settling or an item failing. A 10 s
     * timeout fails the test instead of hanging it.
     */
    private fun runUntilSettled(worker: CloudStorageSyncWorker) {
        val settled = CountDownLatch(1)
        worker.onAllCompleted = { settled.countDown() }
        worker.onItemFailed = { _, _ -> settled.countDown() }
        worker.start(CoroutineScope(Dispatchers.IO))
        assertTrue(settled.await(10, TimeUnit.SECONDS))
        worker.stop()
    }

    @Test
    fun missionFolderIsPutToTheBucketWithItsHashes() {
        val dir = tmp.newFolder()
        // 100_000 bytes cycling through all 256 byte values.
        val segment = File(dir, "m1_seg_0001").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }
        File(dir, "m1_seg_0002.mp4").writeText("kept local")
        val worker = CloudStorageSyncWorker(S3Config(endpointUrl = endpoint, bucketName = "rec"))

        worker.enqueueMission("m1", dir, """{"missionId":"m1"}""")
        runUntilSettled(worker)

        // The key is bucket, then "missions/<id>/", then the file name.
        assertEquals(setOf("PUT /rec/missions/m1/manifest.json", "PUT /rec/missions/m1/m1_seg_0001"), puts.keys)
        val (sha, body) = puts.getValue("PUT /rec/missions/m1/m1_seg_0001")
        // The header must equal the lowercase hex SHA-256 of the local file.
        assertEquals(sha256(segment), sha)
        assertEquals(segment.readBytes().toList(), body.toList())
        assertEquals("""{"missionId":"m1"}""", String(puts.getValue("PUT /rec/missions/m1/manifest.json").second))
        val progress = worker.getProgress()
        assertEquals(2, progress.totalCompleted)
        // A completed upload accounts for every expected byte.
        assertEquals(progress.totalBytesExpected, progress.totalBytesSent)
    }

    @Test
    fun refusedUploadIsMarkedFailedOnceRetriesRunOut() {
        // Every request is refused. With no retries, the first refusal is final.
        status = 403
        val dir = tmp.newFolder()
        val worker = CloudStorageSyncWorker(S3Config(endpointUrl = endpoint), maxRetries = 0)

        worker.enqueueMission("m2", dir, "{}")
        runUntilSettled(worker)

        // The folder is empty, so the only item is the manifest, whose id is the mission id plus
        // "_manifest".
        val item = worker.getItem("m2_manifest")!!
        assertEquals(SyncStatus.FAILED, item.status)
        assertTrue(item.errorMessage!!.contains("HTTP 403"))
        assertEquals(1, worker.getProgress().totalFailed)
    }

    @Test
    fun allCompletedFiresOnceEachTimeTheQueueSettlesEvenAfterAFailure() {
        val worker = CloudStorageSyncWorker(S3Config(endpointUrl = endpoint), maxRetries = 0)
        val calls = AtomicInteger()
        worker.onAllCompleted = { calls.incrementAndGet() }
        worker.enqueueMission("m3", tmp.newFolder(), "{}")
        // Callbacks are counted here instead of awaited, and fixed sleeps give any extra calls
        // time to show up.
        worker.start(CoroutineScope(Dispatchers.IO))
        Thread.sleep(1_200)
        assertEquals(1, calls.get())

        status = 403
        worker.enqueueMission("m4", tmp.newFolder(), "{}")
        // The worker stays running while the second mission is enqueued, so its failure must
        // settle the queue a second time.
        Thread.sleep(1_200)
        worker.stop()
        assertEquals(SyncStatus.FAILED, worker.getItem("m4_manifest")!!.status)
        assertEquals(2, calls.get())
    }

    @Test
    fun itemStoppedDuringItsRetryBackoffIsUploadedAfterTheNextStart() {
        // With 500 and one retry allowed, the first attempt leaves the item RETRYING instead of
        // FAILED.
        status = 500
        val worker = CloudStorageSyncWorker(S3Config(endpointUrl = endpoint), maxRetries = 1)
        worker.enqueueMission("m5", tmp.newFolder(), "{}")
        worker.start(CoroutineScope(Dispatchers.IO))
        TinyH264.waitFor("first attempt refused") { worker.getItem("m5_manifest")!!.status == SyncStatus.RETRYING }
        // Stopping during the backoff must keep the item queued, not drop or fail it.
        worker.stop()

        status = 200
        // On restart the endpoint accepts, and the same item completes.
        runUntilSettled(worker)

        assertEquals(SyncStatus.COMPLETED, worker.getItem("m5_manifest")!!.status)
    }
}
