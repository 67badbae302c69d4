package app.cyrinix.probe.rtmp

/**
 * Snapshot do estado do probe RTMP: servidor, publisher, vídeo anunciado,
 * contagem de reconexões e logs recentes.
 */
data class ProbeSnapshot(
    val server: ServerState = ServerState(),
    val publisher: PublisherState = PublisherState(),
    val video: VideoStreamInfo = VideoStreamInfo(),
    val reconnectCount: Int = 0,
    val recentLogs: List<String> = emptyList(),
)
