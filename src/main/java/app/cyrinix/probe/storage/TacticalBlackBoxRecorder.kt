package app.cyrinix.probe.storage

import app.cyrinix.probe.media.Fmp4Muxer
import app.cyrinix.probe.media.H264NaluDemuxer
import app.cyrinix.probe.media.MediaHub
import app.cyrinix.probe.telemetry.DroneTelemetrySnapshot
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * # Tactical Black Box Recorder (Operator Panic Recording)
 *
 * Sistema di memoria volatile in RAM per buffer continuo H.264 Annex-B e telemetria.
 *
 * ## Funzionalità:
 * - Buffer di frame H.264 e telemetria drone in RAM.
 * - Finestra temporale configurabile di retrospettiva (default 60 secondi).
 * - Filtro per memoria massima (es. 64 MB).
 * - Dump retroattivo allineato a una keyframe.
 * - Remuxing fMP4 tramite [Fmp4Muxer].
 * - Manifest JSON con telemetria e timestamp in ISO e ZULU MILITARE.
 * - Pulizia di emergenza Zeroize (overwrite RAM con 0x00).
 */
class TacticalBlackBoxRecorder(
    val outputDirectory: File,
    val bufferRetentionMs: Long = DEFAULT_RETENTION_MS,
    val maxMemoryBytes: Long = DEFAULT_MAX_MEMORY_BYTES,
    val droneId: String = "CYRINIX-PROBE-01"
) {
    companion object {
        const val DEFAULT_RETENTION_MS = 60_000L // 60 secondi di retrospettiva
        const val MIN_CAPTURE_WINDOW_MS = 5_000L // minimo 5 secondi per finestra di cattura
        const val DEFAULT_MAX_MEMORY_BYTES = 64L * 1024 * 1024 // 64 MB limite memoria RAM

        /**
         * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
         */
        private val militaryUtcFormat = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue() = SimpleDateFormat("yyyyMMdd_HHmmss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }

        private val isoUtcFormat = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }

        // Helper per formattare timestamp in formato ZULU MILITARE / ISO
        fun formatMilitaryUtc(epochMs: Long): String = militaryUtcFormat.get()!!.format(Date(epochMs))
        fun formatIsoUtc(epochMs: Long): String = isoUtcFormat.get()!!.format(Date(epochMs))
    }

    /**
     * Informazioni sul frame memorizzato in RAM.
     */
    data class BufferedFrame(
        val frame: H264NaluDemuxer.H264Frame,
        val timestampEpochMs: Long,
        val estimatedSizeBytes: Long
    )

    /**
     * Informazioni sulla telemetria memorizzata in RAM.
     */
    data class BufferedTelemetry(
        val snapshot: DroneTelemetrySnapshot,
        val timestampEpochMs: Long
    )

    /**
     * Risultato della cattura retroattiva registrato.
     */
    data class RetroactiveEventResult(
        val eventId: String,
        val label: String,
        val targetClass: String,
        val mp4File: File,
        val jsonFile: File,
        val sha256Hash: String,
        val frameCount: Long,
        val telemetryCount: Int,
        val durationMs: Long,
        val startTimeEpochMs: Long,
        val endTimeEpochMs: Long,
        val timestampUtcMilitary: String,
        val timestampUtcIso: String
    )

    /**
     * Report della zeroizzazione del buffer.
     */
    data class ZeroizeReport(
        val isSuccessful: Boolean,
        val framesWiped: Int,
        val telemetryWiped: Int,
        val bytesOverwritten: Long,
        val executionTimeMs: Long,
        val timestampUtc: String
    )

    private val frameDeque = ConcurrentLinkedDeque<BufferedFrame>()
    private val telemetryDeque = ConcurrentLinkedDeque<BufferedTelemetry>()
    private val estimatedMemoryBytes = AtomicLong(0)
    private val totalFramesIngested = AtomicLong(0)
    private val totalTelemetryIngested = AtomicLong(0)
    private val isZeroizedState = AtomicBoolean(false)
    // Feeds check the zeroized flag and add under this lock, so once emergencyZeroize has set the
    // flag under it no feed can still be adding.
    private val ingestLock = Any()

    // Cache parametri SPS, PPS e metadati per l'inizializzazione rapida del fMP4
    @Volatile var cachedSps: ByteArray? = null
    @Volatile var cachedPps: ByteArray? = null
    @Volatile var cachedMetadata: H264NaluDemuxer.VideoMetadata? = null

    init {
        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs()
        }
    }

    /**
     * Alimenta il buffer con un nuovo H.264 Annex-B frame.
     * Esegue automaticamente la pulizia e la cache dei parametri SPS/PPS ad ogni IDR.
     */
    fun feedFrame(frame: H264NaluDemuxer.H264Frame, epochMs: Long = System.currentTimeMillis()) = synchronized(ingestLock) {
        // Once zeroized, frames are dropped silently until reset() clears the flag.
        if (isZeroizedState.get()) return@synchronized

        if (frame.isKeyframe) {
            // The low five bits of the first NAL byte hold the H.264 NAL unit type: 7 is SPS and 8
            // is PPS. The values from MediaHub take precedence over the ones in this frame.
            val sps = MediaHub.latestSps ?: frame.nalus.firstOrNull { it.isNotEmpty() && (it[0].toInt() and 0x1F) == 7 }
            val pps = MediaHub.latestPps ?: frame.nalus.firstOrNull { it.isNotEmpty() && (it[0].toInt() and 0x1F) == 8 }
            
            // These are copies, so the overwrite in emergencyZeroize touches only this recorder's
            // arrays and not the ones the copies came from. Empty results leave the previous cache
            // in place.
            if (sps != null && sps.isNotEmpty()) cachedSps = sps.copyOf()
            if (pps != null && pps.isNotEmpty()) cachedPps = pps.copyOf()
            cachedMetadata = MediaHub.demuxer.getMetadata()
        }

        // Each frame adds a fixed 64 bytes to its payload size. For example, a 10,000-byte frame
        // counts as 10,064 toward maxMemoryBytes.
        val frameSizeBytes = frame.annexBData.size.toLong() + 64L
        val buffered = BufferedFrame(frame, epochMs, frameSizeBytes)
        
        frameDeque.addLast(buffered)
        estimatedMemoryBytes.addAndGet(frameSizeBytes)
        totalFramesIngested.incrementAndGet()

        // Pruning runs after the add, so the newest frame also counts toward the memory limit. A
        // single frame larger than maxMemoryBytes empties the whole deque.
        pruneOldBuffers(epochMs)
    }

    /**
     * Alimenta il buffer con un nuovo frame di telemetria di volo.
     */
    fun feedTelemetry(snapshot: DroneTelemetrySnapshot, epochMs: Long = System.currentTimeMillis()) = synchronized(ingestLock) {
        if (isZeroizedState.get()) return@synchronized

        val buffered = BufferedTelemetry(snapshot, epochMs)
        telemetryDeque.addLast(buffered)
        totalTelemetryIngested.incrementAndGet()

        pruneOldTelemetry(epochMs)
    }

    /**
     * Esegue un "dump" retroattivo dal buffer di RAM e salva i file su disco locale.
     */
    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun captureRetroactiveEvent(
        label: String,
        targetClass: String,
        windowDurationMs: Long = 30_000L,
        customEventId: String? = null
    ): RetroactiveEventResult {
        if (isZeroizedState.get()) {
            throw IllegalStateException("Tactical Black Box is zeroized/sanitized")
        }

        val captureEndMs = System.currentTimeMillis()
        // Finestra richiesta a ritroso, con durata minima MIN_CAPTURE_WINDOW_MS
        val requestedStartMs = captureEndMs - windowDurationMs.coerceAtLeast(MIN_CAPTURE_WINDOW_MS)

        val allFrames = frameDeque.toList()
        val allTelemetry = telemetryDeque.toList()

        // 1. Esegue il boundary filtering per i frame nella finestra a ritroso
        var candidateFrames = allFrames.filter { it.timestampEpochMs >= requestedStartMs }
        // When the buffer has frames but none in the window, the newest frame is kept so the dump
        // is not empty.
        if (candidateFrames.isEmpty() && allFrames.isNotEmpty()) {
            candidateFrames = listOf(allFrames.last())
        }

        // 2. Boundary snapping: fa partire il dump dalla prima keyframe disponibile
        val firstKeyframeIdx = candidateFrames.indexOfFirst { it.frame.isKeyframe }
        val usableFrames = if (firstKeyframeIdx >= 0) {
            candidateFrames.subList(firstKeyframeIdx, candidateFrames.size)
        } else {
            // Se non ci sono keyframe nella finestra strettamente richiesta, cerca all'indietro l'ultima IDR valida
            val priorKeyframeIdx = allFrames.indexOfLast { it.frame.isKeyframe && it.timestampEpochMs < requestedStartMs }
            if (priorKeyframeIdx >= 0) {
                allFrames.subList(priorKeyframeIdx, allFrames.size)
            } else {
                candidateFrames
            }
        }

        // With no usable frames, the event spans the requested window and the MP4 holds only the
        // init segment.
        val eventStartTimeMs = usableFrames.firstOrNull()?.timestampEpochMs ?: requestedStartMs
        val eventEndTimeMs = usableFrames.lastOrNull()?.timestampEpochMs ?: captureEndMs
        val actualDurationMs = (eventEndTimeMs - eventStartTimeMs).coerceAtLeast(0L)

        // 3. Filtra la telemetria nella finestra allineata (con un margine di sicurezza di ±500ms)
        val matchedTelemetry = allTelemetry
            .filter { it.timestampEpochMs in (eventStartTimeMs - 500L)..(eventEndTimeMs + 500L) }
            .map { it.snapshot }

        // Genera l'id se non fornito
        val eventId = customEventId ?: ("EVT-" + UUID.randomUUID().toString().take(8).uppercase(Locale.US))
        val cleanLabel = sanitizeFileName(label.ifBlank { "TACTICAL_EVENT" })
        val cleanClass = sanitizeFileName(targetClass.ifBlank { "UNKNOWN" })

        val militaryUtc = formatMilitaryUtc(captureEndMs)
        val isoUtc = formatIsoUtc(captureEndMs)

        // The timestamp has one-second resolution, so the event id keeps names from colliding.
        val baseFileName = "BLACKBOX_EVENT_${cleanLabel}_${cleanClass}_${militaryUtc}_${sanitizeFileName(eventId)}"
        val mp4File = File(outputDirectory, "$baseFileName.mp4")
        val jsonFile = File(outputDirectory, "$baseFileName.json")

        val digest = MessageDigest.getInstance("SHA-256")
        var totalBytesWritten = 0L

        FileOutputStream(mp4File).use { fos ->
            // Recupera i parametri SPS / PPS memorizzati in cache
            val sps = cachedSps ?: MediaHub.latestSps ?: usableFrames.flatMap { it.frame.nalus }
                .firstOrNull { it.isNotEmpty() && (it[0].toInt() and 0x1F) == 7 } ?: ByteArray(0)

            val pps = cachedPps ?: MediaHub.latestPps ?: usableFrames.flatMap { it.frame.nalus }
                .firstOrNull { it.isNotEmpty() && (it[0].toInt() and 0x1F) == 8 } ?: ByteArray(0)

            val meta = cachedMetadata ?: MediaHub.demuxer.getMetadata()
            // 1920x1080 is used when no metadata is available.
            val width = meta?.width ?: 1920
            val height = meta?.height ?: 1080

            // 1. Genera e scrive il segmento di inizializzazione
            val initSegment = Fmp4Muxer.createInitSegment(sps, pps, width, height)
            fos.write(initSegment)
            // The hash covers exactly the bytes written to the MP4, so the manifest hash matches
            // the file.
            digest.update(initSegment)
            totalBytesWritten += initSegment.size

            // 2. Scrive i segmenti media fMP4 remuxando i frame Annex-B H264 in RAM
            var seqNumber = 1
            for (bf in usableFrames) {
                val mediaSegment = Fmp4Muxer.createMediaSegment(
                    sequenceNumber = seqNumber,
                    timestampMs = bf.frame.timestampMs,
                    nalus = bf.frame.nalus,
                    isKeyframe = bf.frame.isKeyframe
                )
                fos.write(mediaSegment)
                digest.update(mediaSegment)
                totalBytesWritten += mediaSegment.size
                seqNumber++
            }
            fos.flush()
        }

        // This gives 64 lowercase hex characters.
        val sha256Hex = digest.digest().joinToString("") { "%02x".format(it) }

        // 3. Costruisce il manifest JSON con telemetria e hash SHA-256
        val telemetryJsonArray = matchedTelemetry.joinToString(",") { it.toJson() }
        val callsign = matchedTelemetry.firstOrNull()?.callsign ?: "TACTICAL-01"
        
        // Label and class have already passed sanitizeFileName, so they contain no quotes or
        // backslashes.
        val manifestJson = "{\n" +
            "  \"eventId\": \"$eventId\",\n" +
            "  \"label\": \"$cleanLabel\",\n" +
            "  \"targetClass\": \"$cleanClass\",\n" +
            "  \"droneId\": \"$droneId\",\n" +
            "  \"callsign\": \"$callsign\",\n" +
            "  \"timestampUtc\": \"$isoUtc\",\n" +
            "  \"timestampMilitaryUtc\": \"$militaryUtc\",\n" +
            "  \"startTimeEpochMs\": $eventStartTimeMs,\n" +
            "  \"endTimeEpochMs\": $eventEndTimeMs,\n" +
            "  \"durationMs\": $actualDurationMs,\n" +
            "  \"frameCount\": ${usableFrames.size},\n" +
            "  \"byteSize\": $totalBytesWritten,\n" +
            "  \"sha256Hash\": \"$sha256Hex\",\n" +
            "  \"videoFileName\": \"${mp4File.name}\",\n" +
            "  \"telemetryCount\": ${matchedTelemetry.size},\n" +
            "  \"telemetry\": [$telemetryJsonArray]\n" +
            "}"

        // The manifest is written after the MP4 stream has closed, so the hash and byte size are
        // final.
        jsonFile.writeText(manifestJson, Charsets.UTF_8)

        return RetroactiveEventResult(
            eventId = eventId,
            label = cleanLabel,
            targetClass = cleanClass,
            mp4File = mp4File,
            jsonFile = jsonFile,
            sha256Hash = sha256Hex,
            frameCount = usableFrames.size.toLong(),
            telemetryCount = matchedTelemetry.size,
            durationMs = actualDurationMs,
            startTimeEpochMs = eventStartTimeMs,
            endTimeEpochMs = eventEndTimeMs,
            timestampUtcMilitary = militaryUtc,
            timestampUtcIso = isoUtc
        )
    }

    /**
     * Attivazione dell'Emergency Panic Eject: Sovrascrive i dati in RAM con byte 0x00 e svuota le Deque.
     */
    @Synchronized
    fun emergencyZeroize(): ZeroizeReport {
        val startNs = System.nanoTime()
        
        val framesCount = frameDeque.size
        val telemetryCount = telemetryDeque.size
        var bytesOverwritten = 0L

        // Blocca l'ingestione di nuovi frame e telemetria
        synchronized(ingestLock) { isZeroizedState.set(true) }

        // Scorri e azzera con zeros i frame NALU in memoria
        while (!frameDeque.isEmpty()) {
            // Skip the entry if another thread emptied the deque between the checks.
            val buffered = frameDeque.pollFirst() ?: continue
            // Sovrascrive i buffer in RAM con byte 0x00
            val annexB = buffered.frame.annexBData
            for (j in annexB.indices) {
                annexB[j] = 0.toByte()
            }
            bytesOverwritten += annexB.size

            val nalus = buffered.frame.nalus
            for (j in nalus.indices) {
                val sub = nalus[j]
                for (k in sub.indices) {
                    sub[k] = 0.toByte()
                }
                bytesOverwritten += sub.size
            }
        }

        // Telemetry is only removed from the deque, and it is not counted in bytesOverwritten.
        telemetryDeque.clear()

        cachedSps?.let {
            for (j in it.indices) it[j] = 0.toByte()
            bytesOverwritten += it.size
            cachedSps = null
        }
        cachedPps?.let {
            for (j in it.indices) it[j] = 0.toByte()
            bytesOverwritten += it.size
            cachedPps = null
        }
        cachedMetadata = null
        estimatedMemoryBytes.set(0)

        val endNs = System.nanoTime()
        // Integer division means wipes shorter than 1 ms report 0.
        val durationMs = (endNs - startNs) / 1_000_000L

        return ZeroizeReport(
            isSuccessful = true,
            framesWiped = framesCount,
            telemetryWiped = telemetryCount,
            bytesOverwritten = bytesOverwritten,
            executionTimeMs = durationMs,
            timestampUtc = formatIsoUtc(System.currentTimeMillis())
        )
    }

    /**
     * Reset della macchina a stati dopo una Zeroize di emergenza.
     */
    @Synchronized
    fun reset() {
        // The lock is reentrant, so calling the synchronized emergencyZeroize from here does not
        // deadlock. The buffer is wiped before ingestion is enabled again.
        emergencyZeroize()
        isZeroizedState.set(false)
    }

    fun isZeroized(): Boolean = isZeroizedState.get()

    fun getBufferedDurationMs(): Long {
        // Returns the span between the oldest and newest buffered frames, or 0 when the deque is
        // empty.
        val first = frameDeque.peekFirst()?.timestampEpochMs ?: return 0L
        val last = frameDeque.peekLast()?.timestampEpochMs ?: return 0L
        return (last - first).coerceAtLeast(0L)
    }

    fun getFrameCount(): Int = frameDeque.size
    fun getTelemetryCount(): Int = telemetryDeque.size
    fun getEstimatedMemoryBytes(): Long = estimatedMemoryBytes.get()

    private fun pruneOldBuffers(nowEpochMs: Long) {
        val cutoff = nowEpochMs - bufferRetentionMs
        while (true) {
            val first = frameDeque.peekFirst() ?: break
            // Frames are removed from the head only. This assumes timestamps arrive in
            // non-decreasing order, because the loop stops at the first entry that is recent
            // enough and under the limit. With a 60,000 ms retention and now = 100,000, the cutoff
            // is 40,000, so a frame at 39,999 is removed.
            if (first.timestampEpochMs < cutoff || estimatedMemoryBytes.get() > maxMemoryBytes) {
                frameDeque.pollFirst()?.let {
                    estimatedMemoryBytes.addAndGet(-it.estimatedSizeBytes)
                }
            } else {
                break
            }
        }
    }

    private fun pruneOldTelemetry(nowEpochMs: Long) {
        // Telemetry is pruned by age only and does not count toward maxMemoryBytes.
        val cutoff = nowEpochMs - bufferRetentionMs
        while (true) {
            val first = telemetryDeque.peekFirst() ?: break
            if (first.timestampEpochMs < cutoff) {
                telemetryDeque.pollFirst()
            } else {
                break
            }
        }
    }

    private fun sanitizeFileName(input: String): String {
        // Characters outside letters, digits, underscore and hyphen become underscores, and the
        // result is cut to 32 characters. For example, "Red Truck!" becomes "Red_Truck_".
        return input.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(32)
    }
}
