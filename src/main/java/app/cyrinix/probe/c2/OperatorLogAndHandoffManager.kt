/*
 * Keeps an in-memory record of operator actions and shift handoffs that can be written and read
 * from several threads. executeShiftHandoff signs the handoff with the device key, stores the
 * record, then adds an acceptance entry to the action log through logAction, so each handoff adds
 * one item to both lists. Readers get copies through the two getters.
 */
package app.cyrinix.probe.c2

import app.cyrinix.probe.security.AndroidKeyStoreManager
import java.util.concurrent.CopyOnWriteArrayList

class OperatorLogAndHandoffManager {

    /**
     * CopyOnWriteArrayList allows adds and reads from several threads without locking; nothing
     * here removes entries, so both lists only grow.
     */
    private val actionLogs = CopyOnWriteArrayList<OperatorActionEntry>()
    private val shiftHandoffs = CopyOnWriteArrayList<ShiftHandoffRecord>()

    data class OperatorActionEntry(
        val actionId: String,
        val operatorId: String,
        val operatorCallsign: String,
        val actionType: String,
        val details: String,
        val timestampEpochMs: Long = System.currentTimeMillis()
    )

    data class ShiftHandoffRecord(
        val handoffId: String,
        val outgoingOperatorId: String,
        val incomingOperatorId: String,
        val handoverNotes: String,
        val activeThreatsCount: Int,
        val activeDronesCount: Int,
        val timestampEpochMs: Long,
        val handoffSignature: String
    )

    fun logAction(operatorId: String, callsign: String, actionType: String, details: String) {
        // actionId comes from System.nanoTime, which is not a wall-clock time; timestampEpochMs
        // takes its default from the current time.
        val entry = OperatorActionEntry(
            actionId = "act-${System.nanoTime()}",
            operatorId = operatorId,
            operatorCallsign = callsign,
            actionType = actionType,
            details = details
        )
        actionLogs.add(entry)
    }

    fun executeShiftHandoff(
        outgoingId: String,
        incomingId: String,
        notes: String,
        activeThreats: Int,
        activeDrones: Int,
        timestampEpochMs: Long = System.currentTimeMillis()
    ): ShiftHandoffRecord {
        // The signature covers only the two ids and the timestamp, e.g. "a", "b", 1000 signs
        // "HANDOFF-a-TO-b-1000", with the device key as hex SHA256withECDSA.
        val signature = AndroidKeyStoreManager.signData("HANDOFF-$outgoingId-TO-$incomingId-$timestampEpochMs".toByteArray())
            .joinToString("") { "%02x".format(it) }
        // handoffId uses the current time, not the timestampEpochMs argument, so the two differ
        // when a caller passes an earlier timestamp.
        val record = ShiftHandoffRecord(
            handoffId = "handoff-${System.currentTimeMillis()}",
            outgoingOperatorId = outgoingId,
            incomingOperatorId = incomingId,
            handoverNotes = notes,
            activeThreatsCount = activeThreats,
            activeDronesCount = activeDrones,
            timestampEpochMs = timestampEpochMs,
            handoffSignature = signature
        )
        shiftHandoffs.add(record)

        // If signData throws, neither the record nor this log entry is added.
        logAction(
            operatorId = incomingId,
            callsign = "HANDOFF-RECEIVER",
            actionType = "SHIFT_HANDOFF_ACCEPTED",
            details = "Turno assumido com $activeThreats ameaças e $activeDrones drones."
        )

        return record
    }

    fun getActionLogs(): List<OperatorActionEntry> {
        // toList returns a copy, so callers cannot change the stored list.
        return actionLogs.toList()
    }

    fun getHandoffs(): List<ShiftHandoffRecord> {
        return shiftHandoffs.toList()
    }
}
