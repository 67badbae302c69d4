/*
 * Keeps three pieces of in-memory state for an operator console: video slots sized by the current
 * layout, active threats keyed by id with a computed risk score, and a log of dispatch orders.
 * Changing the layout rebuilds every slot, so feed assignments and focus must be applied again
 * after setLayout. Threats are scored once when registered and read back sorted by that score,
 * while orders are stored as given and later flagged acknowledged by id. The getters return new
 * lists, but the slot and order objects in them are the same mutable instances.
 */
package app.cyrinix.probe.c2

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * C2VideoMatrixEngine: Manages multi-source video matrix slots, prioritized threat/target tracking,
 * and dispatch orders for command-and-control operations.
 */
class C2VideoMatrixEngine {

    /**
     * maxFeeds is how many slots setLayout creates, so FOCUS_1_PLUS_N gives five.
     */
    enum class MatrixLayoutMode(val maxFeeds: Int) {
        SINGLE_1X1(1),
        DUAL_PIP(2),
        GRID_2X2(4),
        GRID_3X3(9),
        FOCUS_1_PLUS_N(5)
    }

    /**
     * The multiplier adds multiplier times 5 to the risk score, so CRITICAL adds 50 and INFO adds
     * 5.
     */
    enum class ThreatLevel(val scoreMultiplier: Double) {
        INFO(1.0),
        LOW(2.0),
        MEDIUM(5.0),
        HIGH(8.0),
        CRITICAL(10.0)
    }

    data class ThreatCard(
        val threatId: String,
        val targetClass: String,
        val detectedEpochMs: Long,
        val latitude: Double,
        val longitude: Double,
        val velocityKmh: Double,
        val confidence: Double,
        val inGeofenceBreach: Boolean,
        val threatLevel: ThreatLevel,
        val calculatedRiskScore: Double
    )

    data class DispatchOrder(
        val orderId: String,
        val missionId: String,
        val targetThreatId: String?,
        val description: String,
        val assignedUnitCallsign: String,
        val issuedEpochMs: Long = System.currentTimeMillis(),
        var isAcknowledged: Boolean = false
    )

    data class VideoSlot(
        val slotIndex: Int,
        var sourceId: String? = null,
        var sourceAlias: String = "Slot $slotIndex",
        var isFocused: Boolean = false,
        var isAudioMuted: Boolean = true
    )

    private val activeThreats = ConcurrentHashMap<String, ThreatCard>()
    private val dispatchLog = CopyOnWriteArrayList<DispatchOrder>()
    /**
     * Unlike the concurrent collections above, this is a plain list, and setLayout replaces its
     * whole contents.
     */
    private val slots = mutableListOf<VideoSlot>()

    var currentLayout: MatrixLayoutMode = MatrixLayoutMode.GRID_2X2
        private set

    /**
     * Builds the four GRID_2X2 slots so slot calls work before any layout is chosen.
     */
    init {
        setLayout(currentLayout)
    }

    fun setLayout(layout: MatrixLayoutMode) {
        currentLayout = layout
        // Clearing drops all feed assignments. Slot 0 gets focus, and aliases count from 1 ("Slot
        // 1") while slotIndex counts from 0.
        slots.clear()
        for (i in 0 until layout.maxFeeds) {
            slots.add(VideoSlot(slotIndex = i, sourceAlias = "Slot ${i + 1}", isFocused = (i == 0)))
        }
    }

    fun assignFeedToSlot(slotIndex: Int, sourceId: String, alias: String): Boolean {
        // An index outside the current layout's slots returns false and changes nothing.
        if (slotIndex !in slots.indices) return false
        val slot = slots[slotIndex]
        slot.sourceId = sourceId
        slot.sourceAlias = alias
        return true
    }

    fun setFocusedSlot(slotIndex: Int): Boolean {
        if (slotIndex !in slots.indices) return false
        // Clearing the flag on every other slot leaves exactly one slot focused.
        slots.forEachIndexed { i, s -> s.isFocused = (i == slotIndex) }
        return true
    }

    fun getSlots(): List<VideoSlot> = slots.toList()

    fun registerThreat(
        threatId: String,
        targetClass: String,
        latitude: Double,
        longitude: Double,
        velocityKmh: Double,
        confidence: Double,
        inGeofenceBreach: Boolean,
        detectedEpochMs: Long = System.currentTimeMillis()
    ): ThreatCard {
        // The first matching branch wins, so a geofence breach is CRITICAL for any class. Class
        // names match ignoring case, and a vehicle at exactly 80 km/h is still MEDIUM.
        val baseLevel = when {
            inGeofenceBreach -> ThreatLevel.CRITICAL
            targetClass.equals("drone", ignoreCase = true) -> ThreatLevel.HIGH
            targetClass.equals("vehicle", ignoreCase = true) && velocityKmh > 80.0 -> ThreatLevel.HIGH
            targetClass.equals("vehicle", ignoreCase = true) -> ThreatLevel.MEDIUM
            targetClass.equals("person", ignoreCase = true) -> ThreatLevel.LOW
            else -> ThreatLevel.INFO
        }

        // Example: a vehicle at 100 km/h with confidence 0.9 and no breach scores 45 + 0 + 20 + 40
        // = 105. The score has no upper cap.
        val riskScore = (confidence * 50.0) + (if (inGeofenceBreach) 50.0 else 0.0) +
                (velocityKmh * 0.2) + (baseLevel.scoreMultiplier * 5.0)

        val card = ThreatCard(
            threatId = threatId,
            targetClass = targetClass,
            detectedEpochMs = detectedEpochMs,
            latitude = latitude,
            longitude = longitude,
            velocityKmh = velocityKmh,
            confidence = confidence,
            inGeofenceBreach = inGeofenceBreach,
            threatLevel = baseLevel,
            calculatedRiskScore = riskScore
        )
        // A card registered under an existing id replaces the earlier one.
        activeThreats[threatId] = card
        return card
    }

    fun removeThreat(threatId: String) {
        activeThreats.remove(threatId)
    }

    fun getPrioritizedThreats(): List<ThreatCard> {
        // Builds a new sorted list on each call. Ties keep the map's iteration order, which is not
        // insertion order.
        return activeThreats.values.sortedByDescending { it.calculatedRiskScore }
    }

    fun issueDispatch(
        orderId: String,
        missionId: String,
        targetThreatId: String?,
        description: String,
        assignedUnitCallsign: String
    ): DispatchOrder {
        val order = DispatchOrder(
            orderId = orderId,
            missionId = missionId,
            targetThreatId = targetThreatId,
            description = description,
            assignedUnitCallsign = assignedUnitCallsign
        )
        // Duplicate orderIds are not rejected, so both orders are kept.
        dispatchLog.add(order)
        return order
    }

    fun acknowledgeDispatch(orderId: String): Boolean {
        // Only the first order with this id is marked, and an unknown id returns false.
        val order = dispatchLog.find { it.orderId == orderId } ?: return false
        order.isAcknowledged = true
        return true
    }

    fun getDispatchOrders(): List<DispatchOrder> = dispatchLog.toList()
}
