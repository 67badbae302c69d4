/*
 * Builds and checks signed mission manifests for recorded flight segments. generateManifest maps
 * each segment to SegmentMeta, finds signal gaps, totals frames, bytes and time, and serializes
 * everything to one canonical JSON payload with keys in a fixed order. It then wraps that payload
 * with an HMAC-SHA256 hex signature. verifyManifest does the reverse with regex and brace-scanning
 * helpers: it cuts out the payload text, recomputes the HMAC over those exact characters, and
 * rebuilds the records. If a storage directory is given, it also re-hashes each segment file,
 * collecting every problem instead of stopping at the first.
 */
package app.cyrinix.probe.storage

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SignedManifestGenerator {

    /**
     * One interruption between consecutive frames or segments; gapIndex counts from 1 in the order
     * gaps were found.
     */
    data class SignalGap(
        val gapIndex: Int,
        val startTimestampMs: Long,
        val endTimestampMs: Long,
        val durationMs: Long,
        val estimatedLostFrames: Long,
        val reason: String = "SIGNAL_LOSS"
    ) {
        /**
         * Keys are written alphabetically and carry no nested braces, which parseGapsFromJson
         * relies on when it matches each item with a brace-free object pattern.
         */
        fun toCanonicalJson(): String {
            return """{"durationMs":$durationMs,"endTimestampMs":$endTimestampMs,"estimatedLostFrames":$estimatedLostFrames,"gapIndex":$gapIndex,"reason":"${escapeJson(reason)}","startTimestampMs":$startTimestampMs}"""
        }
    }

    /**
     * Per-segment record copied from a flight segment; sha256Hash is the value compared against
     * the file on disk during verification.
     */
    data class SegmentMeta(
        val segmentIndex: Int,
        val fileName: String,
        val sha256Hash: String,
        val byteSize: Long,
        val frameCount: Long,
        val startTimeMs: Long,
        val endTimeMs: Long,
        val durationMs: Long,
        val isKeyframeAligned: Boolean
    ) {
        /**
         * Field names here must stay identical to those parseSegmentsFromJson looks up, or the
         * parsed fields silently fall back to zero or empty.
         */
        fun toCanonicalJson(): String {
            return """{"byteSize":$byteSize,"durationMs":$durationMs,"endTimeMs":$endTimeMs,"fileName":"${escapeJson(fileName)}","frameCount":$frameCount,"isKeyframeAligned":$isKeyframeAligned,"segmentIndex":$segmentIndex,"sha256Hash":"${escapeJson(sha256Hash)}","startTimeMs":$startTimeMs}"""
        }
    }

    /**
     * Read-only view rebuilt by verifyManifest from the payload text; its totals are taken from
     * the payload as written, not recomputed from segments.
     */
    data class MissionManifest(
        val manifestVersion: String = "1.0",
        val missionId: String,
        val droneModel: String,
        val pilotId: String,
        val operatorUnit: String,
        val startTimeEpochMs: Long,
        val endTimeEpochMs: Long,
        val totalDurationMs: Long,
        val totalSegments: Int,
        val totalFrames: Long,
        val totalBytes: Long,
        val totalGaps: Int,
        val segments: List<SegmentMeta>,
        val signalGaps: List<SignalGap>,
        val cryptographicSignature: String,
        val signerKeyId: String,
        val timestampUtc: String
    )

    /**
     * A manifest is attached even when isValid is false, so callers can inspect what the signed
     * data claimed.
     */
    data class VerificationResult(
        val isValid: Boolean,
        val errors: List<String> = emptyList(),
        val manifest: MissionManifest? = null
    )

    /**
     * Generates an HMAC-signed JSON manifest of the mission.
     */
    fun generateManifest(
        missionId: String,
        droneModel: String = "Matrice 350 RTK",
        pilotId: String = "OPERATOR_TACTICAL_01",
        operatorUnit: String = "CYRINIX_TACTICAL_UNIT",
        segments: List<LocalFlightRecorder.FlightSegment>,
        frameTimestamps: List<Long> = emptyList(),
        secretKey: String,
        signerKeyId: String = "KEY_TACTICAL_ED25519_01",
        gapThresholdMs: Long = 500L
    ): String {
        val segmentMetas = segments.map { seg ->
            SegmentMeta(
                segmentIndex = seg.segmentIndex,
                fileName = seg.fileName,
                sha256Hash = seg.sha256Hash,
                byteSize = seg.byteSize,
                frameCount = seg.frameCount,
                startTimeMs = seg.startTimeMs,
                endTimeMs = seg.endTimeMs,
                durationMs = seg.durationMs,
                isKeyframeAligned = seg.isKeyframeStart
            )
        }

        /**
         * Gap detection uses raw segments rather than segmentMetas, so it sees segments in the
         * caller's order, not sorted by index.
         */
        val signalGaps = detectSignalGaps(segments, frameTimestamps, gapThresholdMs)

        /**
         * With no segments, start becomes the current time and end equals start, giving a zero
         * duration.
         */
        val startTime = segments.minOfOrNull { it.startTimeMs } ?: System.currentTimeMillis()
        val endTime = segments.maxOfOrNull { it.endTimeMs } ?: startTime
        /**
         * Example: segments spanning 1000–4000 and 5000–9000 give start 1000, end 9000, duration
         * 8000; an end before the start is clamped to 0.
         */
        val totalDuration = (endTime - startTime).coerceAtLeast(0L)
        val totalFrames = segments.sumOf { it.frameCount }
        val totalBytes = segments.sumOf { it.byteSize }

        /**
         * SimpleDateFormat is not thread-safe, so a fresh instance is made on each call.
         */
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        /**
         * Because this wall-clock stamp is part of the signed payload, two calls with the same
         * input in different seconds produce different signatures.
         */
        val isoUtc = sdf.format(Date())

        // Build the canonical unsigned payload string for signing exactly
        val unsignedPayload = buildCanonicalPayload(
            manifestVersion = "1.0",
            missionId = missionId,
            droneModel = droneModel,
            pilotId = pilotId,
            operatorUnit = operatorUnit,
            startTimeEpochMs = startTime,
            endTimeEpochMs = endTime,
            totalDurationMs = totalDuration,
            totalSegments = segmentMetas.size,
            totalFrames = totalFrames,
            totalBytes = totalBytes,
            totalGaps = signalGaps.size,
            segments = segmentMetas,
            signalGaps = signalGaps,
            signerKeyId = signerKeyId,
            timestampUtc = isoUtc
        )

        /**
         * The key string is used as UTF-8 bytes; the verifier must pass the identical string to
         * get the same 64-character hex value.
         */
        val cryptographicSignature = calculateHmacSha256(unsignedPayload, secretKey)

        // The signed manifest format wraps the canonical payload and attaches the signature
        return """{"canonicalPayload":$unsignedPayload,"cryptographicSignature":"$cryptographicSignature","signerKeyId":"${escapeJson(signerKeyId)}"}"""
    }

    /**
     * Parses and verifies a JSON manifest, returning any validation errors found.
     */
    fun verifyManifest(
        manifestJson: String,
        secretKey: String,
        storageDirectory: File? = null
    ): VerificationResult {
        // Errors accumulate across all checks below; validity is decided only at the end by
        // whether this list is empty.
        val errors = mutableListOf<String>()
        
        // In generated output the signature key appears only in the outer wrapper, while
        // signerKeyId's first occurrence is the copy inside canonicalPayload, since that object
        // comes first.
        val signature = extractJsonString(manifestJson, "cryptographicSignature")
        val signerKeyId = extractJsonString(manifestJson, "signerKeyId") ?: "UNKNOWN"
        // The signature is checked against this exact substring, not a rebuilt payload, so
        // whitespace or key order inside it need not be canonical for the HMAC to match.
        val payloadStr = extractJsonSubObject(manifestJson, "canonicalPayload")

        // Only a missing signature or payload ends verification early; every other problem is
        // recorded and checking continues.
        if (signature == null || payloadStr == null) {
            return VerificationResult(
                isValid = false,
                errors = listOf("Formato JSON de manifest inválido (campos ausentes)")
            )
        }

        // 1. Verify Cryptographic Signature
        val expectedSig = calculateHmacSha256(payloadStr, secretKey)
        // Comparison ignores case, so an upper-case hex signature is still accepted.
        if (!signature.equals(expectedSig, ignoreCase = true)) {
            errors.add("Assinatura criptográfica HMAC inválida ou manifest adulterado")
        }

        // 2. Parse basic fields
        val missionId = extractJsonString(payloadStr, "missionId") ?: ""
        // Missing fields default to empty strings or zero rather than raising errors; only the
        // signature and hash checks add errors.
        val droneModel = extractJsonString(payloadStr, "droneModel") ?: ""
        val pilotId = extractJsonString(payloadStr, "pilotId") ?: ""
        val operatorUnit = extractJsonString(payloadStr, "operatorUnit") ?: ""
        // extractJsonLong accepts digits only, so a value written with a leading minus sign does
        // not match and falls back to 0.
        val startTime = extractJsonLong(payloadStr, "startTimeEpochMs") ?: 0L
        val endTime = extractJsonLong(payloadStr, "endTimeEpochMs") ?: 0L
        val totalDuration = extractJsonLong(payloadStr, "totalDurationMs") ?: 0L
        val totalSegments = extractJsonInt(payloadStr, "totalSegments") ?: 0
        val totalFrames = extractJsonLong(payloadStr, "totalFrames") ?: 0L
        val totalBytes = extractJsonLong(payloadStr, "totalBytes") ?: 0L
        val totalGaps = extractJsonInt(payloadStr, "totalGaps") ?: 0
        val timestampUtc = extractJsonString(payloadStr, "timestampUtc") ?: ""

        // 3. Verify segment hashes if directory exists
        val segments = parseSegmentsFromJson(payloadStr)
        // Segments and gaps are parsed even when the signature failed, so the returned manifest
        // reflects the tampered content.
        val signalGaps = parseGapsFromJson(payloadStr)

        // Without an existing directory no file is opened, and validity rests solely on the
        // signature check.
        if (storageDirectory != null && storageDirectory.exists()) {
            for (seg in segments) {
                // A file name that resolves outside the directory is rejected before any existence
                // check or read, and the next segment is checked.
                val file = resolveInsideDirectory(storageDirectory, seg.fileName)
                if (file == null) {
                    errors.add("Nome de arquivo de segmento fora do diretório de armazenamento: ${seg.fileName}")
                    continue
                }
                if (!file.exists()) {
                    errors.add("Arquivo de segmento ausente no disco: ${seg.fileName}")
                    continue
                }
                // This re-reads the whole file; each segment is hashed once per verification.
                val actualHash = calculateFileSha256(file)
                if (!actualHash.equals(seg.sha256Hash, ignoreCase = true)) {
                    errors.add("Hash SHA-256 divergente para ${seg.fileName}. Esperado: ${seg.sha256Hash}, Obtido: $actualHash")
                }
            }
        }

        // manifestVersion is fixed to "1.0" here regardless of what the payload contains.
        val manifest = MissionManifest(
            manifestVersion = "1.0",
            missionId = missionId,
            droneModel = droneModel,
            pilotId = pilotId,
            operatorUnit = operatorUnit,
            startTimeEpochMs = startTime,
            endTimeEpochMs = endTime,
            totalDurationMs = totalDuration,
            totalSegments = totalSegments,
            totalFrames = totalFrames,
            totalBytes = totalBytes,
            totalGaps = totalGaps,
            segments = segments,
            signalGaps = signalGaps,
            cryptographicSignature = signature,
            signerKeyId = signerKeyId,
            timestampUtc = timestampUtc
        )

        // Example: a good signature but one file with a different hash yields isValid false and
        // one error naming both hashes.
        return VerificationResult(
            isValid = errors.isEmpty(),
            errors = errors,
            manifest = manifest
        )
    }

    /**
     * Streams the file in 64 KiB chunks so large segments are not loaded into memory at once.
     */
    fun calculateFileSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { fis ->
            val buffer = ByteArray(64 * 1024)
            // read returns -1 only at end of stream; a short read of n bytes feeds exactly n bytes
            // to the digest.
            var n = fis.read(buffer)
            while (n != -1) {
                digest.update(buffer, 0, n)
                n = fis.read(buffer)
            }
        }
        val hash = digest.digest()
        // Java's formatter treats a negative byte as unsigned, so each byte becomes exactly two
        // lowercase hex digits and the result is 64 characters.
        return hash.joinToString("") { "%02x".format(it) }
    }

    // --- Helpers ---

    private fun resolveInsideDirectory(baseDir: File, name: String): File? {
        // canonicalFile resolves "." and ".." segments and symbolic links, so both paths are
        // compared in final form.
        val base = baseDir.canonicalFile
        val target = File(base, name).canonicalFile
        // Path.startsWith compares whole name elements, so a base of /data/rec does not accept
        // /data/rec2/x; a name like ../x resolves outside and gives null.
        return if (target.toPath().startsWith(base.toPath())) target else null
    }

    /**
     * Frame timestamps take priority when there are at least two; segment boundaries are used only
     * otherwise, and neither source is sorted first.
     */
    private fun detectSignalGaps(
        segments: List<LocalFlightRecorder.FlightSegment>,
        frameTimestamps: List<Long>,
        gapThresholdMs: Long
    ): List<SignalGap> {
        val gaps = mutableListOf<SignalGap>()
        var gapIdx = 1

        if (frameTimestamps.size > 1) {
            var prevTs = frameTimestamps[0]
            for (i in 1 until frameTimestamps.size) {
                val currentTs = frameTimestamps[i]
                val delta = currentTs - prevTs
                // Out-of-order timestamps give a negative delta, which never exceeds the
                // threshold, so they produce no gap.
                if (delta > gapThresholdMs) {
                    // Example: frames at 33 and 1033 with threshold 500 give delta 1000, which is
                    // over 500, so 1000 / 33.33 truncates to 30 lost frames.
                    val lostFrames = (delta / 33.33).toLong() // assuming 30fps
                    gaps.add(
                        SignalGap(
                            gapIndex = gapIdx++,
                            startTimestampMs = prevTs,
                            endTimestampMs = currentTs,
                            durationMs = delta,
                            estimatedLostFrames = lostFrames,
                            reason = "STREAM_INTERRUPTION"
                        )
                    )
                }
                prevTs = currentTs
            }
        } else if (segments.size > 1) {
            // Compares each segment's start with the previous segment's end in list order;
            // overlapping segments give negative deltas and no gap.
            for (i in 1 until segments.size) {
                val prevSeg = segments[i - 1]
                val curSeg = segments[i]
                val delta = curSeg.startTimeMs - prevSeg.endTimeMs
                if (delta > gapThresholdMs) {
                    val lostFrames = (delta / 33.33).toLong()
                    gaps.add(
                        SignalGap(
                            gapIndex = gapIdx++,
                            startTimestampMs = prevSeg.endTimeMs,
                            endTimestampMs = curSeg.startTimeMs,
                            durationMs = delta,
                            estimatedLostFrames = lostFrames,
                            reason = "INTER_SEGMENT_GAP"
                        )
                    )
                }
            }
        }
        return gaps
    }

    /**
     * Every argument becomes part of the signed text, so any change to key order or formatting
     * changes the signature produced for the same data.
     */
    private fun buildCanonicalPayload(
        manifestVersion: String,
        missionId: String,
        droneModel: String,
        pilotId: String,
        operatorUnit: String,
        startTimeEpochMs: Long,
        endTimeEpochMs: Long,
        totalDurationMs: Long,
        totalSegments: Int,
        totalFrames: Long,
        totalBytes: Long,
        totalGaps: Int,
        segments: List<SegmentMeta>,
        signalGaps: List<SignalGap>,
        signerKeyId: String,
        timestampUtc: String
    ): String {
        // Sorting by index makes the arrays independent of input order; equal indices keep their
        // input order because sortedBy is stable.
        val segsJson = segments.sortedBy { it.segmentIndex }.joinToString(",") { it.toCanonicalJson() }
        val gapsJson = signalGaps.sortedBy { it.gapIndex }.joinToString(",") { it.toCanonicalJson() }

        // Keys in alphabetical order so the payload is deterministic
        return """{"droneModel":"${escapeJson(droneModel)}","endTimeEpochMs":$endTimeEpochMs,"manifestVersion":"$manifestVersion","missionId":"${escapeJson(missionId)}","operatorUnit":"${escapeJson(operatorUnit)}","pilotId":"${escapeJson(pilotId)}","segments":[$segsJson],"signalGaps":[$gapsJson],"signerKeyId":"${escapeJson(signerKeyId)}","startTimeEpochMs":$startTimeEpochMs,"timestampUtc":"$timestampUtc","totalBytes":$totalBytes,"totalDurationMs":$totalDurationMs,"totalFrames":$totalFrames,"totalGaps":$totalGaps,"totalSegments":$totalSegments}"""
    }

    /**
     * A new Mac is created per call, so no cryptographic state is shared between calls.
     */
    private fun calculateHmacSha256(data: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        val secretKeySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256")
        mac.init(secretKeySpec)
        val hmacBytes = mac.doFinal(data.toByteArray(Charsets.UTF_8))
        return hmacBytes.joinToString("") { "%02x".format(it) }
    }

    // Regex-based JSON string extractor
    private fun extractJsonString(json: String, field: String): String? {
        // The first occurrence of the field anywhere in the text wins. The value stops at the
        // first double quote not escaped by a backslash.
        val pattern = Regex("\"$field\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
        // A null result means the field or a quoted value after it was not found; numeric or
        // unquoted values do not match this pattern.
        return pattern.find(json)?.groupValues?.get(1)?.let { unescapeJson(it) }
    }

    private fun escapeJson(value: String): String = buildString {
        for (c in value) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }

    private fun unescapeJson(value: String): String =
        Regex("\\\\(u[0-9a-fA-F]{4}|.)").replace(value) { m ->
            val e = m.groupValues[1]
            // A five-character group such as u0041 becomes the char A; any other escaped character
            // is kept as itself without its backslash.
            if (e.length == 5) e.substring(1).toInt(16).toChar().toString() else e
        }

    private fun extractJsonLong(json: String, field: String): Long? {
        // Digits only: no sign, fraction or exponent; an oversize number fails toLongOrNull and
        // yields null.
        val pattern = Regex("\"$field\"\\s*:\\s*([0-9]+)")
        return pattern.find(json)?.groupValues?.get(1)?.toLongOrNull()
    }

    private fun extractJsonInt(json: String, field: String): Int? {
        val pattern = Regex("\"$field\"\\s*:\\s*([0-9]+)")
        // Same digit pattern as extractJsonLong, but values above Int.MAX_VALUE give null through
        // toIntOrNull.
        return pattern.find(json)?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * Requires the key to be followed directly by a colon with no whitespace, matching the wrapper
     * that generateManifest writes.
     */
    private fun extractJsonSubObject(json: String, field: String): String? {
        val marker = "\"$field\":"
        val idx = json.indexOf(marker)
        if (idx < 0) return null
        // Skips to the first opening brace after the key, so the value must be an object.
        val startBrace = json.indexOf('{', idx + marker.length)
        if (startBrace < 0) return null
        var depth = 0
        // Depth counting returns the span from the opening brace to its matching close; an
        // unbalanced object gives null.
        for (i in startBrace until json.length) {
            if (json[i] == '{') depth++
            else if (json[i] == '}') {
                depth--
                if (depth == 0) {
                    return json.substring(startBrace, i + 1)
                }
            }
        }
        return null
    }

    // Parse inner segments list block
    private fun parseSegmentsFromJson(json: String): List<SegmentMeta> {
        // Find content inside "segments":[...]
        val segmentsArrayMatch = Regex("\"segments\"\\s*:\\s*\\[(.*?)\\](?=(,\\s*\"[a-zA-Z0-9]+\"\\s*:|\\}))", RegexOption.DOT_MATCHES_ALL).find(json)
        if (segmentsArrayMatch == null) return emptyList()

        val arrayContent = segmentsArrayMatch.groupValues[1]
        val segments = mutableListOf<SegmentMeta>()

        // Match individual objects `{ ... }`
        val objMatches = Regex("\\{[^{}]*\\}").findAll(arrayContent)
        // Each item is read field by field, so a missing field becomes 0, an empty string or false
        // rather than an error.
        for (m in objMatches) {
            val itemJson = m.value
            segments.add(
                SegmentMeta(
                    segmentIndex = extractJsonInt(itemJson, "segmentIndex") ?: 0,
                    fileName = extractJsonString(itemJson, "fileName") ?: "",
                    sha256Hash = extractJsonString(itemJson, "sha256Hash") ?: "",
                    byteSize = extractJsonLong(itemJson, "byteSize") ?: 0L,
                    frameCount = extractJsonLong(itemJson, "frameCount") ?: 0L,
                    startTimeMs = extractJsonLong(itemJson, "startTimeMs") ?: 0L,
                    endTimeMs = extractJsonLong(itemJson, "endTimeMs") ?: 0L,
                    durationMs = extractJsonLong(itemJson, "durationMs") ?: 0L,
                    isKeyframeAligned = itemJson.contains("\"isKeyframeAligned\":true")
                )
            )
        }
        return segments
    }

    /**
     * Mirrors parseSegmentsFromJson for the signalGaps array; a missing reason falls back to
     * SIGNAL_LOSS.
     */
    private fun parseGapsFromJson(json: String): List<SignalGap> {
        // The lazy match stops at the first ] followed by another key or the closing brace, so an
        // empty array gives empty content and no gaps.
        val gapsArrayMatch = Regex("\"signalGaps\"\\s*:\\s*\\[(.*?)\\](?=(,\\s*\"[a-zA-Z0-9]+\"\\s*:|\\}))", RegexOption.DOT_MATCHES_ALL).find(json)
        if (gapsArrayMatch == null) return emptyList()

        val arrayContent = gapsArrayMatch.groupValues[1]
        val gaps = mutableListOf<SignalGap>()

        // Objects with nested braces do not match this pattern and are skipped.
        val objMatches = Regex("\\{[^{}]*\\}").findAll(arrayContent)
        for (m in objMatches) {
            val itemJson = m.value
            gaps.add(
                SignalGap(
                    gapIndex = extractJsonInt(itemJson, "gapIndex") ?: 0,
                    startTimestampMs = extractJsonLong(itemJson, "startTimestampMs") ?: 0L,
                    endTimestampMs = extractJsonLong(itemJson, "endTimestampMs") ?: 0L,
                    durationMs = extractJsonLong(itemJson, "durationMs") ?: 0L,
                    estimatedLostFrames = extractJsonLong(itemJson, "estimatedLostFrames") ?: 0L,
                    reason = extractJsonString(itemJson, "reason") ?: "SIGNAL_LOSS"
                )
            )
        }
        return gaps
    }
}
