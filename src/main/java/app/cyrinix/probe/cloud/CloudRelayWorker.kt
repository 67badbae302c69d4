package app.cyrinix.probe.cloud

import app.cyrinix.probe.media.MediaHub
import app.cyrinix.probe.rtmp.RtmpAmf0
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Worker nativo de Repasse Cloud (Upstream Relay RTMP Client).
 *
 * Implementa o cliente RTMP em TCP/TLS para repassar o feed do MediaHub para servidores Cloud.
 * - Porta padrão 1935, ou 1936 conforme o esquema da URL.
 * - Handshake simplificado em BufferedInputStream/BufferedOutputStream.
 * - Envia Chunk Size de 4096 bytes.
 * - Sequence Headers de AVC a partir do SPS/PPS mais recentes do MediaHub.
 * - Frames AVC ENCAPSULADOS em AVCC length-prefix (4 bytes) com Keyframe handling.
 * - Reconexão automática infinita em caso de falha de rede com backoff exponencial.
 * - Prioridade de thread THREAD_PRIORITY_URGENT_DISPLAY para evitar micro-stuttering.
 */
class CloudRelayWorker(
    private val sslSocketFactory: SSLSocketFactory? = null,
    private val onStatusChanged: ((CloudRelayStatus) -> Unit)? = null
) {
    private val isRunning = AtomicBoolean(false)
    private val isConnected = AtomicBoolean(false)
    private var targetUrl: String = ""

    // Métricas de transferência
    private var totalBytesSent: Long = 0
    private val bytesInLastSecond = AtomicLong(0)
    private var instantBitrateKbps: Int = 0
    private var reconnectCount: Int = 0
    private var lastError: String? = null

    private var job: Job? = null

    val status: CloudRelayStatus
        get() = CloudRelayStatus(
            isRunning.get(),
            isConnected.get(),
            targetUrl,
            instantBitrateKbps,
            totalBytesSent,
            reconnectCount,
            lastError
        )

    /**
     * Inicia a sessão de repasse em um scope de alta prioridade.
     */
    fun start(scope: CoroutineScope, url: String) {
        stop() // Para qualquer sessão anterior
        if (url.isBlank()) return

        targetUrl = url.trim()
        isRunning.set(true)
        lastError = null
        notifyStatus()

        job = scope.launch(Dispatchers.IO) {
            // Tentar colocar a prioridade de thread de alta performance (THREAD_PRIORITY_URGENT_DISPLAY)
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY)
            } catch (e: Exception) {
                // Ignore se falhar a prioridade
            }

            // Mestre de reconexão infinita
            var retryDelayMs = 1000L
            val maxRetryDelayMs = 16000L

            while (isActive && isRunning.get()) {
                var socket: Socket? = null
                var bytesMeterJob: Job? = null
                try {
                    lastError = null
                    notifyStatus()

                    // Parse da URL
                    val parsed = parseRtmpUrl(targetUrl)
                    val host = parsed.host
                    val port = parsed.port
                    val appName = parsed.appName
                    val streamKey = parsed.streamKey

                    // Conectar TCP com timeout para evitar travar o laço de reconexão
                    val rawSocket = Socket()
                    rawSocket.tcpNoDelay = true       // Desabilita o algoritmo de Nagle (otimiza latência Cloud)
                    rawSocket.sendBufferSize = 64 * 1024 // Buffer de envio de 64KB
                    rawSocket.connect(
                        InetSocketAddress(host, port),
                        10000 // 10 segundos para abortar conexões lentas
                    )
                    // SO_TIMEOUT de leitura para abortar leituras penduradas em handshakes fracos/corrompidos
                    rawSocket.soTimeout = 15000 // 15 segundos de limite na leitura de handshake/ACK

                    socket = if (targetUrl.trim().startsWith("", ignoreCase = true) && sslSocketFactory != null) {
                        val sslSocket = sslSocketFactory.createSocket(rawSocket, host, port, true) as SSLSocket
                        sslSocket.sslParameters = sslSocket.sslParameters.apply {
                            endpointIdentificationAlgorithm = "HTTPS"
                        }
                        sslSocket.tcpNoDelay = true
                        sslSocket.sendBufferSize = 64 * 1024
                        sslSocket.soTimeout = 15000
                        sslSocket.startHandshake()
                        sslSocket
                    } else {
                        rawSocket
                    }

                    // Wrap streams
                    val inputStream = BufferedInputStream(socket.inputStream, 16384)
                    val outputStream = BufferedOutputStream(socket.outputStream, 8192)

                    // 1. Handshake de Cliente RTMP
                    performClientHandshake(inputStream, outputStream)

                    // 2. Negociar connect/createStream/publish
                    negotiatePublish(inputStream, outputStream, host, port, appName, streamKey)

                    isConnected.set(true)
                    retryDelayMs = 1000L // Reset do atraso de reconexão após sucesso
                    notifyStatus()

                    // 3. Iniciar métrico de bitrate em segundo plano
                    bytesMeterJob = launch {
                        while (isActive) {
                            delay(1000)
                            val current = bytesInLastSecond.getAndSet(0)
                            instantBitrateKbps = (current * 8 / 1000).toInt()
                            notifyStatus()
                        }
                    }

                    // 4. Subscrever no MediaHub e transmitir loop de frames real-time!
                    streamFrames(outputStream)

                } catch (e: Exception) {
                    if (isRunning.get()) {
                        reconnectCount++
                        lastError = "${e.javaClass.simpleName}: ${e.message ?: "Conex\u00e3o falhou"}"
                    }
                } finally {
                    bytesMeterJob?.cancel()
                    isConnected.set(false)
                    instantBitrateKbps = 0
                    try {
                        socket?.close()
                    } catch (e: Exception) {}
                    notifyStatus()
                }

                // Aplicar Backoff de Reconexão Exponencial
                if (isActive && isRunning.get()) {
                    delay(retryDelayMs)
                    retryDelayMs = minOf(retryDelayMs * 2, maxRetryDelayMs)
                }
            }
        }
    }

    /**
     * Interrompe a transmissão cloud e encerra a conexão TCP RTMP.
     */
    fun stop() {
        isRunning.set(false)
        isConnected.set(false)
        instantBitrateKbps = 0
        job?.cancel()
        job = null
        // Assegurar que a assinatura no MediaHub é removida
        MediaHub.unsubscribe(RELAY_VIEWER_ID)
        notifyStatus()
    }

    /**
     * Coroutine principal de transmissão de frames encapsulados em RTMP.
     */
    private suspend fun streamFrames(os: BufferedOutputStream) {
        coroutineScope {
            // Subscreve o canal do MediaHub
            val channel = MediaHub.subscribe(RELAY_VIEWER_ID, capacity = 4)

            val chunkSize = 4096
            try {
                // Enviar configuração inicial de AVC antecipada se os cabeçalhos já existam
                var sequenceHeaderSent = false
                val currentSps = MediaHub.latestSps
                val currentPps = MediaHub.latestPps
                if (currentSps != null && currentPps != null) {
                    sendAvcSequenceHeader(os, currentSps, currentPps, chunkSize)
                    sequenceHeaderSent = true
                }

                for (frame in channel) {
                    // Reenvia o Sequence Header em keyframes ou enquanto ainda não foi enviado
                    if (!sequenceHeaderSent || frame.isKeyframe) {
                        val sps = MediaHub.latestSps
                        val pps = MediaHub.latestPps
                        if (sps != null && pps != null) {
                            sendAvcSequenceHeader(os, sps, pps, chunkSize)
                            sequenceHeaderSent = true
                        }
                    }

                    if (frame.nalus.isEmpty()) continue

                    // Envia o Frame encapsulado AVCC
                    sendAvcNaluFrame(os, frame.timestampMs, frame.nalus, frame.isKeyframe, chunkSize)
                }
            } finally {
                MediaHub.unsubscribe(RELAY_VIEWER_ID)
            }
        }
    }

    /**
     * Envia Protocol Message: Set Chunk Size.
     */
    private fun sendSetChunkSize(os: BufferedOutputStream, chunkSize: Int) {
        val payload = ByteArrayOutputStream().let { baos ->
            val dos = DataOutputStream(baos)
            dos.writeInt(chunkSize)
            baos.toByteArray()
        }

        // Chunk Header Basic (fmt = 0, csid = 2)
        val header = ByteArrayOutputStream().apply {
            write(0x02) // fmt=0 (12 bytes message header), csid=2
            write(byteArrayOf(0, 0, 0)) // Timestamp
            write((payload.size shr 16) and 0xFF)
            write((payload.size shr 8) and 0xFF)
            write(payload.size and 0xFF)
            write(0x01) // Message Type ID = 1 (Set Chunk Size)
            write(byteArrayOf(0, 0, 0, 0)) // Stream ID
        }.toByteArray()

        os.write(header)
        os.write(payload)
        os.flush()
        trackBytes(header.size + payload.size)
    }

    /**
     * Constrói e envia a Mensagem RTMP de Sequence Header AVC (configura o decoder da Cloud).
     */
    private fun sendAvcSequenceHeader(os: BufferedOutputStream, sps: ByteArray, pps: ByteArray, chunkSize: Int) {
        // AVCDecoderConfigurationRecord (ISO 14496-15)
        val avcConf = ByteArrayOutputStream().apply {
            write(1) // configurationVersion
            write(if (sps.size > 1) sps[1].toInt() else 100) // AVCProfileIndication
            write(if (sps.size > 2) sps[2].toInt() else 0)   // profile_compatibility
            write(if (sps.size > 3) sps[3].toInt() else 40)  // AVCLevelIndication
            write(0xFF) // lengthSizeMinusOne = 3 (4 bytes length prefix)
            write(0xE1) // numOfSequenceParameterSets = 1
            write((sps.size shr 8) and 0xFF)
            write(sps.size and 0xFF)
            write(sps)
            write(1) // numOfPictureParameterSets = 1
            write((pps.size shr 8) and 0xFF)
            write(pps.size and 0xFF)
            write(pps)
        }.toByteArray()

        // AVCVIDEOPACKET: Keyframe(1) << 4 | CodecID(7) = 0x17, AVCPacketType = 0, CompositionTime = 0
        val videoPacket = ByteArrayOutputStream().apply {
            write(0x17) // FrameType=1 (keyframe), CodecID=7 (AVC)
            write(0x00) // AVCPacketType = 0 (Sequence Header)
            write(byteArrayOf(0, 0, 0)) // Composition Time
            write(avcConf)
        }.toByteArray()

        sendRtmpMessage(os, 0x06, 0x09, 0, videoPacket, chunkSize)
    }

    /**
     * Envia frames demuxados AVCC Length-Prefixed.
     */
    private fun sendAvcNaluFrame(os: BufferedOutputStream, timestampMs: Long, nalus: List<ByteArray>, isKeyframe: Boolean, chunkSize: Int) {
        val packet = ByteArrayOutputStream().apply {
            val frameType = if (isKeyframe) 1 else 2
            val codecId = 7 // AVC
            write((frameType shl 4) or codecId)
            write(0x01) // AVCPacketType = 1 (NALU)
            write(byteArrayOf(0, 0, 0)) // Composition Time
            for (nalu in nalus) {
                val dos = DataOutputStream(this)
                dos.writeInt(nalu.size) // 4 bytes AVCC NALU Length Prefix
                write(nalu)
            }
        }.toByteArray()

        sendRtmpMessage(os, 0x06, 0x09, timestampMs, packet, chunkSize)
    }

    /**
     * Fragmenta a carga útil em Chunk Type 0 / Chunk Type 3 conforme o chunkSize.
     */
    private fun sendRtmpMessage(
        os: BufferedOutputStream,
        csid: Int,
        messageTypeId: Int,
        timestamp: Long,
        payload: ByteArray,
        chunkSize: Int
    ) {
        var payloadOffset = 0
        var isFirstChunk = true

        while (payloadOffset < payload.size) {
            val remaining = payload.size - payloadOffset
            val currentChunkLen = minOf(remaining, chunkSize)

            if (isFirstChunk) {
                // Chunk Type 0 (fmt = 0, 12 bytes header)
                val tsValue = if (timestamp >= 0xFFFFFF) 0xFFFFFF else timestamp.toInt()
                val header = ByteArrayOutputStream().apply {
                    write(csid and 0x3F) // fmt=0 (00) + csid
                    write((tsValue shr 16) and 0xFF)
                    write((tsValue shr 8) and 0xFF)
                    write(tsValue and 0xFF)
                    write((payload.size shr 16) and 0xFF)
                    write((payload.size shr 8) and 0xFF)
                    write(payload.size and 0xFF)
                    write(messageTypeId)
                    // Stream ID (Little-Endian: 1)
                    write(1)
                    write(0)
                    write(0)
                    write(0)
                    if (tsValue == 0xFFFFFF) {
                        val dos = DataOutputStream(this)
                        dos.writeInt(timestamp.toInt())
                    }
                }.toByteArray()

                os.write(header)
                trackBytes(header.size)
                isFirstChunk = false
            } else {
                // Chunk Type 3 (fmt = 3, 1 byte header)
                val headerByte = (0xC0 or (csid and 0x3F))
                os.write(headerByte)
                trackBytes(1)

                // Se o timestamp extrapolar o limite máximo de 3 bytes em fragmentos subsequentes, escrever timestamp extendido
                if (timestamp >= 0xFFFFFF) {
                    val ext = ByteArrayOutputStream().apply {
                        val dos = DataOutputStream(this)
                        dos.writeInt(timestamp.toInt())
                    }.toByteArray()
                    os.write(ext)
                    trackBytes(ext.size)
                }
            }

            os.write(payload, payloadOffset, currentChunkLen)
            trackBytes(currentChunkLen)
            payloadOffset += currentChunkLen
        }
        os.flush()
    }

    /**
     * Realiza o Handshake de RTMP (C0, C1, C2 e S0, S1, S2).
     */
    private fun performClientHandshake(input: BufferedInputStream, output: BufferedOutputStream) {
        // C0 e C1 (1537 bytes)
        val c0c1 = ByteArray(1537)
        c0c1[0] = 0x03 // RTMP Version 3
        // Timestamp e padding simples (sequência determinística)
        for (i in 1 until c0c1.size) {
            c0c1[i] = (i and 0xFF).toByte()
        }
        output.write(c0c1)
        output.flush()
        trackBytes(c0c1.size)

        // Ler S0, S1 e S2 (3073 bytes)
        val s0s1s2 = ByteArray(3073)
        var totalRead = 0
        while (totalRead < s0s1s2.size) {
            val read = input.read(s0s1s2, totalRead, s0s1s2.size - totalRead)
            if (read == -1) throw IllegalStateException("EOF durante o Handshake RTMP do Servidor")
            totalRead += read
        }

        // C2 (Eco de S1, 1536 bytes)
        val c2 = s0s1s2.copyOfRange(1, 1537)
        output.write(c2)
        output.flush()
        trackBytes(c2.size)
    }

    /**
     * Envia as sequências de mensagens AMF0 de connect, releaseStream, FCPublish, createStream e publish.
     */
    private fun negotiatePublish(
        input: BufferedInputStream,
        output: BufferedOutputStream,
        host: String,
        port: Int,
        appName: String,
        streamKey: String
    ) {
        // 0. Set Chunk Size (Protocol Message 1) antes do connect, que passa de 128 bytes
        sendSetChunkSize(output, 4096)

        // 1. connect(app)
        val connectPayload = ByteArrayOutputStream().let { baos ->
            baos.write(RtmpAmf0.encodeString("connect"))
            baos.write(RtmpAmf0.encodeNumber(1.0))
            val obj = mapOf(
                "app" to appName,
                "type" to "nonprivate",
                "flashVer" to "FMLE/3.0 (compatible; CyrinixProbe/1.0)",
                "tcUrl" to "$host:$port/$appName"
            )
            baos.write(RtmpAmf0.encodeObject(obj))
            baos.toByteArray()
        }
        sendRtmpCommand(output, 0x03, 0x14, connectPayload)

        // 2. releaseStream(streamKey)
        val releasePayload = ByteArrayOutputStream().let { baos ->
            baos.write(RtmpAmf0.encodeString("releaseStream"))
            baos.write(RtmpAmf0.encodeNumber(2.0))
            baos.write(RtmpAmf0.encodeNull())
            baos.write(RtmpAmf0.encodeString(streamKey))
            baos.toByteArray()
        }
        sendRtmpCommand(output, 0x03, 0x14, releasePayload)

        // 3. FCPublish(streamKey)
        val fcPublishPayload = ByteArrayOutputStream().let { baos ->
            baos.write(RtmpAmf0.encodeString("FCPublish"))
            baos.write(RtmpAmf0.encodeNumber(3.0))
            baos.write(RtmpAmf0.encodeNull())
            baos.write(RtmpAmf0.encodeString(streamKey))
            baos.toByteArray()
        }
        sendRtmpCommand(output, 0x03, 0x14, fcPublishPayload)

        // 4. createStream()
        val createStreamPayload = ByteArrayOutputStream().let { baos ->
            baos.write(RtmpAmf0.encodeString("createStream"))
            baos.write(RtmpAmf0.encodeNumber(4.0))
            baos.write(RtmpAmf0.encodeNull())
            baos.toByteArray()
        }
        sendRtmpCommand(output, 0x03, 0x14, createStreamPayload)

        // 5. publish(streamKey, "live")
        val publishPayload = ByteArrayOutputStream().let { baos ->
            baos.write(RtmpAmf0.encodeString("publish"))
            baos.write(RtmpAmf0.encodeNumber(5.0)) // transaction ID
            baos.write(RtmpAmf0.encodeNull())
            baos.write(RtmpAmf0.encodeString(streamKey)) // streamName
            baos.write(RtmpAmf0.encodeString("live")) // type
            baos.toByteArray()
        }
        sendRtmpMessage(output, 0x08, 0x14, 0, publishPayload, 4096) // csid 8, no stream 1 do createStream
    }

    /**
     * Helper para envio de comandos AMF no padrão RTMP chunk fmt 0.
     */
    private fun sendRtmpCommand(output: BufferedOutputStream, csid: Int, messageTypeId: Int, payload: ByteArray) {
        val header = ByteArrayOutputStream().apply {
            write(csid and 0x3F) // fmt=0 + csid
            write(byteArrayOf(0, 0, 0)) // timestamp
            write((payload.size shr 16) and 0xFF)
            write((payload.size shr 8) and 0xFF)
            write(payload.size and 0xFF)
            write(messageTypeId)
            write(byteArrayOf(0, 0, 0, 0)) // Stream ID (0)
        }.toByteArray()

        output.write(header)
        output.write(payload)
        output.flush()
        trackBytes(header.size + payload.size)
    }

    /**
     * Acumula magnitude de bytes transmitidos.
     */
    private fun trackBytes(bytes: Int) {
        totalBytesSent += bytes
        bytesInLastSecond.addAndGet(bytes.toLong())
    }

    /**
     * Notifica a UI sobre os estados correntes com segurança.
     */
    private fun notifyStatus() {
        onStatusChanged?.invoke(status)
    }

    /**
     * Modelo RTMP URL Parser.
     */
    private data class ParsedUrl(val host: String, val port: Int, val appName: String, val streamKey: String)

    private fun parseRtmpUrl(urlStr: String): ParsedUrl {
        val uri = URI(urlStr.trim())

        val scheme = uri.scheme?.lowercase()
        val host = uri.host ?: ""
        val port = if (uri.port > 0) uri.port else if (scheme == "") 1936 else 1935

        val pathParts = uri.path.trimStart(*charArrayOf()).split(*charArrayOf(), limit = 2)
        val app = if (pathParts.isNotEmpty() && pathParts[0].isNotBlank()) pathParts[0] else "live"
        val key = if (pathParts.size > 1 && pathParts[1].isNotBlank()) pathParts[1] else "test"

        return ParsedUrl(host, port, app, key)
    }

    companion object {
        const val RELAY_VIEWER_ID = "cloud_relay_upstream"
    }
}
