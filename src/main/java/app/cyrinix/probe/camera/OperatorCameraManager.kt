package app.cyrinix.probe.camera

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * OperatorCameraManager - Gerencia de forma exclusiva o acesso ao hardware da câmera do celular.
 * 
 * Implementação:
 * 1. Usa a Camera2 API (android.hardware.camera2) para enviar frames à Surface de exibição
 *    e, opcionalmente, à Surface do codificador.
 * 2. Escolhe o tamanho de preview mais próximo da resolução alvo.
 * 3. Segurança concorrente: semáforo (cameraOpenCloseLock), synchronized e geração atômica de sessão
 *    descartam callbacks de sessões antigas.
 */
class OperatorCameraManager(
    private val context: Context,
    private val targetWidth: Int = 1920,
    private val targetHeight: Int = 1080,
    private val onCameraStateChanged: ((state: CameraState, message: String) -> Unit)? = null
) {

    enum class CameraState {
        /**
         * OPENING is reported once the device opens, and STREAMING only after the session is
         * configured.
         */
        CLOSED, OPENING, STREAMING, ERROR
    }

    enum class LensFacing(val camera2Id: Int) {
        BACK(CameraMetadata.LENS_FACING_BACK),
        FRONT(CameraMetadata.LENS_FACING_FRONT)
    }
    //@Volatile é obrigatório aqui pois a propriedade é lida de callbacks da ThreadPool do sistema
    @Volatile private var currentLensFacing: LensFacing = LensFacing.BACK
    //Bloqueio global para que chamadas a openCamera e closeCamera nunca se misturem.
    private val cameraOpenCloseLock = Semaphore(1)
    // Controle simples de estado para o streaming
    private val isStreaming = AtomicBoolean(false)
    // Schedulers internos (Threads de Handler nativas)
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null

    // CameraManager do sistema
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    // Ciclo de vida do hardware (Surface e Objetos Nativos)
    private var displaySurface: Surface? = null
    private var encoderSurface: Surface? = null // Surface para o codificador
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    
    //@Volatile é obrigatório aqui pois a propriedade é lida de callbacks da ThreadPool do sistema
    @Volatile private var currentCameraId: String? = null

    // Monitoramento de Resolução Ativa
    var selectedPreviewSize: Size = Size(targetWidth, targetHeight)
        private set

    // Builders de captura ativos
    private var previewRequestBuilder: CaptureRequest.Builder? = null

    // Gerações para descartar callbacks de aberturas e sessões antigas
    private val openLockGeneration = AtomicLong(NO_GENERATION)
    private val sessionGeneration = AtomicLong(0L)
    @Volatile private var isTorchOn: Boolean = false

    /**
     * Inicia o stream intermediário da câmera com Surfaces específicas:
     * - [displaySurface]: Surface fornecida pela Activity para mostrar em tempo real na tela.
     * - [encoderSurface]: Surface opcional do codificador.
     */
    @Synchronized
    fun start(displaySurface: Surface, encoderSurface: Surface? = null) {
        // Repeated calls with the same surfaces while streaming do nothing.
        if (isStreaming.get() && this.displaySurface == displaySurface && this.encoderSurface == encoderSurface) {
            return
        }
        // Raising the generation makes callbacks from any earlier open or session count as stale,
        // so they close what they receive.
        val generation = sessionGeneration.incrementAndGet()
        this.displaySurface = displaySurface
        this.encoderSurface = encoderSurface

        startBackgroundThread()

        try {
            if (!cameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Tempo limite esgotado ao bloquear abertura da câmera.")
            }
            // Records this generation as the holder. If tryAcquire timed out, this line never ran,
            // so releaseOpenLock in the catch blocks does nothing.
            openLockGeneration.set(generation)

            val cameraId = selectCameraId(currentLensFacing)
            if (cameraId == null) {
                // openCamera is never reached on this path, so no callback will free the lock.
                releaseOpenLock(generation)
                onCameraStateChanged?.invoke(CameraState.ERROR, "Nenhuma câmera compatível encontrada")
                return
            }
            currentCameraId = cameraId

            // Obtém as configurações de mapeamento da câmera selecionada
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            
            // Without a configuration map, selectedPreviewSize keeps its previous value, which
            // starts as the target size.
            if (map != null) {
                // Seleciona o tamanho de preview otimizado
                val previewSizes = map.getOutputSizes(SurfaceTexture::class.java)
                selectedPreviewSize = chooseOptimalSize(previewSizes, targetWidth, targetHeight)
            }

            // The lock stays held after this returns. One of the device callbacks releases it once
            // the open completes.
            cameraManager.openCamera(
                cameraId,
                stateCallbackFor(generation),
                backgroundHandler
            )
            
        } catch (securityException: SecurityException) {
            releaseOpenLock(generation)
            Log.e("OperatorCameraManager", "Permissão de câmera não concedida", securityException)
            onCameraStateChanged?.invoke(CameraState.ERROR, "Permissão de câmera necessária")
        } catch (e: Exception) {
            releaseOpenLock(generation)
            Log.e("OperatorCameraManager", "Falha ao abrir câmera", e)
            onCameraStateChanged?.invoke(CameraState.ERROR, "Falha ao inicializar: ${e.message}")
        }
    }

    @Synchronized
    fun updateEncoderSurface(newEncoderSurface: Surface?) {
        if (encoderSurface == newEncoderSurface) {
            return
        }
        encoderSurface = newEncoderSurface
        if (isStreaming.get() && cameraDevice != null) {
            // Reuses the current generation so the new session's callbacks are not dropped as
            // stale. When not streaming, the next session picks up the stored surface.
            createCameraPreviewSession(sessionGeneration.get())
        }
    }

    /**
     * Inverte a lente da câmera em tempo real.
     */
    fun switchCamera() {
        currentLensFacing = if (currentLensFacing == LensFacing.BACK) {
            LensFacing.FRONT
        } else {
            LensFacing.BACK
        }
        // Salva as surfaces atuais para recriar a sessão
        val currentDisplay = displaySurface
        val currentEncoder = encoderSurface
        
        // Reinicia o stream na próxima lente
        stop()
        // If no display surface was set, the lens is switched and the camera stays stopped.
        if (currentDisplay != null) {
            start(currentDisplay, currentEncoder)
        }
    }

    /**
     * Libera completamente o device da câmera e fecha todas as threads secundárias.
     */
    @Synchronized
    fun stop() {
        // Incremented before waiting on the lock. An open still in progress then sees a stale
        // generation in onOpened, releases the lock and closes its device, which lets this
        // tryAcquire succeed.
        sessionGeneration.incrementAndGet()
        var acquired = false
        try {
            // On timeout the shutdown goes ahead without the lock, and only a lock actually
            // acquired is released.
            acquired = cameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)
            isStreaming.set(false)

            captureSession?.close()
            captureSession = null

            cameraDevice?.close()
            cameraDevice = null

        } catch (e: Exception) {
            Log.w("OperatorCameraManager", "Erro ao encerrar câmera", e)
        } finally {
            if (acquired) {
                cameraOpenCloseLock.release()
            }
            stopBackgroundThread()
            onCameraStateChanged?.invoke(CameraState.CLOSED, "Câmera encerrada")
        }
    }

    /**
     * Informa se a câmera está transmitindo.
     */
    fun isRunning(): Boolean = isStreaming.get()

    // Cria a sessão final de captura da câmera para renderizar os frames
    @Synchronized
    private fun createCameraPreviewSession(generation: Long) {
        val capturedDevice = cameraDevice ?: return
        val handler = backgroundHandler ?: return
        val display = displaySurface ?: return

        try {
            captureSession?.close()
            captureSession = null

            val surfaces = ArrayList<Surface>()
            surfaces.add(display)
            val enc = encoderSurface
            // The same validity test guards the target below. Every request target has to be among
            // the session's surfaces.
            if (enc != null && enc.isValid) {
                surfaces.add(enc)
            }

            // Template de gravação com o display e, se válido, o encoder como alvos
            val builder = capturedDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)

            builder.addTarget(display)
            if (enc != null && enc.isValid) {
                builder.addTarget(enc)
            }

            // Foco contínuo para vídeo
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)

            builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)

            // Estabilização de Vídeo digital.
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)

            previewRequestBuilder = builder

            capturedDevice.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // The identity check also drops a session built on a device that has since
                    // been replaced.
                    if (sessionGeneration.get() != generation || cameraDevice !== capturedDevice) {
                        session.close()
                        return
                    }
                    captureSession = session
                    try {
                        val request = previewRequestBuilder?.build()
                        if (request != null) {
                            // Repeating Request contínuo
                            session.setRepeatingRequest(request, null, backgroundHandler)
                            // Streaming is marked only after the repeating request is accepted.
                            isStreaming.set(true)
                            onCameraStateChanged?.invoke(
                                CameraState.STREAMING, 
                                "Pass-Through ativo (${selectedPreviewSize.width}x${selectedPreviewSize.height})"
                            )
                        }
                    } catch (e: Exception) {
                        Log.e("OperatorCameraManager", "Falha ao iniciar capture request", e)
                        onCameraStateChanged?.invoke(CameraState.ERROR, "Erro no streaming: ${e.message}")
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    session.close()
                    if (sessionGeneration.get() != generation) {
                        return
                    }
                    isStreaming.set(false)
                    onCameraStateChanged?.invoke(CameraState.ERROR, "Falha na configuração de sessão da câmera")
                }
            }, handler)

        } catch (e: Exception) {
            Log.e("OperatorCameraManager", "Erro ao criar capture session", e)
            onCameraStateChanged?.invoke(CameraState.ERROR, "Erro de sessão: ${e.message}")
        }
    }

    private fun stateCallbackFor(generation: Long): CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // Released before the generation check, so a stale open still frees the lock.
            releaseOpenLock(generation)
            // The check and the store hold the instance lock, so stop() cannot run between them.
            synchronized(this@OperatorCameraManager) {
                if (sessionGeneration.get() != generation) {
                    camera.close()
                    return
                }
                cameraDevice = camera
            }
            onCameraStateChanged?.invoke(CameraState.OPENING, "Câmera conectada")
            createCameraPreviewSession(generation)
        }

        override fun onDisconnected(camera: CameraDevice) {
            releaseOpenLock(generation)
            // The device is closed for every generation, but only the current one clears state and
            // reports.
            camera.close()
            if (sessionGeneration.get() != generation) {
                return
            }
            cameraDevice = null
            isStreaming.set(false)
            onCameraStateChanged?.invoke(CameraState.CLOSED, "Câmera desconectada")
        }

        override fun onError(camera: CameraDevice, error: Int) {
            releaseOpenLock(generation)
            camera.close()
            if (sessionGeneration.get() != generation) {
                return
            }
            cameraDevice = null
            isStreaming.set(false)
            val msg = "Erro na Camera2 API (código: $error)"
            Log.e("OperatorCameraManager", msg)
            onCameraStateChanged?.invoke(CameraState.ERROR, msg)
        }
    }

    /**
     * Percorre a lista de IDs do hardware para achar a lente correspondente.
     */
    private fun selectCameraId(facing: LensFacing): String? {
        try {
            val match = cameraManager.cameraIdList.firstOrNull { id ->
                val characteristics = cameraManager.getCameraCharacteristics(id)
                val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                lensFacing != null && lensFacing == facing.camera2Id
            }
            if (match != null) return match
        } catch (e: Exception) {
            // Sem lente correspondente: usa a primeira câmera disponível
        }
        // Fallback when no lens matches or the lookup threw. Returns null when there are no
        // cameras. An exception here reaches the catch blocks in start.
        return cameraManager.cameraIdList.firstOrNull()
    }

    /**
     * Escolhe o tamanho de saída mais próximo da resolução requerida.
     */
    private fun chooseOptimalSize(choices: Array<Size>?, reqWidth: Int, reqHeight: Int): Size {
        // With no candidates the requested size is returned as is.
        if (choices == null || choices.isEmpty()) return Size(reqWidth, reqHeight)

        val targetRatio = reqWidth.toDouble() / reqHeight.toDouble()
        
        // Tentar achar uma resolução que bata exatamente
        val exactMatch = choices.find { it.width == reqWidth && it.height == reqHeight }
        if (exactMatch != null) return exactMatch

        // Seleciona a resolução com menor diferença combinada de proporção e dimensões
        return choices.minByOrNull { size ->
            val ratio = size.width.toDouble() / size.height.toDouble()
            val ratioDiff = Math.abs(ratio - targetRatio)
            // Example with a 1920x1080 target (ratio 1.778). 1280x720 has the same ratio and
            // scores 0 + 640 + 360 = 1000. 1440x1080 (ratio 1.333) scores 4444 + 480 = 4924, so
            // 1280x720 wins.
            val resDiff = Math.abs(size.width - reqWidth) + Math.abs(size.height - reqHeight)
            
            // A diferença de proporção pesa muito mais que a diferença de dimensões
            (ratioDiff * 10000) + resDiff
        } ?: choices[0]
    }

    private fun startBackgroundThread() {
        // An existing thread is reused, so repeated start calls do not add threads.
        if (backgroundThread == null) {
            val thread = HandlerThread("OperatorCameraThread").also { it.start() }
            backgroundThread = thread
            backgroundHandler = Handler(thread.looper)
        }
    }

    private fun stopBackgroundThread() {
        // quitSafely still runs messages already queued. The join waits at most 500 ms.
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join(500L)
        } catch (e: Exception) {
            // Ignore
        }
        backgroundThread = null
        // With the handler cleared, createCameraPreviewSession returns early until start creates a
        // new thread.
        backgroundHandler = null
    }

    /**
     * The lock is released only by the generation that recorded itself as holder, and only once. A
     * late callback from an older open cannot release a lock that a newer open holds.
     */
    private fun releaseOpenLock(generation: Long) {
        if (openLockGeneration.compareAndSet(generation, NO_GENERATION)) {
            cameraOpenCloseLock.release()
        }
    }

    companion object {
        /**
         * Never equal to a real generation, since sessionGeneration starts at 0 and only
         * increases.
         */
        private const val NO_GENERATION = -1L
    }
}
