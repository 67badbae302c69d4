package app.cyrinix.probe.update

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Gerenciador Central do Ciclo de Vida de Atualizações Ponta-a-Ponta do Cyrinix Probe.
 * 
 * Implementa a orquestração auditável de:
 *  1. Consulta remota (AppVersionClient) com modo offline.
 *  2. Downgrade Prevention: versionCode menor que o instalado é sempre rejeitado.
 *  3. API Compatibility: minAndroidApi > sdkInt do device bloqueia a atualização.
 *  4. Download com verificação SHA-256 obrigatória.
 *  5. Prompt de Instalação via instalador do sistema.
 *  6. Missão/ingestão ativa posterga a instalação.
 *  7. Auditoria via UpdateAuditLogger para todas as transições.
 */
class AppUpdateManager(
    private val versionClient: AppVersionClient = AppVersionClient(),
    private val downloader: FileDownloader = DefaultFileDownloader()
) {

    /**
     * Downloader abstrato de arquivo para permitir mocks de teste.
     */
    interface FileDownloader {
        fun download(urlStr: String, destinationFile: File, onProgress: (Int) -> Unit): Boolean
    }

    /**
     * Implementação padrão usando HttpURLConnection com limites de 10s/15s e stream buffer de 8KB.
     */
    class DefaultFileDownloader : FileDownloader {
        override fun download(urlStr: String, destinationFile: File, onProgress: (Int) -> Unit): Boolean {
            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            // HttpURLConnection follows redirects only within the same protocol. A redirect
            // between http and https gives a 3xx code, which is rejected below.
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "Cyrinix-Probe-Downloader/1.0")

            try {
                val responseCode = connection.responseCode
                if (responseCode !in 200..299) {
                    return false
                }

                // contentLength is -1 when the header is absent or too large for an Int, and then
                // no progress is reported at all.
                val totalBytes = connection.contentLength.toLong()
                destinationFile.parentFile?.let { if (!it.exists()) it.mkdirs() }

                connection.inputStream.use { input ->
                    FileOutputStream(destinationFile).use { output ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        var totalRead = 0L

                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            totalRead += bytesRead

                            // Report progress percentage
                            if (totalBytes > 0) {
                                // Multiplying before dividing keeps integer precision: 4096 of
                                // 8192 bytes gives 50. coerceIn caps the value at 100 if more
                                // bytes arrive than Content-Length announced.
                                val pct = ((100 * totalRead) / totalBytes).toInt().coerceIn(0, 100)
                                onProgress(pct)
                            }
                        }
                        output.flush()
                    }
                }
                return true
            } catch (e: Exception) {
                // Removes a partial file so the caller's exists check fails. A non-2xx response
                // returns before the file is opened and leaves nothing on disk.
                destinationFile.let { if (it.exists()) it.delete() }
                return false
            } finally {
                // Runs on every exit path, including the early return for a non-2xx code.
                connection.disconnect()
            }
        }
    }

    /**
     * Estados possíveis do ciclo de atualização.
     */
    enum class UpdateStatus {
        IDLE,                   // Aguardando checagem
        CHECKING,               // Consultando o servidor remoto
        UP_TO_DATE,             // App está na última versão liberada
        UPDATE_AVAILABLE,       // Nova versão disponível (prompt para download)
        DOWNLOADING,            // Baixando pacote APK
        VERIFYING,              // Validando integridade SHA-256
        READY_TO_INSTALL,       // Checksum validado. Aguardando ação do operador no sistema
        INSTALLING,             // Mandado para o instalador do sistema do Android
        INCOMPATIBLE_API,       // Dispositivo não atende ao minAndroidApi
        DOWNGRADE_BLOCKED,      // Tentativa de rebaixamento de versão bloqueada
        OFFLINE,                // Modo offline (sem conexão com o servidor de versões)
        ERROR                   // Houve falha de rede, de arquivo, de checksum ou do instalador
    }

    enum class UpdatePolicy {
        MANUAL,
        NOTIFY,
        MANDATORY
    }

    /**
     * Estado da atualização, imutável e thread-safe.
     */
    data class UpdateState(
        val status: UpdateStatus = UpdateStatus.IDLE,
        val versionInfo: AppVersionInfo? = null,
        val progress: Int = 0,
        val errorMessage: String? = null,
        val downloadedApkFile: File? = null,
        val isMissionActive: Boolean = false,
        val policy: UpdatePolicy = UpdatePolicy.MANUAL,
        val lastCheckedEpochMs: Long = 0L
    )

    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    // Evento opcional de notificação, chamado após mudanças de estado.
    var onStateChangedListener: ((UpdateState) -> Unit)? = null

    /**
     * The value is set before the listener runs, so the listener and state readers see the same
     * state. The listener runs on the caller's thread.
     */
    private fun updateState(newState: UpdateState) {
        _state.value = newState
        onStateChangedListener?.invoke(newState)
    }

    // Debounce para checagem automática: 1 hora em ms
    companion object {
        /**
         * 3,600,000 ms.
         */
        const val AUTO_CHECK_DEBOUNCE_MS = 60L * 60L * 1000L // 1 hora
    }

    private var lastAutoCheckEpochMs: Long = 0L
    
    // Evita execuções paralelas de verificação
    private var isCheckInProgress: Boolean = false

    /**
     * Dispara checagem automática na inicialização do app, respeitando o debounce.
     * Só executa se a última checagem ocorreu há pelo menos [debounceIntervalMs] ms.
     * A verificação roda em coroutine fire-and-forget via [scope].
     *
     * @param currentVersionCode código de versão local do app instalado.
     * @param scope escopo de coroutine.
     * @param sdkInt injetável para testes.
     * @param debounceIntervalMs injetável para testes (padrão = [AUTO_CHECK_DEBOUNCE_MS]).
     * @param dispatcher injetável para testes.
     * @return Job da coroutine ou null se foi suprimida pelo debounce.
     */
    fun checkOnStartup(
        currentVersionCode: Int,
        scope: CoroutineScope,
        sdkInt: Int = Build.VERSION.SDK_INT,
        debounceIntervalMs: Long = AUTO_CHECK_DEBOUNCE_MS,
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ): Job? {
        val nowEpochMs = System.currentTimeMillis()
        // lastAutoCheckEpochMs starts at 0, so the first call runs. The timestamp is recorded
        // before launching, so a check that ends OFFLINE still holds off the next automatic one
        // for the whole interval.
        if (nowEpochMs - lastAutoCheckEpochMs < debounceIntervalMs) {
            return null // debounced
        }
        lastAutoCheckEpochMs = nowEpochMs
        return scope.launch(dispatcher) {
            checkForUpdates(
                currentVersionCode = currentVersionCode,
                isManual = false,
                sdkInt = sdkInt
            )
        }
    }

    /**
     * 1. Consulta o servidor remoto e classifica o resultado (compatibilidade de API,
     * downgrade, atualização disponível ou versão atual). Falhas de consulta resultam em
     * OFFLINE. [UpdateState.lastCheckedEpochMs] é atualizado a cada checagem.
     *
     * @param isManual se true = verificação manual; false = disparada automaticamente ao abrir.
     * @param sdkInt injetável para testes.
     * @param targetUrl endpoint customizado para testes.
     */
    suspend fun checkForUpdates(
        currentVersionCode: Int,
        isManual: Boolean = false,
        sdkInt: Int = Build.VERSION.SDK_INT,
        targetUrl: String? = null
    ): UpdateState {
        // Não inicia se já houver verificação em curso
        if (isCheckInProgress) return _state.value
        // The flag is set before the first suspension point; a second call made while a check runs
        // gets the current state back and logs nothing.
        isCheckInProgress = true

        UpdateAuditLogger.logEvent(
            eventType = UpdateAuditLogger.UpdateEventType.CHECK_INITIATED,
            message = "Checagem de versão iniciada (manual=$isManual, localCode=$currentVersionCode, sdkInt=$sdkInt)"
        )

        // copy keeps the previous versionInfo, policy and APK file while the check runs.
        updateState(_state.value.copy(
            status = UpdateStatus.CHECKING,
            errorMessage = null
        ))

        val result: Result<AppVersionInfo> = versionClient.fetchVersionInfoResult(targetUrl)
        val ts = System.currentTimeMillis()

        // Each outcome builds a fresh UpdateState rather than copying the old one, so
        // downloadedApkFile and progress go back to their defaults after every check. The recorded
        // isMissionActive is carried into the published state.
        val newState = if (result.isSuccess) {
            val info = result.getOrThrow()

            UpdateAuditLogger.logEvent(
                eventType = UpdateAuditLogger.UpdateEventType.CHECK_COMPLETED_SUCCESS,
                message = "Versão obtida do servidor: v${info.versionName} (code=${info.versionCode})",
                targetVersionCode = info.versionCode,
                targetVersionName = info.versionName,
                sha256 = info.sha256
            )

            // Compatibility is checked before downgrade, so a build that is both too new for this
            // device's API level and older than the installed one reports INCOMPATIBLE_API, never
            // DOWNGRADE_BLOCKED.
            if (!info.isApiCompatible(sdkInt)) {
                // Guard 1: compatibilidade de SDK
                UpdateAuditLogger.logEvent(
                    eventType = UpdateAuditLogger.UpdateEventType.INCOMPATIBLE_API_BLOCKED,
                    message = "Dispositivo incompatível: min_api=${info.minAndroidApi} > device_sdk=$sdkInt",
                    targetVersionCode = info.versionCode,
                    targetVersionName = info.versionName
                )
                UpdateState(
                    status = UpdateStatus.INCOMPATIBLE_API,
                    versionInfo = info,
                    errorMessage = "Versão requer Android API ${info.minAndroidApi}+ (atual: $sdkInt)",
                    policy = if (info.mandatory) UpdatePolicy.MANDATORY else UpdatePolicy.MANUAL,
                    lastCheckedEpochMs = ts
                )
            } else if (info.isDowngrade(currentVersionCode)) {
                // Guard 2: prevenção de downgrade — SEMPRE bloqueado
                UpdateAuditLogger.logEvent(
                    eventType = UpdateAuditLogger.UpdateEventType.DOWNGRADE_BLOCKED,
                    message = "Tentativa de downgrade bloqueada: serverCode=${info.versionCode} < currentCode=$currentVersionCode",
                    targetVersionCode = info.versionCode,
                    targetVersionName = info.versionName
                )
                UpdateState(
                    status = UpdateStatus.DOWNGRADE_BLOCKED,
                    versionInfo = info,
                    errorMessage = "Versão do servidor (${info.versionCode}) é menor que a instalada ($currentVersionCode)",
                    policy = if (info.mandatory) UpdatePolicy.MANDATORY else UpdatePolicy.MANUAL,
                    lastCheckedEpochMs = ts
                )
            } else if (info.hasUpdate(currentVersionCode)) {
                UpdateAuditLogger.logEvent(
                    eventType = UpdateAuditLogger.UpdateEventType.UPDATE_AVAILABLE,
                    message = "Atualização disponível: v${info.versionName} (code=${info.versionCode})",
                    targetVersionCode = info.versionCode,
                    targetVersionName = info.versionName,
                    sha256 = info.sha256
                )
                // The policy comes only from info.mandatory. It affects the state and does not
                // start a download.
                UpdateState(
                    // MANDATORY não dispara download automático aqui.
                    status = UpdateStatus.UPDATE_AVAILABLE,
                    versionInfo = info,
                    policy = if (info.mandatory) UpdatePolicy.MANDATORY else UpdatePolicy.MANUAL,
                    lastCheckedEpochMs = ts
                )
            } else {
                UpdateAuditLogger.logEvent(
                    eventType = UpdateAuditLogger.UpdateEventType.ALREADY_UP_TO_DATE,
                    message = "App já está na versão mais recente (v${info.versionName})",
                    targetVersionCode = info.versionCode,
                    targetVersionName = info.versionName
                )
                UpdateState(
                    status = UpdateStatus.UP_TO_DATE,
                    versionInfo = info,
                    policy = if (info.mandatory) UpdatePolicy.MANDATORY else UpdatePolicy.MANUAL,
                    lastCheckedEpochMs = ts
                )
            }
        } else {
            // Falha na consulta — modo OFFLINE com timestamp da tentativa
            val rawMsg = result.exceptionOrNull()?.message ?: "Falha de conexão com o servidor de atualização"
            UpdateAuditLogger.logEvent(
                eventType = UpdateAuditLogger.UpdateEventType.CHECK_COMPLETED_OFFLINE,
                message = "Falha ao consultar versão (offline): $rawMsg"
            )
            // OFFLINE drops versionInfo and always uses the MANUAL policy.
            UpdateState(
                status = UpdateStatus.OFFLINE,
                errorMessage = rawMsg,
                policy = UpdatePolicy.MANUAL,
                lastCheckedEpochMs = ts
            )
        }

        // The flag is cleared before the state is published, so a listener reacting to the new
        // state can start another check right away.
        isCheckInProgress = false
        val publishedState = newState.copy(isMissionActive = _state.value.isMissionActive)
        updateState(publishedState)
        return publishedState
    }

    /**
     * 2. Baixa o pacote APK em [targetDir], atualiza o progresso e valida SHA-256.
     */
    suspend fun downloadUpdate(
        targetDir: File,
        info: AppVersionInfo? = _state.value.versionInfo
    ): Boolean = withContext(Dispatchers.IO) {
        // A null info returns false without touching the state or the log.
        val v = info ?: return@withContext false

        UpdateAuditLogger.logEvent(
            eventType = UpdateAuditLogger.UpdateEventType.DOWNLOAD_STARTED,
            message = "Iniciando download do APK: ${v.apkUrl}",
            targetVersionCode = v.versionCode,
            targetVersionName = v.versionName,
            sha256 = v.sha256
        )

        updateState(_state.value.copy(
            status = UpdateStatus.DOWNLOADING,
            progress = 0,
            errorMessage = null
        ))

        // Caminho do arquivo destino
        val destinationFile = File(targetDir, "cyrinix-update-v${v.versionName}.apk")
        // Clears any earlier file with the same name, so the exists check after the download
        // reflects only this attempt, even with a FileDownloader that writes nothing.
        if (destinationFile.exists()) {
            destinationFile.delete()
        }

        // The callback runs on the downloader's thread, and each call publishes a new state and
        // calls the listener.
        val downloadSuccess = downloader.download(v.apkUrl, destinationFile) { progressPct ->
            updateState(_state.value.copy(progress = progressPct))
        }

        // Requires both a true result and a file on disk. A downloader that returns true without
        // writing is still treated as a failure.
        if (!downloadSuccess || !destinationFile.exists()) {
            UpdateAuditLogger.logEvent(
                eventType = UpdateAuditLogger.UpdateEventType.DOWNLOAD_FAILED,
                message = "Falha no download do APK",
                targetVersionCode = v.versionCode
            )
            updateState(_state.value.copy(
                status = UpdateStatus.ERROR,
                errorMessage = "Falha ao baixar arquivo de atualização"
            ))
            return@withContext false
        }

        UpdateAuditLogger.logEvent(
            eventType = UpdateAuditLogger.UpdateEventType.DOWNLOAD_COMPLETED,
            message = "Download concluído (${destinationFile.length()} bytes). Iniciando verificação SHA-256.",
            targetVersionCode = v.versionCode
        )

        updateState(_state.value.copy(status = UpdateStatus.VERIFYING))

        // Validação SHA-256 obrigatória
        val isHashValid = Sha256Verifier.verify(destinationFile, v.sha256)
        if (isHashValid) {
            UpdateAuditLogger.logEvent(
                eventType = UpdateAuditLogger.UpdateEventType.SHA256_VERIFIED_SUCCESS,
                message = "Hash SHA-256 verificado com sucesso: ${v.sha256}",
                targetVersionCode = v.versionCode,
                sha256 = v.sha256
            )
            updateState(_state.value.copy(
                status = UpdateStatus.READY_TO_INSTALL,
                downloadedApkFile = destinationFile
            ))
            return@withContext true
        } else {
            // Remove o arquivo corrompido imediatamente
            var actualHash = "erro"
            try {
                actualHash = Sha256Verifier.computeSha256(destinationFile)
            } catch (ignored: Exception) {}
            // The file is deleted before ERROR is published, so downloadedApkFile never points at
            // a file that failed verification.
            destinationFile.delete()
            UpdateAuditLogger.logEvent(
                eventType = UpdateAuditLogger.UpdateEventType.SHA256_MISMATCH_REJECTED,
                message = "Hash SHA-256 divergente! Esperado: ${v.sha256}, Calculado: $actualHash. Arquivo apagado.",
                targetVersionCode = v.versionCode,
                sha256 = v.sha256
            )
            updateState(_state.value.copy(
                status = UpdateStatus.ERROR,
                errorMessage = "Integridade violada: SHA-256 divergente. Arquivo rejeitado."
            ))
            return@withContext false
        }
    }

    /**
     * 3. Registra no estado se há uma Missão/Ingestão Ativa.
     */
    fun setMissionActive(isActive: Boolean) {
        updateState(_state.value.copy(isMissionActive = isActive))
    }

    /**
     * 4. Solicita instalação do APK ao instalador do sistema. Se [isMissionActive] for true,
     * a instalação é postergada e nada é disparado.
     */
    fun promptInstall(
        context: Context,
        apkFile: File? = _state.value.downloadedApkFile,
        isMissionActive: Boolean = _state.value.isMissionActive
    ): Boolean {
        // A null file returns false and leaves the state unchanged. A missing file on disk sets
        // ERROR.
        val file = apkFile ?: return false
        if (!file.exists()) {
            updateState(_state.value.copy(
                status = UpdateStatus.ERROR,
                errorMessage = "Arquivo APK não encontrado"
            ))
            return false
        }

        // Deferral depends only on this argument, which defaults to the mission state recorded by
        // setMissionActive. The status stays as it was, and only the message records that
        // installation waits for the mission to end.
        if (isMissionActive) {
            UpdateAuditLogger.logEvent(
                eventType = UpdateAuditLogger.UpdateEventType.INSTALLATION_DEFERRED_MISSION_ACTIVE,
                message = "Instalação postergada: missão/ingestão ativa no momento (P0 intacto)"
            )
            updateState(_state.value.copy(
                errorMessage = "Instalação agendada para o encerramento da missão ativa"
            ))
            return false
        }

        UpdateAuditLogger.logEvent(
            eventType = UpdateAuditLogger.UpdateEventType.INSTALLATION_REQUESTED,
            message = "Solicitando instalação via instalador do sistema: ${file.name}"
        )

        updateState(_state.value.copy(status = UpdateStatus.INSTALLING))

        try {
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider", with a path that covers the file. Otherwise getUriForFile throws,
            // which is caught below and reported as ERROR.
            val authority = context.packageName + ".fileprovider"
            val contentUri = FileProvider.getUriForFile(context, authority, file)
            
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/vnd.android.package-archive")
                // NEW_TASK allows starting from a non-Activity context. The read grant lets the
                // system installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            
            // Throws if no activity handles the intent. On success the status stays INSTALLING,
            // and the event is logged as soon as the intent is handed off.
            context.startActivity(intent)
            UpdateAuditLogger.logEvent(
                eventType = UpdateAuditLogger.UpdateEventType.INSTALLATION_CONFIRMED_BY_OPERATOR,
                message = "Instalador do sistema invocado com sucesso"
            )
            return true
        } catch (e: Exception) {
            updateState(_state.value.copy(
                status = UpdateStatus.ERROR,
                errorMessage = "Erro ao invocar instalador: ${e.message}"
            ))
            return false
        }
    }
}
