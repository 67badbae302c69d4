/*
 * Holds an immutable snapshot of relay state; all defaults describe a disabled, unconnected relay
 * that has sent nothing.
 */
package app.cyrinix.probe.cloud

data class CloudRelayStatus(
    val isEnabled: Boolean = false,
    val isConnected: Boolean = false,
    val targetUrl: String = "",
    val bitrateKbps: Int = 0,
    val totalBytesSent: Long = 0,
    val reconnectCount: Int = 0,
    val lastError: String? = null,
)
