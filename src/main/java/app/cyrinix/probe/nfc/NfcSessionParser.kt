/*
 * Turns an Android Intent, an NDEF message, a URI string or a small JSON text into a
 * CyrinixSessionInfo that describes where and how to connect. parseIntent tries the Intent's NDEF
 * messages first, then its data URI, then plain extras. NDEF messages are searched for MIME-typed
 * JSON records before well-known URI records, and those URIs are expanded and passed to the same
 * URI parser. A null result means no usable session, and the caller moves on to the next source.
 * No state is kept between calls, and the same defaults (8080, 1935, client, h264, live/test) are
 * repeated in each path and in the data class.
 */
package app.cyrinix.probe.nfc

import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter

/**
 * NFC Session Parser for Cyrinix
 *
 * Parses cyrinix:// URIs, NDEF messages, and JSON struct from Intents.
 *
 * Supported URI formats:
 *   - cyrinix://host:port?token=abc&mode=client&codec=h264&key=live/test
 *   - cyrinix://host:port/live/token
 *   - cyrinix://stream?host=host&port=port&token=abc
 *   - http://host:port/api/stream?token=xxx (fallback HTTP)
 */
object NfcSessionParser {

    // MIME type for Cyrinix session records
    const val MIME_TYPE_SESSION = "application/vnd.cyrinix.session"

    // ==================== Intent parsing ====================

    /**
     * 從 Intent 解析 Cyrinix 會話資訊。
     * 依序嘗試 NDEF 訊息、Intent data URI、Intent extras。
     */
    fun parseIntent(intent: Intent?): CyrinixSessionInfo? {
        if (intent == null) return null

        // 1. NDEF messages attached to the Intent
        try {
            // Exceptions while reading or parsing the NDEF extra are swallowed, so the data URI
            // and the extras still get tried.
            val msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            if (!msgs.isNullOrEmpty()) {
                for (msg in msgs) {
                    // Parcelables that are not NdefMessage are skipped, and the first message that
                    // yields a session wins.
                    val ndef = msg as? NdefMessage ?: continue
                    val session = parseNdefMessage(ndef)
                    if (session != null) return session
                }
            }
        } catch (_: Exception) { /* ignore */ }

        // 2. URI from Intent data
        val uri = intent.data
        if (uri != null) {
            // parseUriString returns null only for an empty string, so any data URI ends the
            // search here. The extras below are used only when the Intent carries no data.
            val session = parseUriString(uri.toString())
            if (session != null) return session
        }

        // 3. Direct Intent extras
        val host = intent.getStringExtra("EXTRA_HOST")
        val streamUrl = intent.getStringExtra("EXTRA_STREAM_URL")
        val token = intent.getStringExtra("EXTRA_TOKEN") ?: ""
        val mode = intent.getStringExtra("EXTRA_MODE") ?: "client"
        val codec = intent.getStringExtra("EXTRA_CODEC") ?: "h264"
        val port = intent.getIntExtra("EXTRA_HTTP_PORT", 8080)

        // The extras make a session only when the host or the stream URL is non-empty; a token
        // alone is not enough.
        if (!host.isNullOrEmpty() || !streamUrl.isNullOrEmpty()) {
            // A non-empty EXTRA_HOST value wins. Otherwise the host is taken from the stream URL,
            // then 127.0.0.1.
            val effectiveHost = host?.ifEmpty { null } ?: try {
                Uri.parse(streamUrl).host
            } catch (_: Exception) {
                null
            } ?: "127.0.0.1"
            // An empty but present stream URL is kept as an empty string. getResolvedStreamUrl
            // then rebuilds the URL from the host.
            val effectiveStreamUrl = streamUrl ?: "http://$effectiveHost:$port/api/stream"
            return CyrinixSessionInfo(
                host = effectiveHost,
                httpPort = port,
                token = token,
                streamUrl = effectiveStreamUrl,
                mode = mode,
                preferredCodec = codec
            )
        }

        return null
    }

    // ==================== NDEF parsing ====================

    /**
     * 從 NDEF Message 解析會話資訊。
     * 支援 NDEF MIME typed records (application/vnd.cyrinix.session + application/json)
     * 以及 NDEF URI well-known records。
     */
    fun parseNdefMessage(ndefMessage: NdefMessage): CyrinixSessionInfo? {
        // 1. Try MIME typed records (application/json)
        for (record in ndefMessage.records) {
            // The type bytes are compared as ASCII text, ignoring case. The TNF is not checked, so
            // any record whose type text matches is tried.
            val mime = record.type.toString(Charsets.US_ASCII)
            if (mime.equals(MIME_TYPE_SESSION, true) ||
                mime.equals("application/json", true)) {
                val json = record.payload.toString(Charsets.UTF_8)
                // JSON without a host, stream URL or token gives null, and the loop moves on to
                // the next record.
                val session = parseJson(json)
                if (session != null) return session
            }
        }

        // 2. Try NDEF URI records (well-known rtd/uri)
        for (record in ndefMessage.records) {
            // This second pass runs only when no MIME record produced a session.
            if (record.tnf == NdefRecord.TNF_WELL_KNOWN &&
                record.type.contentEquals(NdefRecord.RTD_URI)) {
                val uri = parseUriRecord(record)
                if (uri != null) {
                    val session = parseUriString(uri.toString())
                    if (session != null) return session
                }
            }
        }

        return null
    }

    // ==================== URI parsing ====================

    /**
     * 從 cyrinix:// 或 http(s):// URI 解析會話資訊。
     *
     * 支援的格式:
     *   cyrinix://host:port?token=token&mode=client&codec=h264&key=live/test
     *   cyrinix://host:port/live/token
     *   cyrinix://stream?host=host&port=port&token=token
     *   http://host:port/api/stream?token=xxx
     *   https://host:port/api/stream?token=xxx
     */
    fun parseUriString(uriString: String): CyrinixSessionInfo? {
        if (uriString.isEmpty()) return null

        // The scheme only affects the protocol field below.
        val scheme = uriString.substringBefore("://").lowercase()
        val uriWithoutScheme = uriString.substringAfter("://")

        // Extract host:port from the URI directly
        val hostPortPart = uriWithoutScheme.substringBefore("/").substringBefore("?")
        val hostStr = if (hostPortPart.contains(":")) {
            hostPortPart.substringBefore(":")
        } else {
            hostPortPart
        }
        val port = if (hostPortPart.contains(":")) {
            hostPortPart.substringAfter(":").toIntOrNull() ?: 8080
        } else {
            8080
        }

        // Parse query parameters
        val query = if (uriString.contains("?")) {
            // The query is everything after the first "?" anywhere in the string.
            uriString.substringAfter("?")
        } else {
            ""
        }
        val queryParams = parseQueryParams(query)

        // Extract path segments
        val path = if (uriWithoutScheme.contains("/")) {
            uriWithoutScheme.substringAfter("/").substringBefore("?")
        } else {
            ""
        }

        // Build session info
        val token = queryParams["token"]
            ?: extractTokenFromPath(path)
            ?: ""
        val mode = queryParams["mode"] ?: "client"
        val codec = queryParams["codec"] ?: "h264"
        // A query token wins over a token taken from the path, and the empty string is the last
        // resort.
        val streamKey = queryParams["key"] ?: "live/test"

        // Parsed values are never null, so a host parameter always overrides the authority host,
        // even when it is empty.
        val rhost = if (queryParams.containsKey("host")) {
            queryParams["host"] ?: hostStr
        } else {
            hostStr
        }
        val rport = if (queryParams.containsKey("port")) {
            // A port parameter that is not a number keeps the authority port.
            queryParams["port"]?.toIntOrNull() ?: port
        } else {
            port
        }
        
        val finalHost = (if (rhost.isNotEmpty() && rhost != "stream") rhost else (queryParams["host"] ?: "127.0.0.1"))
            .ifEmpty { "127.0.0.1" }
        val streamUrl = if (path.contains("api/stream")) {
            uriString
        } else {
            "http://$finalHost:$rport/api/stream"
        }

        // Cloud URL: if the host points to the cloud service
        val cloudUrl = if (finalHost.contains("streamcloud.example")) uriString else ""

        // The protocol keeps the scheme only when it starts with "http", and rtmpPort stays at its
        // 1935 default.
        return CyrinixSessionInfo(
            host = finalHost,
            httpPort = rport,
            token = token,
            streamKey = streamKey,
            streamUrl = streamUrl,
            cloudUrl = cloudUrl,
            protocol = if (scheme.startsWith("http")) scheme else "http",
            mode = mode,
            preferredCodec = codec
        )
    }

    /**
     * 從 Uri 解析 Cyrinix session
     */
    fun parseUri(uri: Uri): CyrinixSessionInfo? {
        return parseUriString(uri.toString())
    }

    /**
     * Pairs are split on "&" and then on the first "=", with no percent-decoding. A repeated key
     * keeps its last value, and a key without "=" maps to "".
     */
    private fun parseQueryParams(query: String): Map<String, String> {
        if (query.isEmpty()) return emptyMap()
        val map = mutableMapOf<String, String>()
        query.split("&").forEach { param ->
            val parts = param.split("=", limit = 2)
            if (parts.isNotEmpty()) {
                map[parts[0]] = if (parts.size > 1) parts[1] else ""
            }
        }
        return map
    }

    private fun extractTokenFromPath(path: String): String? {
        if (path.isEmpty()) return null
        // Surrounding slashes are trimmed, so "/live/abc/" yields "abc". Other paths, such as
        // api/stream, give null. The token is capped at 128 characters.
        val trimmed = path.trim('/')
        return if (trimmed.startsWith("live/")) {
            trimmed.substringAfter("live/").take(128)
        } else null
    }

    // ==================== JSON parsing ====================

    /**
     * 從 JSON 字串解析 Cyrinix SessionInfo。
     */
    fun parseJson(json: String): CyrinixSessionInfo? {
        // Simple JSON parser (no external dependencies)
        try {
            // Each field is searched for on its own across the whole text. The first match
            // anywhere wins, including one inside a nested object.
            val host = extractJsonField(json, "host") ?: ""
            val httpPort = extractJsonField(json, "httpPort")?.toIntOrNull() ?: 8080
            val rtmpPort = extractJsonField(json, "rtmpPort")?.toIntOrNull() ?: 1935
            val token = extractJsonField(json, "token") ?: ""
            val streamKey = extractJsonField(json, "streamKey") ?: "live/test"
            // A stream URL is derived only when a host is present, so a non-empty host always
            // implies a non-empty stream URL.
            val streamUrl = extractJsonField(json, "streamUrl")
                ?: if (host.isNotEmpty()) "http://$host:$httpPort/api/stream" else ""
            val cloudUrl = extractJsonField(json, "cloudUrl") ?: ""
            val protocol = extractJsonField(json, "protocol") ?: "http"
            val mode = extractJsonField(json, "mode") ?: "client"
            val codec = extractJsonField(json, "preferredCodec") ?: "h264"

            if (host.isEmpty() && streamUrl.isEmpty() && token.isEmpty()) return null

            return CyrinixSessionInfo(
                host = host.ifEmpty { "127.0.0.1" },
                httpPort = httpPort,
                rtmpPort = rtmpPort,
                token = token,
                streamKey = streamKey,
                streamUrl = streamUrl,
                cloudUrl = cloudUrl,
                protocol = protocol,
                mode = mode,
                preferredCodec = codec
            )
        } catch (e: Exception) {
            // Any exception reads as "no session", which lets parseNdefMessage try the next
            // record.
            return null
        }
    }

    /**
     * Simple JSON field extractor (handles string, number, bool fields).
     * Does not handle nested objects.
     */
    private fun extractJsonField(json: String, field: String): String? {
        // The regex matches a quoted string without escaped quotes, an unsigned digit run,
        // true/false, or null. Groups 2, 3 and 4 hold the string contents, the digits and the
        // boolean. The field name is inserted without escaping.
        val pattern = "\"$field\"\\s*:\\s*(\"([^\"]*)\"|([0-9]+)|(true|false)|null)"
        val regex = Regex(pattern)
        val match = regex.find(json) ?: return null
        // An empty string value leaves every group empty and returns null, so "host": "" counts as
        // absent, like null. "1.5" matches only "1".
        return when {
            match.groupValues[2].isNotEmpty() -> match.groupValues[2]
            match.groupValues[3].isNotEmpty() -> match.groupValues[3]
            match.groupValues[4].isNotEmpty() -> match.groupValues[4]
            else -> null
        }
    }

    // ==================== NDEF URI parsing ====================

    private fun parseUriRecord(record: NdefRecord): Uri? {
        val payload = record.payload ?: return null
        if (payload.isEmpty()) return null

        // NDEF URI Record Type (RTD_URI): first byte is URI abbreviation code
        val uriPrefix = when (payload[0].toInt()) {
            0x01 -> "http://www."
            0x02 -> "https://www."
            0x03 -> "http://"
            0x04 -> "https://"
            0x05 -> "tel:"
            0x06 -> "mailto:"
            else -> ""
        }

        val uriString = String(payload, 1, payload.size - 1, Charsets.UTF_8)
        return try {
            Uri.parse(uriPrefix + uriString)
        } catch (e: Exception) {
            null
        }
    }

    // ==================== Session DTO ====================

    /**
     * 解析後的 Cyrinix 會話資訊
     */
    data class CyrinixSessionInfo(
        val host: String,
        val httpPort: Int = 8080,
        val rtmpPort: Int = 1935,
        val token: String = "",
        val streamKey: String = "live/test",
        val streamUrl: String = if (host.isNotEmpty()) "http://$host:$httpPort/api/stream" else "",
        val cloudUrl: String = "",
        val protocol: String = "http",
        val mode: String = "client",
        val preferredCodec: String = "h264"
    ) {
        /**
         * 取得可用的串流 URL（優先使用 streamUrl，否則由 host + port + path 組合）。
         * 若存在 token 且還沒包含於 URL 內，自動附加 token 參數。
         */
        fun getResolvedStreamUrl(): String {
            var url = when {
                streamUrl.isNotEmpty() -> streamUrl
                host.isNotEmpty() -> "http://$host:$httpPort/api/stream"
                else -> "http://127.0.0.1:$httpPort/api/stream"
            }
            if (token.isNotBlank() && !url.contains("token=")) {
                url += if (url.contains("?")) "&token=$token" else "?token=$token"
            }
            return url
        }
    }

}
