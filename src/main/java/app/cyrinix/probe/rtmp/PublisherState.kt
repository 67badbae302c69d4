package app.cyrinix.probe.rtmp

/**
 * Estado da conexão atual com o publisher.
 */
data class PublisherState(
    val isConnected: Boolean = false,
    val remoteAddress: String = "",
    /** chave do stream, já mascarada para exibição. */
    val sanitizedStreamKey: String = "",
    val connectedAtEpochMs: Long = 0L,
)
