/*
 * Runs update checks against a loopback HTTP server and against a port with nothing listening,
 * then checks the reported status, the mission-active deferral of installs, and the JSON export of
 * the shared audit log. The audit logger is a global object, so each test reads its last entry
 * right after the action that wrote it.
 */
package app.cyrinix.probe.update

import app.cyrinix.probe.update.AppUpdateManager.UpdateStatus
import android.content.ContextWrapper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdateCheckTest {
    @Test
    fun sameVersionIsUpToDateAndAnUnreachableServerIsOffline() = runBlocking {
        // Port 0 lets the system choose a free loopback port, which is read back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/app/version") { ex ->
            val body = AppVersionInfo(4, "0.2.2", "http://127.0.0.1/app.apk", "ab".repeat(32)).toJson().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val manager = AppUpdateManager()
            val current = manager.checkForUpdates(4, sdkInt = 35, targetUrl = "http://127.0.0.1:${server.address.port}/api/app/version")
            assertEquals(UpdateStatus.UP_TO_DATE, current.status)

            // Binding port 0 and closing the socket straight away leaves a port with nothing
            // listening on it, so the check reports OFFLINE.
            val closedPort = ServerSocket(0).use { it.localPort }
            val offline = manager.checkForUpdates(4, sdkInt = 35, targetUrl = "http://127.0.0.1:$closedPort/api/app/version")
            assertEquals(UpdateStatus.OFFLINE, offline.status)
            assertNull(offline.versionInfo)
            assertEquals(UpdateAuditLogger.UpdateEventType.CHECK_COMPLETED_OFFLINE, UpdateAuditLogger.getEntries().last().eventType)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun recordedMissionSurvivesACheckAndDefersTheInstallPrompt() = runBlocking {
        val manager = AppUpdateManager()
        manager.setMissionActive(true)
        val closedPort = ServerSocket(0).use { it.localPort }
        // The mission-active flag is carried in the result even when the check is offline.
        assertTrue(manager.checkForUpdates(4, sdkInt = 35, targetUrl = "http://127.0.0.1:$closedPort/api/app/version").isMissionActive)

        val apk = File.createTempFile("update", ".apk").apply { deleteOnExit() }
        // While a mission is active, promptInstall returns false and logs a deferral; here it is
        // given a context wrapping null.
        assertFalse(manager.promptInstall(ContextWrapper(null), apk))
        assertEquals(UpdateAuditLogger.UpdateEventType.INSTALLATION_DEFERRED_MISSION_ACTIVE, UpdateAuditLogger.getEntries().last().eventType)
    }

    @Test
    fun exportedAuditLogStaysValidJsonWithQuotesAndLineBreaksInDetails() {
        // The details include quotes, a backslash and a newline, and each must be escaped for the
        // export to parse.
        val details = "refused: \"C:\\apk\"\nretry later"
        UpdateAuditLogger.logEvent(UpdateAuditLogger.UpdateEventType.DOWNLOAD_FAILED, details)

        val entries = JSONObject(UpdateAuditLogger.exportAuditLogJson()).getJSONArray("entries")
        assertEquals(details, entries.getJSONObject(entries.length() - 1).getString("details"))
    }
}
