package app.cyrinix.probe.update

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cliente de consulta de versão do aplicativo.
 */
class AppVersionClient(
    val defaultEndpointUrl: String = DEFAULT_VERSION_ENDPOINT,
    private val fetcher: NetworkFetcher = DefaultNetworkFetcher()
) {
    /**
     * Abstração de rede usada para buscar o payload de versão.
     */
    interface NetworkFetcher {
        @Throws(IOException::class)
        fun fetch(urlStr: String, connectTimeoutMs: Int, readTimeoutMs: Int): String
    }

    /**
     * Implementação padrão de produção utilizando HttpURLConnection.
     */
    class DefaultNetworkFetcher : NetworkFetcher {
        @Throws(IOException::class)
        override fun fetch(urlStr: String, connectTimeoutMs: Int, readTimeoutMs: Int): String {
            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "Example-Probe-AppUpdate/1.0")
            try {
                val statusCode = connection.responseCode
                // Any status outside 2xx, including -1 for a reply that is not valid HTTP, becomes
                // an IOException, so an error body is never returned as version JSON.
                if (statusCode !in 200..299) {
                    throw IOException("HTTP $statusCode ao consultar versão em $urlStr")
                }

                // The body is read only after the status check passes. `use` closes the reader
                // even if reading fails.
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // This runs on success, on a non-2xx status and on a read failure alike, so the
                // connection is always released.
                connection.disconnect()
            }
        }
    }

    companion object {
        const val DEFAULT_VERSION_ENDPOINT = "https://updates.example/api/app/version"
        /**
         * The read timeout limits each blocking read, not the whole download, so a slowly
         * trickling body can take longer than 5000 ms in total.
         */
        const val CONNECT_TIMEOUT_MS = 5000
        const val READ_TIMEOUT_MS = 5000
    }

    /**
     * Busca a última versão disponível do aplicativo a partir do servidor configurado,
     * atendendo às diretrizes de robustez (fail-safe).
     *
     * @param targetUrl URL alternativa; se null, usa o endpoint padrão.
     * @return AppVersionInfo se o catálogo estiver íntegro e o payload válido; null em todos os cenários de falha (fail-safe).
     */
    suspend fun fetchVersionInfo(targetUrl: String? = null): AppVersionInfo? {
        // All failures become null here and the cause is dropped. Use fetchVersionInfoResult when
        // the reason matters.
        return fetchVersionInfoResult(targetUrl).getOrNull()
    }

    /**
     * Busca a última versão do aplicativo a partir do servidor configurado, roda em Dispatchers.IO,
     * isola estados de rede via Result<AppVersionInfo>.
     */
    suspend fun fetchVersionInfoResult(targetUrl: String? = null): Result<AppVersionInfo> = withContext(Dispatchers.IO) {
        val urlStr = targetUrl ?: defaultEndpointUrl
        try {
            // A JSON parse error from fromJson is caught below together with network errors, so
            // both reach the caller as Result.failure.
            val jsonString = fetcher.fetch(urlStr, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS)
            val info = AppVersionInfo.fromJson(jsonString)
            Result.success(info)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
