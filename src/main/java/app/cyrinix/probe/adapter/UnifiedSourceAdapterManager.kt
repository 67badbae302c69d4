package app.cyrinix.probe.adapter

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Gerenciador Central Unificado de Adaptadores de Origem (USB / GoPro / Camera2 / RTSP / RTMP).
 * Controla a admissão de clientes por token, com limite configurável de clientes simultâneos (padrão 16).
 */
class UnifiedSourceAdapterManager(
    private val maxConcurrentClients: Int = 16
) {
    // Mapeamento concorrente de dispositivos de entrada plugados
    private val sources = ConcurrentHashMap<String, ActiveSource>()
    
    // Mapeamento concorrente de sessões de clientes conectados e autorizados
    private val activeClients = ConcurrentHashMap<String, ClientSession>()
    
    // Segurança de Admissão
    private val validAdmissionTokens = ConcurrentHashMap.newKeySet<String>()

    data class ActiveSource(
        val sourceId: String,
        val type: AdapterType,
        val displayName: String,
        val endpoint: String,
        var isStreaming: Boolean = false,
        var currentBitrateKbps: Int = 0
    )

    data class ClientSession(
        val sessionId: String,
        val clientIp: String,
        val token: String,
        val role: String,
        val connectedAtEpochMs: Long = System.currentTimeMillis()
    )

    enum class AdapterType {
        USB_UVC,
        GOPRO_HERO,
        ANDROID_CAMERA2,
        RTSP_STREAM,
        RTMP_STREAM
    }

    fun registerSource(source: ActiveSource) {
        // A repeated sourceId replaces the earlier entry.
        sources[source.sourceId] = source
    }

    fun removeSource(sourceId: String) {
        sources.remove(sourceId)
    }

    fun addAdmissionToken(token: String) {
        validAdmissionTokens.add(token)
    }

    /**
     * Admite ou rejeita um cliente baseado no limite de clientes simultâneos
     * e na validade do token de admissão provido.
     */
    @Synchronized
    fun admitClient(clientIp: String, token: String, role: String = "OBSERVER"): Result<ClientSession> {
        // Capacity is checked before the token, so once the limit is reached (16 by default) even
        // a valid token fails with IllegalStateException until expelClient frees a slot.
        if (activeClients.size >= maxConcurrentClients) {
            return Result.failure(IllegalStateException("Limite máximo de $maxConcurrentClients clientes simultâneos atingido."))
        }

        // Tokens are never removed on use, so one token can admit any number of sessions, bounded
        // only by the client limit.
        if (token !in validAdmissionTokens) {
            return Result.failure(SecurityException("Token de admissão inválido ou não autorizado."))
        }

        // The random UUID gives each admission its own key, so repeated admissions from the same
        // IP or token never overwrite each other.
        val session = ClientSession(
            sessionId = "session-${UUID.randomUUID()}",
            clientIp = clientIp,
            token = token,
            role = role
        )
        activeClients[session.sessionId] = session
        return Result.success(session)
    }

    /**
     * Remove a sessão de um cliente; retorna true se a sessão existia.
     */
    fun expelClient(sessionId: String): Boolean {
        return activeClients.remove(sessionId) != null
    }

    fun getActiveClientsCount() = activeClients.size

    /**
     * Returns a copy of the values.
     */
    fun getAllSources() = sources.values.toList()
}
