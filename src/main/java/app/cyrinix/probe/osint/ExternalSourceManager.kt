/*
 * Keeps an in-memory registry of external data sources keyed by sourceId, and sets each source's
 * state from a domain allowlist and an EMCON flag. registerSource reads the URL host, checks it
 * against the allowlist, and stores the source as EMCON_MUTED, FAILED or OK. setEmconMode later
 * moves stored blocked sources into or out of the muted state. sanitizeAndImportVectorFile screens
 * an uploaded file's name and text, and a file that passes is stored as an allowlisted FILE
 * source. Changing the allowlist does not re-evaluate sources that are already stored.
 */
package app.cyrinix.probe.osint

import app.cyrinix.probe.contracts.ConfidenceLevel
import app.cyrinix.probe.contracts.ExternalSource
import app.cyrinix.probe.contracts.ExternalSourceState
import app.cyrinix.probe.contracts.ExternalSourceType

import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

/**
 * Gerenciador de Fontes Externas, controlando allowlist de domínios,
 * modo EMCON e importação de arquivos vetoriais.
 */
class ExternalSourceManager(
    private val defaultAllowlist: Set<String> = setOf(
        "opensky-network.org",
        "firms.modaps.eosdis.nasa.gov",
        "earthquake.usgs.gov",
        "overpass-api.de",
        "tile.openstreetmap.org",
        "api.weather.gov"
    )
) {
    /**
     * Every write stores a copy under its own sourceId, so registering an id that already exists
     * replaces the earlier entry.
     */
    private val registeredSources = ConcurrentHashMap<String, ExternalSource>()
    private val allowlist = ConcurrentHashMap.newKeySet<String>().apply { addAll(defaultAllowlist) }
    /**
     * registerSource reads this flag, so a blocked source registered while EMCON is on starts
     * muted.
     */
    private var isEmconModeActive: Boolean = false

    /**
     * Habilita ou desabilita o modo de Emissão Controlada (EMCON/RF-EMCON).
     */
    fun setEmconMode(active: Boolean) {
        this.isEmconModeActive = active
        // Atualiza estado de todas as fontes
        registeredSources.values.forEach { source ->
            if (active && source.isEmconBlocked) {
                // Overwriting existing keys while iterating the ConcurrentHashMap view does not
                // throw. Sources with isEmconBlocked false are left as they are in both
                // directions.
                registeredSources[source.sourceId] = source.copy(state = ExternalSourceState.EMCON_MUTED)
            } else if (!active && source.state == ExternalSourceState.EMCON_MUTED) {
                // A muted source returns to OK only if it is allowlisted; otherwise it is FAILED,
                // as registerSource leaves a source whose domain is not allowlisted.
                registeredSources[source.sourceId] = source.copy(state = if (source.allowlisted) ExternalSourceState.OK else ExternalSourceState.FAILED)
            }
        }
    }

    fun isEmconActive(): Boolean = isEmconModeActive

    /**
     * Registra uma nova fonte externa, validando o domínio contra a allowlist.
     */
    fun registerSource(source: ExternalSource): Result<ExternalSource> {
        val domain = extractDomain(source.url)
        // A null domain, from an unparsable URL or one with no host, counts as not allowlisted.
        val isAllowlisted = domain != null && allowlist.contains(domain)

        // The EMCON check runs before the allowlist check. A blocked source on an unlisted domain
        // is therefore stored muted with its error message, and it becomes FAILED when EMCON is
        // switched off.
        if (isEmconModeActive && source.isEmconBlocked) {
            val mutedSource = source.copy(
                state = ExternalSourceState.EMCON_MUTED,
                allowlisted = isAllowlisted || source.type == ExternalSourceType.FILE,
                errorMessage = if (!isAllowlisted && source.type != ExternalSourceType.FILE) "Domínio não autorizado na allowlist: $domain" else null
            )
            registeredSources[mutedSource.sourceId] = mutedSource
            return Result.success(mutedSource)
        }

        // FILE-type sources skip the allowlist check, so they reach OK even without a host.
        if (!isAllowlisted && source.type != ExternalSourceType.FILE) {
            val failedSource = source.copy(
                state = ExternalSourceState.FAILED,
                allowlisted = false,
                errorMessage = "Domínio não autorizado na allowlist: $domain"
            )
            registeredSources[failedSource.sourceId] = failedSource
            // This branch does not return a Result.failure, so callers must inspect state to
            // detect a rejection.
            return Result.success(failedSource) // Sucesso do Result, mas com status FAILED no objeto
        }

        val registeredSource = source.copy(state = ExternalSourceState.OK, allowlisted = isAllowlisted || source.type == ExternalSourceType.FILE, errorMessage = null)
        registeredSources[registeredSource.sourceId] = registeredSource
        return Result.success(registeredSource)
    }

    /**
     * Importa arquivo vetorial com limite de tamanho e proteção contra
     * Path Traversal, scripts e Entidades XML Externas.
     */
    fun sanitizeAndImportVectorFile(
        fileName: String,
        fileContent: String,
        sourceId: String = "file-${System.currentTimeMillis()}"
    ): Result<ExternalSource> {
        // 1. Limite de tamanho & prevenção de Path Traversal
        if (fileContent.length > 10 * 1024 * 1024) { // ~10 MB
            return Result.failure(IllegalArgumentException("Arquivo excede o limite máximo permitido de 10 MB."))
        }

        // The check matches anywhere in the name, so "a..b.json" is rejected as well.
        if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
            return Result.failure(SecurityException("Nome de arquivo suspeito contendo path traversal."))
        }

        // 2. Validação de Entidades Externas e DOCTYPE XML (protegendo parsers contra XXE / Quadratic Blowup)
        val lowerContent = fileContent.lowercase()
        // Kotlin's lowercase() is locale-invariant, so "<SCRIPT" is caught. Because these are
        // plain substring checks, the same tokens inside ordinary text also cause a rejection.
        if (lowerContent.contains("<script") || 
            lowerContent.contains("javascript:") || 
            lowerContent.contains("<!doctype") || 
            lowerContent.contains("<!entity")) {
            return Result.failure(SecurityException("Arquivo rejeitado: contém entidades externas ou scripts não autorizados."))
        }

        // 3. Validação básica de integridade JSON/GeoJSON
        if (fileName.endsWith(".json", ignoreCase = true) || fileName.endsWith(".geojson", ignoreCase = true)) {
            // Only .json and .geojson names are parsed; other extensions get just the text screen
            // above.
            try {
                // Throws when the root is not a JSON object, for example a top-level array, and
                // the catch below turns that into a failure.
                val jsonObject = JSONObject(fileContent)
                val rootType = jsonObject.optString("type")
                // optString yields an empty string when the key is missing.
                if (rootType.isEmpty()) {
                    return Result.failure(IllegalArgumentException("GeoJSON inválido: campo 'type' ausente."))
                }
            } catch (e: Exception) {
                return Result.failure(IllegalArgumentException("Arquivo JSON malformado: ${e.message}"))
            }
        }

        // The source is stored as OK with isEmconBlocked false, so setEmconMode never mutes it,
        // and the current EMCON state is not checked here.
        val source = ExternalSource(
            sourceId = sourceId,
            name = fileName,
            type = ExternalSourceType.FILE,
            url = "file://$fileName",
            confidence = ConfidenceLevel.UNVERIFIED,
            state = ExternalSourceState.OK,
            allowlisted = true,
            isEmconBlocked = false,
            lastUpdatedEpochMs = System.currentTimeMillis()
        )
        registeredSources[source.sourceId] = source
        return Result.success(source)
    }

    fun updateSourceConfidence(sourceId: String, newConfidence: ConfidenceLevel): Boolean {
        // An unknown id returns false. All other fields of the stored source are kept.
        val source = registeredSources[sourceId] ?: return false
        registeredSources[sourceId] = source.copy(confidence = newConfidence)
        return true
    }

    fun addAllowedDomain(domain: String) {
        // The domain is normalised the same way extractDomain lowercases hosts, so entries added
        // here can match. Sources already stored keep their earlier state.
        allowlist.add(domain.lowercase().trim())
    }

    fun removeAllowedDomain(domain: String) {
        allowlist.remove(domain.lowercase().trim())
    }

    fun getSource(sourceId: String): ExternalSource? = registeredSources[sourceId]

    fun getAllSources(): List<ExternalSource> = registeredSources.values.toList()

    private fun extractDomain(url: String): String? {
        return try {
            val uri = URI(url)
            // A URISyntaxException from malformed input is caught and yields null, the same result
            // as a missing host.
            uri.host?.lowercase()
        } catch (e: Exception) {
            null
        }
    }
}
