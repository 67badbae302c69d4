/*
 * Registers and removes sources by ID and admits clients by token up to a fixed limit, freeing a
 * slot when a client is expelled.
 */
package app.cyrinix.probe.adapter

import app.cyrinix.probe.adapter.UnifiedSourceAdapterManager.ActiveSource
import app.cyrinix.probe.adapter.UnifiedSourceAdapterManager.AdapterType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UnifiedSourceAdapterManagerTest {

    @Test
    fun sourcesRegisterAndClientsAreAdmittedByTokenUpToTheLimit() {
        val manager = UnifiedSourceAdapterManager(maxConcurrentClients = 2)
        manager.registerSource(ActiveSource("cam-1", AdapterType.RTSP_STREAM, "Gate", "rtsp://cam/1"))
        // A second registration with the same ID replaces the first.
        manager.registerSource(ActiveSource("cam-1", AdapterType.RTSP_STREAM, "Gate (moved)", "rtsp://cam/2"))
        manager.registerSource(ActiveSource("uav-1", AdapterType.RTMP_STREAM, "UAV", "rtmp://0.0.0.0:1935/live"))
        manager.removeSource("uav-1")
        manager.addAdmissionToken("T1")

        assertEquals(listOf("Gate (moved)"), manager.getAllSources().map { it.displayName })
        assertTrue(manager.admitClient("10.0.0.2", "bad").exceptionOrNull() is SecurityException)
        val first = manager.admitClient("10.0.0.2", "T1").getOrThrow()
        manager.admitClient("10.0.0.3", "T1", role = "OPERATOR").getOrThrow()
        // With two clients admitted and a limit of 2, a third is refused with
        // IllegalStateException until one is expelled.
        assertTrue(manager.admitClient("10.0.0.4", "T1").exceptionOrNull() is IllegalStateException)
        assertTrue(manager.expelClient(first.sessionId))
        assertTrue(manager.admitClient("10.0.0.4", "T1").isSuccess)
        assertEquals(2, manager.getActiveClientsCount())
    }
}
