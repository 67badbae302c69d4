package app.cyrinix.probe.nfc

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Builds the NDEF message for a session and the corresponding Type 4 tag
 * NDEF file content (NLEN prefix + message).
 *
 * The message holds a session MIME record, a URI record and an
 * Android Application Record.
 */
object NdefPayloadBuilder {

    /**
     * This is sent as the Android Application Record payload, so it must match the app's package
     * name for Android to open it.
     */
    const val PACKAGE_NAME     = "app.cyrinix.probe"
    const val MIME_TYPE_SESSION = "application/vnd.cyrinix.session"

    /** Data class to hold payload fields for construction */
    data class SessionPayload(
        val host: String,
        val httpPort: Int = 8080,
        val rtmpPort: Int = 1935,
        val token: String = "",
        val streamKey: String = "live/test",
        // Compute streamUrl: http://<host>:<httpPort>/api/stream?token=<token> when host
        // is non-empty, else empty string ""
        val streamUrl: String = if (host.isNotEmpty()) "http://${host}:${httpPort}/api/stream?token=${token}" else "",
        val cloudUrl: String = "",
        val protocol: String = "http",
        val mode: String = "client",
        val preferredCodec: String = "h264"
    ) {
        /**
         * Serialize to JSON by hand (values are not escaped)
         */
        fun toJson(): String {
            return "{\"host\":\"$host\",\"httpPort\":$httpPort,\"rtmpPort\":$rtmpPort,\"token\":\"$token\"," +
                "\"streamKey\":\"$streamKey\",\"streamUrl\":\"$streamUrl\",\"cloudUrl\":\"$cloudUrl\"," +
                "\"protocol\":\"$protocol\",\"mode\":\"$mode\",\"preferredCodec\":\"$preferredCodec\"}"
        }
        
        // Compute universalUri: http://<host>:<httpPort>/?token=<token>&mode=<mode> when host non-empty,
        // else cloudUrl when non-empty, else the same URI on 127.0.0.1
        fun toUniversalUri(): String {
            // Branch order matters: a non-empty host wins over cloudUrl, and the loopback URI is
            // used only when both are empty.
            return when {
                host.isNotEmpty() -> "http://${host}:${httpPort}/?token=${token}&mode=$mode"
                cloudUrl.isNotEmpty() -> cloudUrl
                else -> "http://127.0.0.1:${httpPort}/?token=${token}&mode=$mode"
            }
        }
    }

    /**
     * Build the raw NDEF message bytes.
     * 
     * Records emitted:
     * 1. MIME record (TNF 2): application/vnd.cyrinix.session
     *    Payload: JSON string from SessionPayload.toJson()
     *    Flags: MB=1, ME=0, CF=0
     * 
     * 2. URI record (TNF 1): SessionPayload.toUniversalUri()
     *    Payload: identifier byte 0 (no prefix) + URI bytes
     *    Flags: MB=0, ME=0, CF=0
     * 
     * 3. Android Application Record (TNF 4, android.com:pkg)
     *    Payload: PACKAGE_NAME constant bytes
     *    Flags: MB=0, ME=1, CF=0
     *
     * SR is set for each record whose payload fits in one length byte.
     */
    fun buildRawNdefBytes(payload: SessionPayload): ByteArray {
        val baos = ByteArrayOutputStream()
        
        // 1. MIME record (TNF 2)
        val mimeTypeBytes = MIME_TYPE_SESSION.toByteArray(Charsets.US_ASCII)
        // The length fields count bytes, not characters, so the JSON is measured after UTF-8
        // encoding.
        val jsonBytes = payload.toJson().toByteArray(Charsets.UTF_8)
        
        // MB=1, ME=0, TNF=2 (0x02), CF=0
        writeNdefRecord(baos, isMb = true, isMe = false, tnf = 2, typeBytes = mimeTypeBytes, payloadBytes = jsonBytes)
        
        // 2. URI record (TNF 1)
        // Type = 0x55 ('U'), Payload = identifier byte + URI
        val uriTypeBytes = byteArrayOf(0x55) // URI record type
        val uriString = payload.toUniversalUri()
        // Payload for URI record = URI identifier byte (0 for no prefix) + actual URI bytes
        val uriStrBytes = uriString.toByteArray(Charsets.UTF_8)
        val uriPayload = ByteArray(uriStrBytes.size + 1)
        // Identifier 0 adds no prefix, so the payload must carry the full URI, scheme included.
        uriPayload[0] = 0x00 // No URI prefix
        System.arraycopy(uriStrBytes, 0, uriPayload, 1, uriStrBytes.size)
        
        // MB=0, ME=0, TNF=1
        writeNdefRecord(baos, isMb = false, isMe = false, tnf = 1, typeBytes = uriTypeBytes, payloadBytes = uriPayload)
        
        // 3. Android Application Record (TNF 4)
        // Type = "android.com:pkg" (ASCII bytes)
        val aarTypeBytes = "android.com:pkg".toByteArray(Charsets.US_ASCII)
        // Payload = PACKAGE_NAME constant bytes
        val aarPayload = PACKAGE_NAME.toByteArray(Charsets.UTF_8)
        
        // MB=0, ME=1 (terminator), TNF=4
        writeNdefRecord(baos, isMb = false, isMe = true, tnf = 4, typeBytes = aarTypeBytes, payloadBytes = aarPayload)
        
        return baos.toByteArray()
    }
    
    /**
     * Helper function to write a single NDEF record per NFC Forum binary format.
     * 
     * Flags byte (single byte):
     *   bit7 = MB (Message Begin)
     *   bit6 = ME (Message End)
     *   bit5 = CF (Chunk Flag = 0 for single chunk)
     *   bit4 = SR (Short Record: 1 if payload length < 256)
     *   bit2- bit0 = TNF (Type Name Format)
     * 
     * Layout:
     *   [1 byte] Flags
     *   [1 byte] TYPE_LENGTH (length of type bytes)
     *   [1 or 4 bytes] PAYLOAD_LENGTH (1 byte if SR=1, 4 bytes if SR=0)
     *   [TYPE_LENGTH bytes] TYPE string
     *   [PAYLOAD_LENGTH bytes] payload data
     */
    private fun writeNdefRecord(
        baos: ByteArrayOutputStream,
        isMb: Boolean,
        isMe: Boolean,
        tnf: Int,
        typeBytes: ByteArray,
        payloadBytes: ByteArray
    ) {
        // Determine if short record (SR) - payload < 256 bytes
        val isShortRecord = payloadBytes.size < 256
        
        // Build flags byte
        var flags = tnf and 0x07 // bits 0-2 = TNF
        // Callers set MB only on the first record and ME only on the last, so each message has
        // exactly one of each. Reordering the records means moving these flags too.
        if (isMb) flags = flags or 0x80 // bit 7 = MB
        if (isMe) flags = flags or 0x40 // bit 6 = ME
        if (isShortRecord) flags = flags or 0x10 // bit 4 = SR
        
        // Write flags
        baos.write(flags)
        
        // Write TYPE_LENGTH
        baos.write(typeBytes.size)
        
        // Write PAYLOAD_LENGTH
        if (isShortRecord) {
            // SR is set only when the size is 0 to 255, so the size fits this single byte
            // unchanged.
            baos.write(payloadBytes.size) // 1 byte
        } else {
            // 4 bytes, big-endian, for long records
            baos.write((payloadBytes.size shr 24) and 0xFF)
            // Long records use a 4-byte big-endian length. For example, a 300-byte payload is
            // written as 00 00 01 2C.
            baos.write((payloadBytes.size shr 16) and 0xFF)
            baos.write((payloadBytes.size shr 8) and 0xFF)
            baos.write(payloadBytes.size and 0xFF)
        }
        
        // Write TYPE bytes
        baos.write(typeBytes)
        
        // Write PAYLOAD bytes
        baos.write(payloadBytes)
    }

    /**
     * Build the NDEF file content (as served in response to READ BINARY commands):
     * 
     * Layout:
     *   [2 bytes] NLEN (big-endian length of NDEF message)
     *   [N bytes] raw NDEF message bytes
     */
    fun buildType4TagFile(rawNdefBytes: ByteArray): ByteArray {
        val nlen = rawNdefBytes.size
        val buffer = ByteBuffer.allocate(2 + nlen)
        // NLEN is two bytes, so the raw message must stay at or below 65535 bytes for the prefix
        // to match the message length.
        buffer.putShort(nlen.toShort()) // Big-endian by default in ByteBuffer
        buffer.put(rawNdefBytes)
        // The buffer is allocated at exactly 2 + nlen bytes and filled completely, so the backing
        // array is the whole file.
        return buffer.array()
    }

    /** Convenience: build full file content in one call */
    fun buildType4TagFile(payload: SessionPayload): ByteArray {
        val rawNdef = buildRawNdefBytes(payload)
        return buildType4TagFile(rawNdef)
    }

    /**
     * Build a tag file from a default payload pointing at 127.0.0.1.
     */
    fun buildEmptyTagFile(): ByteArray {
        // All fields other than host take their defaults
        val defaultPayload = SessionPayload(
            host = "127.0.0.1"
        )
        // Because host is non-empty, the URI record takes the host branch and streamUrl is built
        // on 127.0.0.1.
        return buildType4TagFile(defaultPayload)
    }
}
