package app.cyrinix.probe.update

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Gerenciador de logs de auditoria de atualizações.
 * Cria uma cadeia de hashes (lista encadeada) onde o hash SHA-256 de cada
 * parcela depende do hash da parcela anterior, tornando detetável a adulteração do histórico local.
 */
object UpdateAuditLogger {

    /**
     * Readers can call getEntries and export while logEvent appends, because iteration works on a
     * snapshot of the list.
     */
    private val entryLog = CopyOnWriteArrayList<UpdateAuditEntry>()
    private var sequenceCounter: Long = 0L

    private val isoFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Tipos de eventos de atualização registados.
     */
    enum class UpdateEventType {
        CHECK_INITIATED,
        CHECK_COMPLETED_SUCCESS,
        CHECK_COMPLETED_OFFLINE,
        UPDATE_AVAILABLE,
        ALREADY_UP_TO_DATE,
        DOWNGRADE_BLOCKED,
        INCOMPATIBLE_API_BLOCKED,
        DOWNLOAD_STARTED,
        DOWNLOAD_COMPLETED,
        DOWNLOAD_FAILED,
        SHA256_VERIFIED_SUCCESS,
        SHA256_MISMATCH_REJECTED,
        INSTALLATION_REQUESTED,
        INSTALLATION_DEFERRED_MISSION_ACTIVE,
        INSTALLATION_CONFIRMED_BY_OPERATOR
    }

    /**
     * Representa uma entrada independente de hash encadeado na cadeia de auditoria.
     */
    data class UpdateAuditEntry(
        val index: Long,
        val timestampIso: String,
        val epochMs: Long,
        val eventType: UpdateEventType,
        val details: String,
        val targetVersionCode: Int?,
        val targetVersionName: String?,
        val targetSha256: String?,
        val operatorId: String,
        val previousHash: String,
        val entryHash: String
    ) {
        /**
         * Exporta a entrada no formato JSON canônico determinístico para auditorias.
         */
        fun toCanonicalJson(): String {
            // Field order is fixed, so the same entry always produces the same text.
            return """{"index":$index,"timestampIso":"$timestampIso","epochMs":$epochMs,"eventType":"$eventType","details":"${escapeJson(details)}","targetVersionCode":${targetVersionCode ?: "null"},"targetVersionName":${if (targetVersionName != null) "\"${escapeJson(targetVersionName)}\"" else "null"},"targetSha256":${if (targetSha256 != null) "\"${escapeJson(targetSha256)}\"" else "null"},"operatorId":"${escapeJson(operatorId)}","previousHash":"$previousHash","entryHash":"$entryHash"}"""
        }
    }

    /**
     * Recupera a lista íntegra de entradas de auditoria de atualização.
     */
    fun getEntries(): List<UpdateAuditEntry> = entryLog.toList()

    /**
     * Registra uma nova ocorrência de auditoria completando a cadeia de hashes local.
     */
    @Synchronized
    fun logEvent(
        eventType: UpdateEventType,
        message: String,
        targetVersionCode: Int? = null,
        targetVersionName: String? = null,
        sha256: String? = null,
        operatorId: String = "OPERATOR_LOCAL"
    ): UpdateAuditEntry {
        val epochMs = System.currentTimeMillis()
        // SimpleDateFormat keeps mutable state, so format calls are serialised on the formatter
        // itself.
        val timestampIso = synchronized(isoFormatter) {
            isoFormatter.format(Date(epochMs))
        }

        // The counter is incremented before use, so the first entry after start or clear gets
        // index 1.
        sequenceCounter++
        val index = sequenceCounter

        // Obtém o hash da entrada anterior ou hash genesis absoluto (todo zero)
        val previousHash = if (entryLog.isEmpty()) {
            "0000000000000000000000000000000000000000000000000000000000000000"
        } else {
            // Each previousHash is the entryHash of the entry before it. Changing any stored entry
            // therefore breaks the link check for every later entry.
            entryLog.last().entryHash
        }

        // Concatena componentes em string determinística para compor o hash criptográfico SHA-256
        val payload = "$index|$timestampIso|$epochMs|$eventType|$message|$targetVersionCode|$targetVersionName|$sha256|$operatorId|$previousHash"
        // The hash covers every field except entryHash, joined by '|'. Null optional fields enter
        // as the text "null", so a null field and the literal string "null" hash identically.
        val entryHash = computeSha256(payload)

        val entry = UpdateAuditEntry(
            index = index,
            timestampIso = timestampIso,
            epochMs = epochMs,
            eventType = eventType,
            details = message,
            targetVersionCode = targetVersionCode,
            targetVersionName = targetVersionName,
            targetSha256 = sha256,
            operatorId = operatorId,
            previousHash = previousHash,
            entryHash = entryHash
        )

        // The entry is appended only after its hash is complete, so readers never see an entry
        // without its entryHash.
        entryLog.add(entry)
        return entry
    }

    /**
     * Exporta o registo inteiro de auditoria de atualização compilado em formato JSON estruturado.
     */
    fun exportAuditLogJson(): String {
        val snapshot = entryLog.toList()
        val jsonEntries = snapshot.joinToString(",") { it.toCanonicalJson() }
        return """{"totalEntries":${snapshot.size},"entries":[$jsonEntries]}"""
    }

    private fun escapeJson(value: String): String = buildString {
        for (c in value) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }

    /**
     * Limpa todos os registos locais de auditoria de atualização.
     */
    @Synchronized
    fun clearLogs() {
        // After clearing, the next entry starts a new chain with index 1 and the genesis
        // previousHash.
        entryLog.clear()
        sequenceCounter = 0L
    }

    /**
     * Calcula o hash SHA-256 de uma string UTF-8.
     */
    private fun computeSha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(hashBytes.size * 2)
        for (byte in hashBytes) {
            sb.append(String.format("%02x", byte.toInt() and 0xff))
        }
        return sb.toString()
    }
}
