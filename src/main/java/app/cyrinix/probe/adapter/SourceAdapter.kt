package app.cyrinix.probe.adapter

import app.cyrinix.probe.media.H264NaluDemuxer
import kotlinx.coroutines.CoroutineScope

/**
 * Interface unificada que define o contrato de ingestão de mídia (Multi-Sources).
 * A camada consumidora não precisa saber se a origem é local, de rede (RTMP/RTSP)
 * ou do DJI MSDK.
 */
interface SourceAdapter {

    /**
     * Representa o estado atual do adaptador de origem.
     */
    enum class SourceState {
        /**
         * The RTMP adapter also falls back to IDLE when a snapshot shows the server not listening.
         */
        IDLE,           // Pronto, mas não inicializado
        INITIALIZING,   // Inicializando conexões/serviços
        CONNECTED,      // Conectado à fonte/publicador
        STREAMING,      // Recebendo/Processando quadros ativamente
        RECONNECTING,   // Tentando retomar conexão caída
        ERROR,          // Encontrou um problema
        /**
         * IDLE means not yet started. STOPPED is set after stop().
         */
        STOPPED         // Desligado
    }

    /**
     * Informações atualizadas sobre os streams.
     */
    data class SourceTelemetry(
        val sourceType: SourceType,
        val state: SourceState,
        val fps: Double = 0.0,
        val bitrateKbps: Int = 0,
        val width: Int = 0,
        val height: Int = 0,
        val totalBytes: Long = 0L,
        val totalFrames: Long = 0L,
        val sourceUri: String = "",
        val codec: String = "H.264",
        val errorMessage: String? = null,
        val reconnectCount: Int = 0,
        val lastFrameEpochMs: Long = 0L
    )

    enum class SourceType {
        /**
         * The telemetry sourceUri for this type includes the port and the sanitized stream key.
         */
        RTMP_SERVER,    // Recebendo RTMP como servidor
        RTSP_CLIENT,    // Conectando a câmeras IP RTSP
        SCREEN_CAPTURE, // Captura de tela local
        DJI_MSDK        // Feed do DJI MSDK
    }

    val sourceType: SourceType

    /**
     * This can differ from getTelemetry().state, which an implementation may derive separately.
     */
    fun getState(): SourceState

    /**
     * errorMessage defaults to null. The RTMP adapter reports failures only through onError.
     */
    fun getTelemetry(): SourceTelemetry

    /**
     * Inicia a origem de mídia.
     * @param scope Coroutine scope para lançar as corrotinas de longa duração
     */
    fun start(scope: CoroutineScope)

    /**
     * Encerra a origem.
     */
    fun stop()

    /**
     * Checa se o adaptador encontra-se em execução.
     */
    fun isActive(): Boolean

    // Listeners assíncronos para notificar a UI ou a pipeline de conversão
    var onFrameAvailable: ((H264NaluDemuxer.H264Frame) -> Unit)?
    var onTelemetryUpdated: ((SourceTelemetry) -> Unit)?
    var onError: ((Throwable, String) -> Unit)?
}
