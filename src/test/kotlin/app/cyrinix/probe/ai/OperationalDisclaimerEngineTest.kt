/*
 * Exercises the singleton audit engine, whose accepted disclaimer and logged events form a hash
 * chain that must verify, export as JSON that reads back, and fail verification once an entry is
 * edited or dropped. The engine is an object whose state outlives each test, so every test starts
 * and ends with an emptied log. The third test reaches the private list through reflection and
 * changes entries in place.
 */
package app.cyrinix.probe.ai

import app.cyrinix.probe.ai.OperationalDisclaimerEngine.AiAuditEventType
import app.cyrinix.probe.ai.OperationalDisclaimerEngine.AiAuditLogEntry
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OperationalDisclaimerEngineTest {

    /**
     * Because it runs both before and after each test, no leftover acceptance or entry reaches the
     * next test, including tests in other classes that share the same engine object.
     */
    @Before
    @After
    fun freshLog() {
        OperationalDisclaimerEngine.revokeDisclaimer()
        OperationalDisclaimerEngine.clearAuditLog()
    }

    // The engine offers no way to alter a stored entry, so reflection plays the attacker.
    @Suppress("UNCHECKED_CAST")
    private fun storedEntries() = OperationalDisclaimerEngine::class.java.getDeclaredField("logEntries")
        .apply { isAccessible = true }.get(OperationalDisclaimerEngine) as MutableList<AiAuditLogEntry>

    @Test
    fun acceptanceAndAuditChainVerifyAndExport() {
        // The acceptance writes the first entry itself: one acceptance plus one event gives
        // totalEntries 2 below.
        val record = OperationalDisclaimerEngine.acceptDisclaimer("VIPER-1", "UNIT-7")
        // No callsign is passed here, yet the exported entry 1 carries "VIPER-1", so the event
        // takes the callsign from the active acceptance. The quoted note checks that detail values
        // are escaped inside the export.
        OperationalDisclaimerEngine.logEvent(AiAuditEventType.TARGET_DETECTED, details = mapOf("class" to "VEHICLE", "note" to "say \"hi\""))

        assertTrue(OperationalDisclaimerEngine.verifyAuditLogIntegrity().isValid)

        val export = JSONObject(OperationalDisclaimerEngine.exportAuditLogJson())
        assertEquals(record.acceptanceId, export.getJSONObject("activeAcceptance").getString("acceptanceId"))
        val entries = export.getJSONArray("auditEntries")
        assertEquals(2, export.getInt("totalEntries"))
        assertEquals("VIPER-1", entries.getJSONObject(1).getString("operatorCallsign"))
        assertEquals("say \"hi\"", entries.getJSONObject(1).getJSONObject("details").getString("note"))
        // The chain rule is that each entry's previousEntryHash equals the entryHash of the entry
        // before it.
        assertEquals(entries.getJSONObject(0).getString("entryHash"), entries.getJSONObject(1).getString("previousEntryHash"))
    }

    @Test
    fun exportStaysValidJsonForACallsignWithQuotesAndBackslashes() {
        OperationalDisclaimerEngine.acceptDisclaimer("VI\"PER\\1", "UNIT \"7\"")

        val acceptance = JSONObject(OperationalDisclaimerEngine.exportAuditLogJson()).getJSONObject("activeAcceptance")
        assertEquals("VI\"PER\\1" to "UNIT \"7\"", acceptance.getString("operatorCallsign") to acceptance.getString("operatorUnit"))
    }

    @Test
    fun tamperedEntryIsFound() {
        OperationalDisclaimerEngine.logEvent(AiAuditEventType.AI_ENGINE_STARTED, "VIPER-1")
        OperationalDisclaimerEngine.logEvent(AiAuditEventType.INTRUSION_ALERT, "VIPER-1", mapOf("zone" to "NFZ-1"))
        OperationalDisclaimerEngine.logEvent(AiAuditEventType.AI_ENGINE_STOPPED, "VIPER-1")
        val entries = storedEntries()

        // The copy keeps the stored entryHash but has new details, so the hash no longer matches
        // the content. Exactly one error is expected, and its message names "índice 2" for the
        // entry at list position 1.
        entries[1] = entries[1].copy(details = mapOf("zone" to "NONE"))
        val edited = OperationalDisclaimerEngine.verifyAuditLogIntegrity()
        assertFalse(edited.isValid)
        assertEquals(1, edited.errors.size)
        assertTrue(edited.errors.single().contains("índice 2"))

        // The content edit is undone first, so the failure that follows comes from dropping the
        // first entry alone.
        entries[1] = entries[1].copy(details = mapOf("zone" to "NFZ-1"))
        entries.removeAt(0)
        assertFalse(OperationalDisclaimerEngine.verifyAuditLogIntegrity().isValid)
    }
}
