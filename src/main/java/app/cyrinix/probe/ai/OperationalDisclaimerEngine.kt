/*
 * Keeps a signed record of an operator's acceptance of the AI disclaimer and an in-memory,
 * hash-chained audit log of AI events. acceptDisclaimer builds a canonical payload, signs it
 * through AndroidKeyStoreManager, can store it in SharedPreferences, and logs the acceptance.
 * initFromPreferences rebuilds that record at startup and restores it only if the stored signature
 * verifies. logEvent links each entry to the one before it by SHA-256, and verifyAuditLogIntegrity
 * recomputes that chain. activeAcceptance and logEntries are shared state, read and written by
 * every public method.
 */
package app.cyrinix.probe.ai

import android.content.Context
import android.os.Build
import app.cyrinix.probe.security.AndroidKeyStoreManager
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

object OperationalDisclaimerEngine {

    /**
     * This value is part of the signed payload, and initFromPreferences rebuilds records with the
     * current constant rather than a stored one, so changing it makes previously stored
     * acceptances fail verification on restore.
     */
    const val TERMS_VERSION = "1.0-TACTICAL-AI"
    
    // Legal text of the disclaimer
    const val DISCLAIMER_LEGAL_TEXT = """TERMO DE RESPONSABILIDADE OPERACIONAL — IA TÁTICA (HUMAN-IN-THE-LOOP)

1. NATUREZA AUXILIAR E PROBABILÍSTICA: O módulo de Inteligência Artificial e Visão Computacional do Cyrinix é uma ferramenta auxiliar de apoio à consciência situacional e tomada de decisão. As detecções, classificações, estimativas de velocidade e projeções de rastreamento são geradas por inferência neural probabilística, estando sujeitas a variações ambientais, iluminamento, oclusões, artefatos de compressão e ruído de sensor.

2. EXCLUSIVIDADE DA RESPONSABILIDADE HUMANA: O operador humano mantém responsabilidade operacional exclusiva, indelegável e final por todas as decisões de navegação, segurança de voo, identificação positiva de alvos, manobras de evasão e regras de engajamento.

3. PROIBIÇÃO DE AUTOMAÇÃO CRÍTICA DE ENGANO: Em nenhuma circunstância o sistema executará ações de controle cinemático ou disparo sem comando explícito e deliberado do operador credenciado.

4. AUDITORIA E RASTREABILIDADE: A ativação deste motor de IA, as telemetrias associadas e todos os alertas de detecção serão registrados de forma criptográfica e imutável no Log de Auditoria da Missão."""

    /**
     * cryptographicSignature holds lowercase hex, and signerKeyAlias names the Keystore key that
     * must verify it.
     */
    data class DisclaimerAcceptanceRecord(
        val acceptanceId: String,
        val operatorCallsign: String,
        val operatorUnit: String,
        val deviceFingerprint: String,
        val termsVersion: String,
        val acceptedEpochMs: Long,
        val isoUtc: String,
        val cryptographicSignature: String,
        val signerKeyAlias: String
    ) {
        /**
         * Keys appear in a fixed alphabetical order so signing and verifying produce identical
         * bytes. isoUtc, the signature and the alias are left out, so the signature never covers
         * itself. Field values are inserted without escaping.
         */
        fun toCanonicalPayload(): String {
            return "{\"acceptanceId\":\"$acceptanceId\",\"deviceFingerprint\":\"$deviceFingerprint\"," +
                "\"operatorCallsign\":\"$operatorCallsign\",\"operatorUnit\":\"$operatorUnit\"," +
                "\"termsVersion\":\"$termsVersion\",\"timestampEpochMs\":$acceptedEpochMs}"
        }
    }

    enum class AiAuditEventType {
        DISCLAIMER_ACCEPTED,
        DISCLAIMER_REVOKED,
        AI_ENGINE_STARTED,
        AI_ENGINE_STOPPED,
        TARGET_DETECTED,
        INTRUSION_ALERT,
        MODEL_CONFIG_CHANGED
    }

    /**
     * entryHash is computed by logEvent from a pipe-separated payload, not from toCanonicalJson,
     * so changing either format alone leaves verification unaffected.
     */
    data class AiAuditLogEntry(
        val entryIndex: Long,
        val eventType: AiAuditEventType,
        val timestampEpochMs: Long,
        val isoUtc: String,
        val operatorCallsign: String,
        val details: Map<String, String>,
        val previousEntryHash: String,
        val entryHash: String
    ) {
        /**
         * Detail keys are sorted so equal maps export identically. Backslashes and quotes are
         * escaped in detail values and the callsign, but not in detail keys.
         */
        fun toCanonicalJson(): String {
            val detailsJson = details.entries.sortedBy { it.key }.joinToString(",", "{", "}") {
                "\"${it.key}\":\"${it.value.escape()}\""
            }
            return "{\"details\":$detailsJson,\"entryHash\":\"$entryHash\",\"entryIndex\":$entryIndex," +
                "\"eventType\":\"${eventType.name}\",\"isoUtc\":\"$isoUtc\"," +
                "\"operatorCallsign\":\"${operatorCallsign.escape()}\"," +
                "\"previousEntryHash\":\"$previousEntryHash\",\"timestampEpochMs\":$timestampEpochMs}"
        }

        private fun String.escape(): String = replace("\\", "\\\\").replace("\"", "\\\"")
    }

    /**
     * Copy-on-write lets readers iterate a stable snapshot while logEvent appends. The log lives
     * only in memory and is empty after a process restart.
     */
    private val logEntries = CopyOnWriteArrayList<AiAuditLogEntry>()
    /**
     * incrementAndGet is called before use, so the first entry gets index 1.
     */
    private val logIndexSequence = AtomicLong(0)
    /**
     * Stands in as previousEntryHash for the first entry, and verification starts its expected
     * chain from this same value.
     */
    private const val GENESIS_HASH = "0000000000000000000000000000000000000000000000000000000000000000"

    /**
     * Volatile so a record set or cleared on one thread is seen by readers such as
     * isDisclaimerAccepted on another.
     */
    @Volatile
    private var activeAcceptance: DisclaimerAcceptanceRecord? = null

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own UTC formatter. The trailing
     * Z is a literal, which is correct only because the time zone is forced to UTC.
     */
    private val utcDateFormat = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
    }

    private const val PREFS_NAME = "cyrinix_ai_disclaimer_prefs"
    private const val PREF_KEY_ACCEPTANCE_ID = "acceptance_id"
    private const val PREF_KEY_OPERATOR = "operator_callsign"
    private const val PREF_KEY_UNIT = "operator_unit"
    private const val PREF_KEY_FINGERPRINT = "device_fingerprint"
    private const val PREF_KEY_TIMESTAMP = "timestamp_epoch_ms"
    private const val PREF_KEY_SIGNATURE = "signature_hex"
    private const val PREF_KEY_KEY_ALIAS = "key_alias"

    val isDisclaimerAccepted: Boolean
        get() = activeAcceptance != null

    val acceptanceRecord: DisclaimerAcceptanceRecord?
        get() = activeAcceptance

    /**
     * Initializes engine from SharedPreferences to verify persistent acceptance.
     */
    fun initFromPreferences(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // No stored acceptance id means there is nothing to restore, and the existing state is
        // left as is.
        val id = prefs.getString(PREF_KEY_ACCEPTANCE_ID, null) ?: return
        val callsign = prefs.getString(PREF_KEY_OPERATOR, "") ?: ""
        val unit = prefs.getString(PREF_KEY_UNIT, "") ?: ""
        val fingerprint = prefs.getString(PREF_KEY_FINGERPRINT, "") ?: ""
        val timestamp = prefs.getLong(PREF_KEY_TIMESTAMP, 0L)
        val signature = prefs.getString(PREF_KEY_SIGNATURE, "") ?: ""
        // Falls back to the same default alias that acceptDisclaimer uses.
        val keyAlias = prefs.getString(PREF_KEY_KEY_ALIAS, "cyrinix_master_ec_key") ?: "cyrinix_master_ec_key"

        // A record missing its id, callsign or signature is ignored silently rather than treated
        // as an error.
        if (id.isNotEmpty() && callsign.isNotEmpty() && signature.isNotEmpty()) {
            // isoUtc is regenerated from the stored timestamp. It is not part of the signed
            // payload, so it has no effect on verification.
            val isoUtc = utcDateFormat.get()!!.format(Date(timestamp))
            val record = DisclaimerAcceptanceRecord(
                acceptanceId = id,
                operatorCallsign = callsign,
                operatorUnit = unit,
                deviceFingerprint = fingerprint,
                termsVersion = TERMS_VERSION,
                acceptedEpochMs = timestamp,
                isoUtc = isoUtc,
                cryptographicSignature = signature,
                signerKeyAlias = keyAlias
            )
            
            // Verify signature validity before restoring
            val payloadBytes = record.toCanonicalPayload().toByteArray()
            val sigBytes = hexToBytes(signature)
            // Verification uses the public key of the stored alias. A stored field that was
            // edited, or a different key, changes the outcome.
            val keyPair = AndroidKeyStoreManager.getOrCreateMasterKeyPair(keyAlias)
            if (AndroidKeyStoreManager.verifySignature(payloadBytes, sigBytes, keyPair.public)) {
                // The acceptance is restored only when the signature verifies. On failure nothing
                // is set and the preferences are left untouched.
                activeAcceptance = record
            }
        }
    }

    /**
     * Accepts the disclaimer, generating a cryptographically signed record
     * and recording it in the tamper-evident Audit Log.
     */
    fun acceptDisclaimer(
        operatorCallsign: String,
        operatorUnit: String = "TACTICAL-UNIT-01",
        context: Context? = null,
        keyAlias: String = "cyrinix_master_ec_key"
    ): DisclaimerAcceptanceRecord {
        val nowMs = System.currentTimeMillis()
        val isoUtc = utcDateFormat.get()!!.format(Date(nowMs))
        // Sixteen hex characters derived from build metadata. They are included in the signed
        // payload.
        val fingerprint = generateDeviceFingerprint()
        val id = UUID.randomUUID().toString()

        // Build unsigned record
        val unsignedRecord = DisclaimerAcceptanceRecord(
            acceptanceId = id,
            operatorCallsign = operatorCallsign.trim(),
            operatorUnit = operatorUnit.trim(),
            deviceFingerprint = fingerprint,
            termsVersion = TERMS_VERSION,
            acceptedEpochMs = nowMs,
            isoUtc = isoUtc,
            cryptographicSignature = "",
            signerKeyAlias = keyAlias
        )

        // Sign the canonical JSON payload using Android Keystore
        val payloadBytes = unsignedRecord.toCanonicalPayload().toByteArray()
        // Callsign and unit are trimmed first, so the signed payload contains the trimmed values
        // that are also stored.
        val signatureBytes = AndroidKeyStoreManager.signData(payloadBytes, keyAlias)
        val signatureHex = bytesToHex(signatureBytes)

        val signedRecord = unsignedRecord.copy(cryptographicSignature = signatureHex)
        // The in-memory acceptance takes effect even when context is null, but in that case
        // nothing is stored and it is lost on restart.
        activeAcceptance = signedRecord

        // Persist to preferences
        context?.let {
            val prefs = it.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply() writes asynchronously. The key names must match those read by
            // initFromPreferences.
            prefs.edit()
                .putString(PREF_KEY_ACCEPTANCE_ID, signedRecord.acceptanceId)
                .putString(PREF_KEY_OPERATOR, signedRecord.operatorCallsign)
                .putString(PREF_KEY_UNIT, signedRecord.operatorUnit)
                .putString(PREF_KEY_FINGERPRINT, signedRecord.deviceFingerprint)
                .putLong(PREF_KEY_TIMESTAMP, signedRecord.acceptedEpochMs)
                .putString(PREF_KEY_SIGNATURE, signedRecord.cryptographicSignature)
                .putString(PREF_KEY_KEY_ALIAS, signedRecord.signerKeyAlias)
                .apply()
        }

        // Append to Audit Log
        logEvent(
            eventType = AiAuditEventType.DISCLAIMER_ACCEPTED,
            operatorCallsign = signedRecord.operatorCallsign,
            details = mapOf(
                "acceptanceId" to signedRecord.acceptanceId,
                "unit" to signedRecord.operatorUnit,
                "termsVersion" to TERMS_VERSION,
                "signaturePrefix" to signatureHex.take(16)
            )
        )

        // The audit entry records only the first 16 hex characters of the signature, not the whole
        // value.
        return signedRecord
    }

    /**
     * Revokes disclaimer acceptance.
     */
    fun revokeDisclaimer(reason: String = "Revoked by operator", context: Context? = null) {
        // The previous record is captured before clearing so the revocation entry can still name
        // its acceptance id.
        val prev = activeAcceptance
        val callsign = prev?.operatorCallsign ?: "UNKNOWN"
        activeAcceptance = null

        context?.let {
            val prefs = it.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // clear() removes every key in this preferences file, not only the acceptance fields.
            prefs.edit().clear().apply()
        }

        // A revocation is logged even when nothing was accepted, with callsign UNKNOWN and
        // previousAcceptanceId NONE.
        logEvent(
            eventType = AiAuditEventType.DISCLAIMER_REVOKED,
            operatorCallsign = callsign,
            details = mapOf("reason" to reason, "previousAcceptanceId" to (prev?.acceptanceId ?: "NONE"))
        )
    }

    /**
     * Appends a new event to the cryptographic tamper-evident Audit Log.
     */
    @Synchronized
    fun logEvent(
        eventType: AiAuditEventType,
        operatorCallsign: String = activeAcceptance?.operatorCallsign ?: "SYSTEM",
        details: Map<String, String> = emptyMap()
    ): AiAuditLogEntry {
        // Synchronized so that taking the index, reading the last hash and appending happen as one
        // step. Otherwise two callers could link to the same predecessor. The default callsign is
        // read from activeAcceptance at call time.
        val nowMs = System.currentTimeMillis()
        val isoUtc = utcDateFormat.get()!!.format(Date(nowMs))
        val index = logIndexSequence.incrementAndGet()
        
        // Each entry links to the hash of the most recently appended entry, forming the chain.
        val previousHash = if (logEntries.isEmpty()) GENESIS_HASH else logEntries.last().entryHash

        // Canonical serialization for hashing
        val detailsJson = details.entries.sortedBy { it.key }
            .joinToString(",", "{", "}") { "\"${it.key}\":\"${it.value}\"" }
        
        // For example, the first event with no details hashes
        // "1|AI_ENGINE_STARTED|<ms>|SYSTEM|{}|" followed by the genesis value. Detail values are
        // inserted here without escaping, and verifyAuditLogIntegrity must rebuild exactly this
        // string.
        val rawPayload = "$index|${eventType.name}|$nowMs|$operatorCallsign|$detailsJson|$previousHash"
        val computedHash = sha256Hex(rawPayload)

        val newEntry = AiAuditLogEntry(
            entryIndex = index,
            eventType = eventType,
            timestampEpochMs = nowMs,
            isoUtc = isoUtc,
            operatorCallsign = operatorCallsign,
            details = details,
            previousEntryHash = previousHash,
            entryHash = computedHash
        )

        logEntries.add(newEntry)
        return newEntry
    }

    /**
     * errors holds one message per failed check, so a single entry can add two.
     */
    data class AuditVerificationResult(
        val isValid: Boolean,
        val totalEntries: Int,
        val errors: List<String>
    )

    /**
     * Verifies the cryptographic integrity of the entire Audit Log chain.
     * Detects modified entries and broken hash links.
     */
    fun verifyAuditLogIntegrity(): AuditVerificationResult {
        val errors = mutableListOf<String>()
        var expectedPreviousHash = GENESIS_HASH

        /**
         * Entries are checked in list order, which is append order.
         */
        for (entry in logEntries) {
            // Verify chain link
            if (entry.previousEntryHash != expectedPreviousHash) {
                errors.add("Quebra na cadeia de hash no índice ${entry.entryIndex}: esperado '$expectedPreviousHash', obtido '${entry.previousEntryHash}'")
            }

            // Recompute entry hash
            val detailsJson = entry.details.entries.sortedBy { it.key }
                .joinToString(",", "{", "}") { "\"${it.key}\":\"${it.value}\"" }
            // Uses the same field order and separator as logEvent. Any change to one must be made
            // to the other.
            val rawPayload = "${entry.entryIndex}|${entry.eventType.name}|${entry.timestampEpochMs}|${entry.operatorCallsign}|$detailsJson|${entry.previousEntryHash}"
            val recomputedHash = sha256Hex(rawPayload)

            // Case is ignored because bytesToHex always writes lowercase.
            if (!recomputedHash.equals(entry.entryHash, ignoreCase = true)) {
                errors.add("Hash de entrada adulterado no índice ${entry.entryIndex}: gravado '${entry.entryHash}', recalculado '$recomputedHash'")
            }

            // The chain continues from the stored hash, not the recomputed one. So an entry whose
            // contents were edited yields one error at that entry, while an edited stored hash
            // also breaks the link at the next entry.
            expectedPreviousHash = entry.entryHash
        }

        return AuditVerificationResult(
            isValid = errors.isEmpty(),
            totalEntries = logEntries.size,
            errors = errors
        )
    }

    /**
     * Returns a copy, so callers cannot modify the log.
     */
    fun getAuditLogs(): List<AiAuditLogEntry> = logEntries.toList()

    /**
     * Exports the complete audit log as a tamper-evident canonical JSON string.
     */
    fun exportAuditLogJson(): String {
        val entriesJson = logEntries.joinToString(",", "[", "]") { it.toCanonicalJson() }
        // The callsign and unit are escaped on a copy because toCanonicalPayload inserts them raw.
        // The stored record is unchanged.
        val acceptanceJson = activeAcceptance?.let {
            it.copy(operatorCallsign = it.operatorCallsign.jsonEscaped(), operatorUnit = it.operatorUnit.jsonEscaped()).toCanonicalPayload()
        } ?: "null"
        // totalEntries is read separately from the joined list, so an append in between could make
        // the two differ.
        return "{\"activeAcceptance\":$acceptanceJson,\"auditEntries\":$entriesJson,\"totalEntries\":${logEntries.size}}"
    }

    /**
     * Wipes all audit log entries and resets the index sequence.
     */
    @Synchronized
    fun clearAuditLog() {
        // After clearing, the next entry gets index 1 and links to the genesis hash again, so the
        // rebuilt chain still verifies.
        logEntries.clear()
        logIndexSequence.set(0)
    }

    // Helpers

    private fun String.jsonEscaped(): String = replace("\\", "\\\\").replace("\"", "\\\"")

    private fun generateDeviceFingerprint(): String {
        // Derive a short fingerprint from hardware metadata
        val rawParams = "${Build.MANUFACTURER}_${Build.MODEL}_${Build.HARDWARE}_${Build.BOARD}_${Build.VERSION.SDK_INT}"
        // Devices with the same manufacturer, model, hardware, board and SDK level get the same
        // fingerprint.
        val hash = sha256Hex(rawParams)
        // Sixteen hex characters keep 8 of the 32 digest bytes.
        return hash.take(16)
    }

    private fun sha256Hex(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // UTF-8 is fixed so the hash does not depend on the platform's default charset.
        val hashBytes = md.digest(input.toByteArray(Charsets.UTF_8))
        return bytesToHex(hashBytes)
    }

    private fun bytesToHex(bytes: ByteArray): String {
        // Each byte becomes two lowercase hex digits, and negative bytes print as their unsigned
        // value, for example -1 becomes "ff".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.trim()
        val result = ByteArray(clean.length / 2)
        for (i in result.indices) {
            // Each pair of characters is parsed as base 16 and narrowed to a byte, for example
            // "ff" becomes 255 and then -1. The reverse of bytesToHex.
            result[i] = clean.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return result
    }
}
