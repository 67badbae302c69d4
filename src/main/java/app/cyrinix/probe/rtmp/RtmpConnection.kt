/*
 * Serves one incoming RTMP publisher on an accepted socket: it completes the handshake, then reads
 * chunks one at a time, rebuilds whole messages per chunk stream id, and acts on commands,
 * chunk-size changes, metadata and video. Per-csid header state and partly read messages live in
 * two maps that only `readChunk` touches. Stream details, byte totals and bitrate are exposed for
 * display, and each visible change is announced through `onStateChanged`. `run` must be called
 * once to drive the connection; control replies are written only in response to the `connect`,
 * `createStream`, `publish` and release commands.
 */
package app.cyrinix.probe.rtmp

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * `onStateChanged` fires whenever a displayed property changes or the connection starts or ends,
 * and `onLogEvent` receives human-readable progress and error lines.
 */
class RtmpConnection(
    private val socket: Socket,
    private val onStateChanged: () -> Unit,
    private val onLogEvent: (String) -> Unit
) {
    /**
     * Formats 1 to 3 leave fields out and inherit them from the previous chunk on the same csid,
     * so each csid keeps one mutable instance. `timestampDelta` holds the last delta applied, and
     * `extendedTimestamp` ends up holding the resolved absolute timestamp rather than the raw
     * 4-byte field.
     */
    data class ChunkHeader(
        var fmt: Int = 0,
        var csid: Int = 0,
        var timestamp: Long = 0,
        var messageLength: Int = 0,
        var messageTypeId: Int = 0,
        var messageStreamId: Int = 0,
        var extendedTimestamp: Long = 0L,
        var hasExtendedTimestamp: Boolean = false,
        var timestampDelta: Long = 0L
    )

    /**
     * The header is a copy taken at the first chunk, so later chunks that change the live header
     * do not alter the type or time the finished message is handled with.
     */
    data class IncompleteMessage(
        val header: ChunkHeader,
        val buffer: ByteArrayOutputStream = ByteArrayOutputStream()
    )

    /**
     * Captured when the object is built, not when `run` starts.
     */
    val connectedAtEpochMs: Long = System.currentTimeMillis()
    /**
     * Falls back to the placeholder when the socket has no remote address.
     */
    val remoteAddress = socket.remoteSocketAddress?.toString() ?: "Desconhecido"

    /**
     * Holds only the masked form produced by `sanitizeKey`, and keeps the placeholder until a
     * `publish` command arrives.
     */
    var sanitizedStreamKey: String = "—"
        private set

    /**
     * `close` clears this flag, the read loop checks it on every pass, and the error handler in
     * `run` consults it to decide whether to log.
     */
    val isConnected = AtomicBoolean(false)
    val isPublishing = AtomicBoolean(false)

    /**
     * "Desconhecido" is also the sentinel that `parseVideoPayload` checks before it overwrites the
     * label.
     */
    var videoCodec: String = "Desconhecido"
        private set
    var videoFps: Double = 0.0
        private set
    var videoWidth: Int = 0
        private set
    var videoHeight: Int = 0
        private set
    /**
     * Counts every complete type-9 message, sequence headers included, not decoded frames.
     */
    var totalFramesReceived: Long = 0L
        private set
    var instantBitrateKbps: Int = 0
        private set

    var totalBytesReceived: Long = 0L
        private set

    /**
     * 128 is the RTMP default chunk size and is replaced only by a valid Set Chunk Size message
     * from the peer. The outgoing value is announced during `connect`.
     */
    private var inChunkSize: Int = 128
    private var outChunkSize: Int = 4096

    private val chunkHeaders = mutableMapOf<Int, ChunkHeader>()
    private val incompleteMessages = mutableMapOf<Int, IncompleteMessage>()

    /**
     * Atomic because both the read loop and the once-a-second job read and reset it through
     * `calculateBitrateMetrics`.
     */
    private val bytesInLastSecond = AtomicLong(0L)
    private var lastBitrateCalcTimeMs: Long = System.currentTimeMillis()

    /**
     * Clears the flag before closing, so the exception that the blocked read then throws ends
     * `run` without a log line.
     */
    fun close() {
        isConnected.set(false)
        try {
            socket.close()
        } catch (_: Exception) {}
    }

    /**
     * Blocks on an IO thread for the whole session and returns only after the `finally` cleanup
     * has run. Failure to raise the thread priority is ignored.
     */
    suspend fun run() = withContext(Dispatchers.IO) {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY)
        } catch (_: Exception) {}

        isConnected.set(true)
        onLogEvent("Publicador conectado de $remoteAddress")
        onStateChanged()

        try {
            // A read that waits more than 15 s throws a timeout, which ends the session through
            // the catch below.
            socket.soTimeout = 15000
        } catch (_: Exception) {}

        // Recomputes the bitrate periodically so it decays to zero when no data arrives
        val bitrateDecayJob = launch {
            while (isActive) {
                // This child runs concurrently with the blocking read loop, so the bitrate still
                // falls to zero while reads are stalled.
                delay(1000)
                calculateBitrateMetrics()
            }
        }

        try {
            // `readChunk` does many single-byte reads, and the 64 KiB buffers keep each of those
            // from reaching the socket.
            val input = BufferedInputStream(socket.getInputStream(), 65536)
            val output = BufferedOutputStream(socket.getOutputStream(), 65536)

            // Chunk parsing assumes the handshake bytes are already consumed. Any handshake
            // failure throws straight into the catch.
            doHandshake(input, output)
            onLogEvent("Handshake RTMP concluído com sucesso")

            // Each pass consumes exactly one chunk. The bitrate call after it changes values only
            // once a full second has passed.
            while (isActive && isConnected.get() && !socket.isClosed) {
                readChunk(input, output)
                calculateBitrateMetrics()
            }
        } catch (e: Exception) {
            // Sessions ended through `close` are skipped here, so only unexpected endings are
            // logged.
            if (isConnected.get()) {
                onLogEvent("Conexão finalizada: ${e.javaClass.simpleName} (${e.message ?: "socket fechado"})")
            }
        } finally {
            // `withContext` waits for its children, so without this cancel the endless decay loop
            // would keep `run` from ever returning.
            bitrateDecayJob.cancel()
            isConnected.set(false)
            isPublishing.set(false)
            // Resets the shown bitrate, and the callback comes last so listeners see the final
            // disconnected state.
            instantBitrateKbps = 0
            try {
                socket.close()
            } catch (_: Exception) {}
            onStateChanged()
        }
    }

    internal fun doHandshake(input: InputStream, output: OutputStream) {
        // Any exception thrown here ends the session in `run`.
        RtmpHandshake.perform(input, output)
    }

    /**
     * Reads one chunk: the basic header, a message header whose size depends on fmt, an optional
     * 4-byte extended timestamp, then at most `inChunkSize` payload bytes. Those bytes are
     * appended to the csid's pending message, which is handed to `handleCompleteMessage` once its
     * length is reached. Every byte read is added to both byte counters.
     */
    internal fun readChunk(input: InputStream, output: OutputStream) {
        val firstByte = input.read()
        if (firstByte == -1) throw IllegalStateException("EOF")
        totalBytesReceived++
        bytesInLastSecond.addAndGet(1)

        // The top two bits give fmt and the low six give csid, so 0x43 is fmt 1 on csid 3.
        val fmt = (firstByte shr 6) and 0x03
        var csid = firstByte and 0x3F

        // CSID 0 and 1 signal a 2-byte or 3-byte basic header
        if (csid == 0) {
            val second = input.read()
            if (second == -1) throw IllegalStateException("EOF reading CSID 0")
            totalBytesReceived++
            bytesInLastSecond.addAndGet(1)
            // The 2-byte form covers csids 64 to 319, for example a second byte of 0 gives csid
            // 64.
            csid = second + 64
        } else if (csid == 1) {
            val second = input.read()
            val third = input.read()
            if (second == -1 || third == -1) throw IllegalStateException("EOF reading CSID 1")
            totalBytesReceived += 2
            bytesInLastSecond.addAndGet(2)
            // The 3-byte form adds the third byte times 256, for example second 10 and third 1
            // give 10 + 64 + 256 = 330.
            csid = second + 64 + (third shl 8)
        }

        // Created on first use and reused for every later chunk on this csid.
        val header = chunkHeaders.getOrPut(csid) { ChunkHeader(csid = csid) }
        header.fmt = fmt
        // A chunk on a csid with a message still being reassembled continues that message.
        val continuing = incompleteMessages.containsKey(csid)

        when (fmt) {
            0 -> {
                val buf = ByteArray(11)
                // Format 0 carries a 3-byte timestamp, 3-byte length, 1-byte type id and a 4-byte
                // stream id, which is little-endian unlike the other fields.
                readFully(input, buf)
                totalBytesReceived += 11
                bytesInLastSecond.addAndGet(11)
                val ts = ((buf[0].toInt() and 0xFF) shl 16) or
                        ((buf[1].toInt() and 0xFF) shl 8) or
                        (buf[2].toInt() and 0xFF)
                val len = ((buf[3].toInt() and 0xFF) shl 16) or
                        ((buf[4].toInt() and 0xFF) shl 8) or
                        (buf[5].toInt() and 0xFF)
                val typeId = buf[6].toInt() and 0xFF
                val streamId = (buf[7].toInt() and 0xFF) or
                        ((buf[8].toInt() and 0xFF) shl 8) or
                        ((buf[9].toInt() and 0xFF) shl 16) or
                        ((buf[10].toInt() and 0xFF) shl 24)

                // 0xFFFFFF means the real value follows in four extra bytes, so the timestamp is
                // set below once those are read.
                if (ts == 0xFFFFFF) {
                    header.hasExtendedTimestamp = true
                } else {
                    header.hasExtendedTimestamp = false
                    header.timestamp = ts.toLong()
                    // The delta is set to the absolute time, so a following format-3 chunk that
                    // starts a new message adds this amount again.
                    header.timestampDelta = header.timestamp
                }
                header.messageLength = len
                header.messageTypeId = typeId
                header.messageStreamId = streamId
            }
            1 -> {
                // Format 1 omits the stream id, which stays as inherited on this csid.
                val buf = ByteArray(7)
                readFully(input, buf)
                totalBytesReceived += 7
                bytesInLastSecond.addAndGet(7)
                val delta = ((buf[0].toInt() and 0xFF) shl 16) or
                        ((buf[1].toInt() and 0xFF) shl 8) or
                        (buf[2].toInt() and 0xFF)
                val len = ((buf[3].toInt() and 0xFF) shl 16) or
                        ((buf[4].toInt() and 0xFF) shl 8) or
                        (buf[5].toInt() and 0xFF)
                val typeId = buf[6].toInt() and 0xFF

                if (delta == 0xFFFFFF) {
                    header.hasExtendedTimestamp = true
                } else {
                    header.hasExtendedTimestamp = false
                    // For example, a stored time of 1000 and a delta of 40 give 1040, and 40 is
                    // kept for later format-3 chunks.
                    header.timestamp += delta.toLong()
                    header.timestampDelta = delta.toLong()
                }
                header.messageLength = len
                header.messageTypeId = typeId
            }
            2 -> {
                // Format 2 carries only a delta, so length and type id are inherited.
                val buf = ByteArray(3)
                readFully(input, buf)
                totalBytesReceived += 3
                bytesInLastSecond.addAndGet(3)
                val delta = ((buf[0].toInt() and 0xFF) shl 16) or
                        ((buf[1].toInt() and 0xFF) shl 8) or
                        (buf[2].toInt() and 0xFF)

                if (delta == 0xFFFFFF) {
                    header.hasExtendedTimestamp = true
                } else {
                    header.hasExtendedTimestamp = false
                    header.timestamp += delta.toLong()
                    header.timestampDelta = delta.toLong()
                }
            }
        }

        // Format 3 has no branch above, so it keeps the flag from the previous chunk on this csid
        // and reads the 4-byte field again when the flag is set. A format-3 chunk that starts a
        // new message applies the previous delta again; one that continues a message keeps its
        // time.
        if (fmt == 3 && !continuing) {
            header.timestamp += header.timestampDelta
        }
        if (header.hasExtendedTimestamp) {
            val ext = ByteArray(4)
            readFully(input, ext)
            totalBytesReceived += 4
            bytesInLastSecond.addAndGet(4)
            // The mask reads the four bytes as unsigned, so 0xFFFFFFFF becomes 4294967295 rather
            // than -1.
            val extTs = java.nio.ByteBuffer.wrap(ext).int.toLong() and 0xFFFFFFFFL
            // Format 0 carries an absolute time, while formats 1 and 2 carry a delta. Format 3
            // repeats the field, which the previous delta already accounts for.
            if (fmt == 0) {
                header.timestamp = extTs
                header.timestampDelta = extTs
            } else if (fmt != 3) {
                header.timestamp += extTs
                header.timestampDelta = extTs
            }
        }
        // This resolved absolute time is what video messages pass on to `MediaHub`.
        header.extendedTimestamp = header.timestamp

        // Type 9 (video) may reach 8 MiB, and every other type, audio included, is capped at 1
        // MiB.
        val maxAllowedSize = if (header.messageTypeId == 0x09) {
            RtmpConnection.MAX_VIDEO_PAYLOAD_SIZE
        } else {
            RtmpConnection.MAX_COMMAND_PAYLOAD_SIZE
        }

        // The check runs before any payload is read or buffered. A violation throws and ends the
        // session through `run`.
        if (header.messageLength > maxAllowedSize || header.messageLength < 0) {
            throw SecurityException("Pacote RTMP excede limite de segurança (tipo: 0x${header.messageTypeId.toString(16)}, tamanho: ${header.messageLength}B > ${maxAllowedSize}B)")
        }

        val incMsg = incompleteMessages.getOrPut(csid) {
            // Only the first chunk of a message creates the entry, so the snapshot reflects that
            // chunk's header.
            IncompleteMessage(header.copy())
        }

        val currentRead = incMsg.buffer.size()
        // The live header's length is used, and a format 0 or 1 chunk in mid-message can shrink it
        // below what is already buffered. In that case the partial message is dropped and the
        // session ends.
        val remaining = header.messageLength - currentRead
        if (remaining < 0) {
            incompleteMessages.remove(csid)
            throw IllegalStateException("Buffer de chunk corrompido para CSID $csid")
        }
        // For example, with the default 128 and a 300-byte message, the chunks carry 128, 128 and
        // 44 bytes. A zero-length message reads nothing and completes at once.
        val toRead = minOf(inChunkSize, remaining)
        val chunkPayload = ByteArray(toRead)
        readFully(input, chunkPayload)
        totalBytesReceived += toRead
        bytesInLastSecond.addAndGet(toRead.toLong())

        incMsg.buffer.write(chunkPayload)

        if (incMsg.buffer.size() >= header.messageLength) {
            // The entry is removed before dispatch, so the next chunk on this csid starts a new
            // message even if handling throws.
            incompleteMessages.remove(csid)
            handleCompleteMessage(incMsg.header, incMsg.buffer.toByteArray(), output)
        }
    }

    private fun handleCompleteMessage(header: ChunkHeader, payload: ByteArray, output: OutputStream) {
        // Types other than 0x14, 0x09, 0x01 and 0x12, including audio, are dropped once
        // reassembled.
        when (header.messageTypeId) {
            0x14 -> {
                handleAmfCommand(payload, output)
            }
            0x09 -> {
                // Counted before parsing, so malformed video messages still count.
                totalFramesReceived++
                parseVideoPayload(payload)
                // Receives the whole payload, leading codec byte included, along with the
                // snapshot's resolved timestamp.
                app.cyrinix.probe.media.MediaHub.feedRtmpVideoPayload(payload, header.extendedTimestamp)
                // Dimensions come from the demuxer only while the width is still unset. Metadata
                // messages can also fill them in.
                if (videoWidth == 0) {
                    app.cyrinix.probe.media.MediaHub.demuxer.getMetadata()?.let { meta ->
                        videoWidth = meta.width
                        videoHeight = meta.height
                        onStateChanged()
                    }
                }
            }
            0x01 -> {
                if (payload.size >= 4) {
                    // Reads a 4-byte big-endian size. Values outside 1 to 8 MiB, negatives
                    // included, are ignored and the previous size stays.
                    val newSize = java.nio.ByteBuffer.wrap(payload).int
                    if (newSize in 1..MAX_CHUNK_SIZE) {
                        inChunkSize = newSize
                    }
                }
            }
            0x12 -> {
                parseMetadataPayload(payload)
            }
        }
    }

    private fun parseVideoPayload(payload: ByteArray) {
        if (payload.isEmpty()) return
        val firstByte = payload[0].toInt() and 0xFF
        // The low nibble of the first byte is the codec id, 7 for AVC and 12 for HEVC in the
        // branches below.
        val codecId = firstByte and 0x0F

        when (codecId) {
            7 -> {
                // The label and callback are updated only when the codec family changes, not on
                // every frame.
                if (videoCodec == "Desconhecido" || !videoCodec.contains("H.264")) {
                    videoCodec = "H.264 / AVC (ID: 7)"
                    onStateChanged()
                }

                if (payload.size > 1) {
                    // Byte 1 is the AVC packet type, and 0 marks a sequence header.
                    val type = payload[1].toInt()
                    if (type == 0) {
                        parseAvcSequenceHeader(payload)
                    }
                }
            }
            12 -> {
                if (videoCodec == "Desconhecido" || !videoCodec.contains("H.265")) {
                    videoCodec = "H.265 / HEVC"
                    onStateChanged()
                }
            }
            else -> {
                // "hvc" FourCC right after the first byte also marks HEVC
                if (payload.size >= 5 && payload[1].toInt() == 0x68 && payload[2].toInt() == 0x76 && payload[3].toInt() == 0x63) {
                     if (videoCodec == "Desconhecido" || !videoCodec.contains("H.265")) {
                        videoCodec = "H.265 / HEVC"
                        onStateChanged()
                    }
                } else {
                    // A generic label is set only when nothing is known yet, so a recognised codec
                    // is never replaced by a raw id.
                    if (videoCodec == "Desconhecido") {
                        videoCodec = "Codec ID $codecId"
                        onStateChanged()
                    }
                }
            }
        }
    }

    /**
     * Skips the 5-byte video tag prefix, then reads the AVC decoder configuration record: version,
     * profile, compatibility byte, level, length-size byte, then the SPS count from the low 5 bits
     * and the first SPS length. The result is only logged, and any parsing exception is swallowed.
     */
    private fun parseAvcSequenceHeader(payload: ByteArray) {
        try {
            if (payload.size < 11) return
            val buf = java.nio.ByteBuffer.wrap(payload)
            buf.position(5)
            buf.get()
            val profile = buf.get().toInt() and 0xFF
            buf.get()
            val level = buf.get().toInt() and 0xFF
            buf.get()
            val numOfSps = buf.get().toInt() and 0x1F

            if (numOfSps > 0 && buf.remaining() >= 2) {
                val spsLength = buf.short.toInt() and 0xFFFF
                if (buf.remaining() >= spsLength) {
                    val spsBytes = ByteArray(spsLength)
                    buf.get(spsBytes)
                    onLogEvent("AVC Sequence Header detectado (Profile: $profile, Level: $level, SPS: ${spsLength} bytes)")
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun parseMetadataPayload(payload: ByteArray) {
        try {
            val buffer = java.nio.ByteBuffer.wrap(payload)
            // Every decoded value is checked, and each map among them is read for the known keys.
            val decodedItems = RtmpAmf0.decodeAll(buffer)
            for (item in decodedItems) {
                if (item is Map<*, *>) {
                    val w = (item["width"] as? Number)?.toInt() ?: 0
                    val h = (item["height"] as? Number)?.toInt() ?: 0
                    val fps = (item["framerate"] as? Number)?.toDouble() ?: 0.0
                    val vCodec = (item["videocodecid"] as? Number)?.toInt()

                    // Width and height are applied only when both are positive, and fps only when
                    // positive. Codec ids other than 7 and 12 leave the label as it is.
                    if (w > 0 && h > 0) {
                        videoWidth = w
                        videoHeight = h
                    }
                    if (fps > 0.0) {
                        videoFps = fps
                    }
                    if (vCodec != null) {
                        when (vCodec) {
                            7 -> videoCodec = "H.264 / AVC"
                            12 -> videoCodec = "H.265 / HEVC"
                        }
                    }
                    onLogEvent("Metadados recebidos: ${if (videoWidth > 0) "${videoWidth}x${videoHeight}" else "—"} @ ${videoFps.toInt()}fps (Codec: $videoCodec)")
                    onStateChanged()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Reads the command name, transaction id and command object in that order, and `publish` then
     * reads two more values from the same buffer. A non-string name or an unknown command is
     * ignored. Any exception, write failures included, is logged here and not passed on to the
     * read loop.
     */
    private fun handleAmfCommand(payload: ByteArray, output: OutputStream) {
        try {
            val buffer = java.nio.ByteBuffer.wrap(payload)
            val commandName = RtmpAmf0.decodeValue(buffer) as? String ?: return
            val transactionId = (RtmpAmf0.decodeValue(buffer) as? Number)?.toDouble() ?: 0.0
            val commandObject = RtmpAmf0.decodeValue(buffer)

            when (commandName) {
                "connect" -> {
                    var app: String = "live"
                    if (commandObject is Map<*, *>) {
                        app = (commandObject["app"] as? String) ?: "live"
                    }
                    // Drops any query string, so "live?x=1" becomes "live".
                    app = app.substringBefore("?")
                    onLogEvent("Comando RTMP 'connect' recebido (app: $app)")

                    // Sends the window acknowledgement size, peer bandwidth with limit type 2, the
                    // outgoing chunk size and then the `_result`, each flushed as it is written.
                    sendWindowAckSize(output, 2500000)
                    sendSetPeerBandwidth(output, 2500000, 2)
                    sendSetChunkSize(output, outChunkSize)
                    sendConnectSuccess(output, transactionId)
                    onStateChanged()
                }
                "createStream" -> {
                    onLogEvent("Comando RTMP 'createStream' recebido (transId: ${transactionId.toInt()})")
                    // The stream id is always 1, the same id `publish` later answers on.
                    sendCreateStreamSuccess(output, transactionId, 1.0)
                }
                "releaseStream", "FCPublish", "FCUnpublish" -> {
                    onLogEvent("Comando RTMP '$commandName' recebido (transId: ${transactionId.toInt()})")
                    sendResultSuccess(output, transactionId)
                }
                "publish" -> {
                    // The stream name and publish type follow the command object. Missing or
                    // non-string values fall back to the defaults.
                    val rawStreamKey = RtmpAmf0.decodeValue(buffer) as? String ?: "test"
                    val publishType = RtmpAmf0.decodeValue(buffer) as? String ?: "live"
                    // Only the masked key is stored in a field.
                    sanitizedStreamKey = sanitizeKey(rawStreamKey)
                    isPublishing.set(true)
                    onLogEvent("Comando RTMP 'publish' recebido (StreamKey: $sanitizedStreamKey, Tipo: $publishType)")
                    sendPublishStart(output, 1)
                    onStateChanged()
                }
                "deleteStream", "closeStream" -> {
                    onLogEvent("Comando RTMP '$commandName' recebido")
                    isPublishing.set(false)
                    onStateChanged()
                }
            }
        } catch (e: Exception) {
            onLogEvent("Erro ao processar comando AMF: ${e.message}")
        }
    }

    /**
     * For example, "abcdef12" becomes "ab***12", and any key of 4 characters or fewer becomes
     * "***".
     */
    private fun sanitizeKey(key: String): String {
        return if (key.length > 4) {
            key.take(2) + "***" + key.takeLast(2)
        } else {
            "***"
        }
    }

    /**
     * Synchronized because the read loop and the decay job both call it. For example, 250000 bytes
     * over 1250 ms give 2000000 bits / 1.25 s = 1600000 bps, which is 1600 kbps. Under a second
     * since the last calculation, nothing changes and the counter keeps accumulating.
     */
    @Synchronized
    private fun calculateBitrateMetrics() {
        val now = System.currentTimeMillis()
        val elapsed = now - lastBitrateCalcTimeMs
        if (elapsed >= 1000) {
            val bytes = bytesInLastSecond.getAndSet(0L)
            val bps = (bytes * 8) / (elapsed / 1000.0)
            val calculatedKbps = (bps / 1000.0).toInt()
            if (instantBitrateKbps != calculatedKbps) {
                instantBitrateKbps = calculatedKbps
                onStateChanged()
            }
            lastBitrateCalcTimeMs = now
        }
    }

    private fun sendWindowAckSize(output: OutputStream, size: Int) {
        // Protocol control messages go out on csid 2 and message stream 0, with the size as a
        // 4-byte big-endian value.
        val payload = java.nio.ByteBuffer.allocate(4).putInt(size).array()
        writeRtmpMessage(output, 2, 0x05, 0, payload)
    }

    private fun sendSetPeerBandwidth(output: OutputStream, size: Int, limitType: Byte) {
        // The 4-byte window size is followed by the 1-byte limit type, 5 bytes in all.
        val payload = java.nio.ByteBuffer.allocate(5)
            .putInt(size)
            .put(limitType)
            .array()
        writeRtmpMessage(output, 2, 0x06, 0, payload)
    }

    private fun sendSetChunkSize(output: OutputStream, size: Int) {
        val payload = java.nio.ByteBuffer.allocate(4).putInt(size).array()
        writeRtmpMessage(output, 2, 0x01, 0, payload)
    }

    /**
     * Echoes the client's transaction id, then sends a properties object followed by an info
     * object carrying the success code.
     */
    private fun sendConnectSuccess(output: OutputStream, transactionId: Double) {
        val baos = ByteArrayOutputStream()
        baos.write(RtmpAmf0.encodeString("_result"))
        baos.write(RtmpAmf0.encodeNumber(transactionId))
        baos.write(RtmpAmf0.encodeObject(mapOf(
            "fmsVer" to "FMS/3,0,1,123",
            "capabilities" to 31.0
        )))
        baos.write(RtmpAmf0.encodeObject(mapOf(
            "level" to "status",
            "code" to "NetConnection.Connect.Success",
            "description" to "Connection succeeded.",
            "objectEncoding" to 0.0
        )))
        writeRtmpMessage(output, 3, 0x14, 0, baos.toByteArray())
    }

    private fun sendResultSuccess(output: OutputStream, transactionId: Double) {
        val baos = ByteArrayOutputStream()
        baos.write(RtmpAmf0.encodeString("_result"))
        baos.write(RtmpAmf0.encodeNumber(transactionId))
        // The two nulls fill the command object slot and the single result value.
        baos.write(RtmpAmf0.encodeNull())
        baos.write(RtmpAmf0.encodeNull())
        writeRtmpMessage(output, 3, 0x14, 0, baos.toByteArray())
    }

    private fun sendCreateStreamSuccess(output: OutputStream, transactionId: Double, streamId: Double) {
        val baos = ByteArrayOutputStream()
        baos.write(RtmpAmf0.encodeString("_result"))
        baos.write(RtmpAmf0.encodeNumber(transactionId))
        baos.write(RtmpAmf0.encodeNull())
        // A null command object is followed by the new stream id as a number.
        baos.write(RtmpAmf0.encodeNumber(streamId))
        writeRtmpMessage(output, 3, 0x14, 0, baos.toByteArray())
    }

    /**
     * Sent with transaction id 0 on the given message stream rather than stream 0.
     */
    private fun sendPublishStart(output: OutputStream, streamId: Int) {
        val baos = ByteArrayOutputStream()
        baos.write(RtmpAmf0.encodeString("onStatus"))
        baos.write(RtmpAmf0.encodeNumber(0.0))
        baos.write(RtmpAmf0.encodeNull())
        baos.write(RtmpAmf0.encodeObject(mapOf(
            "level" to "status",
            "code" to "NetStream.Publish.Start",
            "description" to "Stream is now published."
        )))
        writeRtmpMessage(output, 3, 0x14, streamId, baos.toByteArray())
    }

    /**
     * Frames the whole payload as one format-0 chunk: the csid masked to six bits with fmt 0,
     * timestamp 0, a 24-bit big-endian length, the type id, then the stream id little-endian. The
     * payload follows in one piece with no further chunk headers. Building the frame first lets it
     * go out in a single write followed by a flush.
     */
    private fun writeRtmpMessage(output: OutputStream, csid: Int, typeId: Int, streamId: Int, payload: ByteArray) {
        val out = ByteArrayOutputStream()
        out.write(csid and 0x3F)

        val ts = 0
        out.write((ts shr 16) and 0xFF)
        out.write((ts shr 8) and 0xFF)
        out.write(ts and 0xFF)

        val len = payload.size
        out.write((len shr 16) and 0xFF)
        out.write((len shr 8) and 0xFF)
        out.write(len and 0xFF)

        out.write(typeId and 0xFF)
        out.write(streamId and 0xFF)
        out.write((streamId shr 8) and 0xFF)
        out.write((streamId shr 16) and 0xFF)
        out.write((streamId shr 24) and 0xFF)

        out.write(payload)
        output.write(out.toByteArray())
        output.flush()
    }

    /**
     * `read` may return fewer bytes than asked, so it loops until the buffer is full. End of
     * stream throws, and an empty buffer returns at once.
     */
    private fun readFully(input: InputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read == -1) throw IllegalStateException("EOF inesperado no stream")
            offset += read
        }
    }


    /**
     * Limits are in bytes: 1 MiB for non-video messages and 8 MiB for video and for an accepted
     * chunk size.
     */
    companion object {
        const val MAX_COMMAND_PAYLOAD_SIZE = 1048576
        const val MAX_VIDEO_PAYLOAD_SIZE = 8388608
        const val MAX_CHUNK_SIZE = 8388608
    }
}
