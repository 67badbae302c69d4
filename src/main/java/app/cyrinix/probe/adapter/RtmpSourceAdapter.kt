/*
 * Wraps an RTMP server as a SourceAdapter. The server's snapshot callback, registered at
 * construction, caches the latest snapshot, maps it onto a SourceState and pushes fresh telemetry
 * to the listener. start and stop are guarded by an atomic run flag, so repeated calls are
 * ignored. start also rewires the shared demuxer so each extracted frame goes to the media hub
 * first and then to onFrameAvailable.
 */
package app.cyrinix.probe.adapter

import app.cyrinix.probe.media.H264NaluDemuxer
import app.cyrinix.probe.media.MediaHub
import app.cyrinix.probe.rtmp.ProbeSnapshot
import app.cyrinix.probe.rtmp.RtmpServer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * Adaptador para receber streams sob o protocolo RTMP.
 * Encapsula o servidor de rede e repassa seus eventos pelos callbacks do adaptador.
 */
class RtmpSourceAdapter(val port: Int = 1935, private val rtmpServer: RtmpServer = RtmpServer(port)) : SourceAdapter {

    override val sourceType: SourceAdapter.SourceType = SourceAdapter.SourceType.RTMP_SERVER

    private val currentState = AtomicReference(SourceAdapter.SourceState.IDLE)
    private val isRunning = AtomicBoolean(false)

    override var onFrameAvailable: ((H264NaluDemuxer.H264Frame) -> Unit)? = null
    override var onTelemetryUpdated: ((SourceAdapter.SourceTelemetry) -> Unit)? = null
    override var onError: ((Throwable, String) -> Unit)? = null

    /**
     * Replaced whole on each server update and starts as an empty snapshot, so telemetry can be
     * built before the first update.
     */
    private var lastSnapshot: ProbeSnapshot = ProbeSnapshot()

    init {
        // Registra o callback de atualização do servidor RTMP
        rtmpServer.onSnapshotUpdated = { snapshot ->
            lastSnapshot = snapshot
            handleSnapshotUpdate(snapshot)
        }
    }

    override fun getState(): SourceAdapter.SourceState {
        return currentState.get()
    }

    override fun getTelemetry(): SourceAdapter.SourceTelemetry {
        // Read once into a local so every telemetry field comes from the same snapshot, even if an
        // update lands mid-call.
        val snap = lastSnapshot
        
        val isConnected = snap.publisher.isConnected
        // A publisher that is connected but has sent zero frames counts as CONNECTED, not
        // STREAMING.
        val isStreaming = isConnected && snap.video.totalFrames > 0
        // Order matters: a stopped adapter reports STOPPED even if the cached snapshot still shows
        // a connected publisher. The stored state is used only when running, not listening and not
        // connected.
        val state = when {
            !isRunning.get() -> SourceAdapter.SourceState.STOPPED
            isStreaming -> SourceAdapter.SourceState.STREAMING
            isConnected -> SourceAdapter.SourceState.CONNECTED
            snap.server.isListening -> SourceAdapter.SourceState.INITIALIZING
            else -> currentState.get()
        }

        // While streaming, lastFrameEpochMs is the time of this call, not when the last frame
        // arrived.
        return SourceAdapter.SourceTelemetry(
            sourceType = sourceType,
            state = state,
            fps = snap.video.fps,
            bitrateKbps = snap.video.bitrateKbps,
            width = snap.video.width,
            height = snap.video.height,
            totalBytes = snap.video.totalBytes,
            totalFrames = snap.video.totalFrames,
            sourceUri = "rtmp://0.0.0.0:$port/${snap.publisher.sanitizedStreamKey}",
            codec = snap.video.codec,
            reconnectCount = snap.reconnectCount,
            lastFrameEpochMs = if (isStreaming) System.currentTimeMillis() else 0L
        )
    }

    override fun isActive(): Boolean {
        return isRunning.get() && rtmpServer.isRunning()
    }

    override fun start(scope: CoroutineScope) {
        // getAndSet turns a second start into a no-op until stop clears the flag.
        if (isRunning.getAndSet(true)) return

        currentState.set(SourceAdapter.SourceState.INITIALIZING)
        notifyTelemetry()

        // Conecta o callback de demux ao hub global de mídia
        MediaHub.demuxer.onFrameExtracted = { frame ->
            MediaHub.feedDirectFrame(frame)
            onFrameAvailable?.invoke(frame)
        }

        try {
            rtmpServer.start(scope)
            // A failed bind may already have set IDLE from the server's own thread; keep it.
            currentState.compareAndSet(SourceAdapter.SourceState.INITIALIZING, SourceAdapter.SourceState.CONNECTED)
            notifyTelemetry()
        } catch (e: Exception) {
            // isRunning stays true after a failed start, so stop must run before start can try
            // again.
            currentState.set(SourceAdapter.SourceState.ERROR)
            onError?.invoke(e, "Falha ao iniciar listener RTMP na porta $port")
            notifyTelemetry()
        }
    }

    override fun stop() {
        if (!isRunning.getAndSet(false)) return

        try {
            rtmpServer.stop()
        } catch (e: Exception) {
            onError?.invoke(e, "Erro ao parar RTMP Server")
        } finally {
            // STOPPED is set even when stopping the server threw.
            currentState.set(SourceAdapter.SourceState.STOPPED)
            notifyTelemetry()
        }
    }

    /**
     * Uses the same mapping as getTelemetry but ignores the run flag and falls back to IDLE. It
     * overwrites whatever start or stop set, so a late snapshot can replace STOPPED.
     */
    private fun handleSnapshotUpdate(snapshot: ProbeSnapshot) {
        val nextState = when {
            snapshot.publisher.isConnected && snapshot.video.totalFrames > 0 -> SourceAdapter.SourceState.STREAMING
            snapshot.publisher.isConnected -> SourceAdapter.SourceState.CONNECTED
            snapshot.server.isListening -> SourceAdapter.SourceState.INITIALIZING
            else -> SourceAdapter.SourceState.IDLE
        }
        currentState.set(nextState)
        notifyTelemetry()
    }

    private fun notifyTelemetry() {
        onTelemetryUpdated?.invoke(getTelemetry())
    }
}
