package app.cyrinix.probe.update

import android.content.Intent
import android.widget.ProgressBar
import app.cyrinix.probe.AppDriver
import app.cyrinix.probe.MainActivity
import app.cyrinix.probe.R
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The update card against the stand-in update server (stubs/update/UpdateServer.java, run as its own process). */
@RunWith(RobolectricTestRunner::class)
class AppUpdateScreenTest {
    private val apk = File("target/update-test/app.apk").apply { parentFile!!.mkdirs(); writeBytes(Random(1).nextBytes(300_000)) }
    private val port = ServerSocket(0).use { it.localPort }
    private val server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/update/UpdateServer.java", "$port", apk.path, "5", "0.2.3")
        .redirectErrorStream(true).redirectOutput(File("target/update-stub.log")).start()

    @After
    fun tearDown() {
        server.destroy()
        System.clearProperty("probe.update.endpoint")
    }

    /** Index of the first entry whose hash or link to the one before does not hold, or -1. */
    private fun firstBrokenEntry(entries: List<UpdateAuditLogger.UpdateAuditEntry>) = entries.indices.firstOrNull { i ->
        val e = entries[i]
        val payload = "${e.index}|${e.timestampIso}|${e.epochMs}|${e.eventType}|${e.details}|${e.targetVersionCode}|" +
            "${e.targetVersionName}|${e.targetSha256}|${e.operatorId}|${e.previousHash}"
        e.previousHash != (if (i == 0) "0".repeat(64) else entries[i - 1].entryHash) ||
            e.entryHash != Sha256Verifier.computeSha256(payload.toByteArray())
    } ?: -1

    @Test
    fun updateIsCheckedDownloadedVerifiedAndHandedToTheInstallerFromTheScreen() {
        val deadline = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            assertTrue("stub did not start", server.isAlive && System.currentTimeMillis() < deadline)
            Thread.sleep(200)
        }
        System.setProperty("probe.update.endpoint", "http://127.0.0.1:$port/api/app/version")
        UpdateAuditLogger.clearLogs()
        val app = AppDriver(MainActivity::class.java)
        val status = { app.text(R.id.tvUpdateStatusDetails) }
        val started = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals("Installed: v0.2.2 (code 4)", app.text(R.id.tvCurrentVersion))

        app.click(R.id.btnCheckUpdate)
        app.waitFor { status().startsWith("Update: UPDATE_AVAILABLE, server v0.2.3 (code 5)") }
        val sha = Sha256Verifier.computeSha256(apk)
        assertEquals("SHA-256 $sha", app.text(R.id.tvUpdateSha256))

        app.click(R.id.btnDownloadInstallUpdate)
        app.waitFor { status().startsWith("Update: INSTALLING") }
        assertEquals("SHA-256 $sha (verified)", app.text(R.id.tvUpdateSha256))
        assertEquals(100, app.activity.findViewById<ProgressBar>(R.id.progressBarUpdate)!!.progress)
        val install = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://app.cyrinix.probe.fileprovider/updates/cyrinix-update-v0.2.3.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val opened = app.activity.contentResolver.openInputStream(install.data!!)!!
        assertEquals(sha, Sha256Verifier.computeSha256(opened))
        runCatching { opened.close() } // the fd release needs --add-opens java.base/java.io under Java 17 (Robolectric)

        // The file on the server changes after the stub announced its SHA-256: the download is refused.
        apk.writeBytes(Random(2).nextBytes(300_000))
        app.click(R.id.btnCheckUpdate)
        app.waitFor { status().startsWith("Update: UPDATE_AVAILABLE") }
        app.click(R.id.btnDownloadInstallUpdate)
        app.waitFor { status().startsWith("Update: ERROR") }
        assertTrue(status().contains("SHA256_MISMATCH_REJECTED"))
        assertNull(started.nextStartedActivity)
        assertFalse(File(app.activity.cacheDir, "updates/cyrinix-update-v0.2.3.apk").exists())

        val entries = UpdateAuditLogger.getEntries()
        assertEquals(-1, firstBrokenEntry(entries))
        assertEquals(3, firstBrokenEntry(entries.toMutableList().apply { this[3] = this[3].copy(details = "altered") }))
        app.stopAll()
    }
}
