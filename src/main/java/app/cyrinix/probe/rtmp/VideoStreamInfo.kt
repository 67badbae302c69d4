/*
 * Video figures for one snapshot; RtmpServer sets every field, using "—" and zeros without a
 * publisher.
 */
package app.cyrinix.probe.rtmp

data class VideoStreamInfo(
    val codec: String = "Desconhecido",
    val width: Int = 0,
    val height: Int = 0,
    val fps: Double = 0.0,
    val bitrateKbps: Int = 0,
    val totalBytes: Long = 0,
    val totalFrames: Long = 0
)
