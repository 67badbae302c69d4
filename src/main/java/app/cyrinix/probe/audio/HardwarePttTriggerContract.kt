package app.cyrinix.probe.audio

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks the push-to-talk (PTT) state driven by hardware or software buttons
 * and keeps a history of every trigger event.
 */
class HardwarePttTriggerContract {

    enum class PttDeviceType {
        BLE_TACTICAL_BUTTON,
        WIRED_HEADSET_INLINE_SWITCH,
        SOFTWARE_UI_BUTTON
    }

    data class PttTriggerEvent(
        val deviceType: PttDeviceType,
        val isPressed: Boolean,
        val epochMs: Long = System.currentTimeMillis()
    )

    var isPttEngaged = false
        private set

    private val eventHistory = CopyOnWriteArrayList<PttTriggerEvent>()

    /**
     * Injects a physical or virtual PTT button state mapping.
     */
    fun onPhysicalButtonChanged(deviceType: PttDeviceType, isPressed: Boolean): PttTriggerEvent {
        // Last event wins across all devices: a release from any device clears isPttEngaged even
        // while another device still reports its button pressed.
        isPttEngaged = isPressed
        val event = PttTriggerEvent(deviceType, isPressed)
        eventHistory.add(event)
        return event
    }

    /**
     * Returns a snapshot copy, so events added afterwards never appear in a list already handed
     * out.
     */
    fun getHistory(): List<PttTriggerEvent> = eventHistory.toList()
}
