/*
 * Listener status carried in each snapshot; defaults describe an idle listener.
 */
package app.cyrinix.probe.rtmp

data class ServerState(
    val isListening: Boolean = false,
    val bindAddress: String = "0.0.0.0",
    val port: Int = 1935,
    val totalConnections: Int = 0
)
