/*
 * Reads and writes AMF0 values, the typed encoding used in RTMP payloads. Decoding works on a
 * shared ByteBuffer whose position advances as values are read: decodeAll calls decodeValue
 * repeatedly, and decodeValue picks a reader from the one-byte type marker. Objects and ECMA
 * arrays recurse back into decodeValue for each property value. Truncated or unknown input yields
 * null or a partial map instead of throwing. Encoding builds fresh byte arrays, with encodeAny
 * choosing the writer and encodeObject recursing through it.
 */
package app.cyrinix.probe.rtmp

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.LinkedHashMap

/**
 * Helpers mínimos para parsear/escrever AMF0 usado nos payloads RTMP. Não
 * suporta tipos avançados (AMF3, Date, XML, etc.).
 */
internal object RtmpAmf0 {

    const val TYPE_NUMBER: Byte = 0x00
    const val TYPE_BOOLEAN: Byte = 0x01
    const val TYPE_STRING: Byte = 0x02
    const val TYPE_OBJECT: Byte = 0x03
    const val TYPE_NULL: Byte = 0x05
    const val TYPE_ECMA_ARRAY: Byte = 0x08
    const val TYPE_OBJECT_END: Byte = 0x09
    const val TYPE_LONG_STRING: Byte = 0x0C

    /**
     * Returns every top-level value in order, for example a command name, a transaction number and
     * an object. The loop stops when the buffer is empty or a decode consumes no bytes, which
     * prevents an endless loop.
     */
    fun decodeAll(buffer: ByteBuffer): List<Any?> {
        val results = mutableListOf<Any?>()
        while (buffer.hasRemaining()) {
            val before = buffer.position()
            val value = decodeValue(buffer)
            if (buffer.position() == before) break
            results.add(value)
        }
        return results
    }

    fun decodeValue(buffer: ByteBuffer): Any? {
        if (!buffer.hasRemaining()) return null
        // The marker byte is consumed before dispatch, so an unknown marker returns null and still
        // moves the position forward by one.
        return when (buffer.get()) {
            TYPE_NUMBER -> {
                if (buffer.remaining() >= 8) buffer.double else null
            }

            TYPE_BOOLEAN -> {
                if (buffer.hasRemaining()) buffer.get() != 0.toByte() else null
            }

            TYPE_STRING -> decodeString(buffer)
            TYPE_LONG_STRING -> decodeLongString(buffer)
            TYPE_NULL -> null
            TYPE_OBJECT -> decodeObject(buffer)
            TYPE_ECMA_ARRAY -> decodeEcmaArray(buffer)
            else -> null
        }
    }

    private fun decodeString(buffer: ByteBuffer): String? {
        if (buffer.remaining() < 2) return null
        // The length is masked to an unsigned 16-bit value, so the bytes 0xFF 0xFE give 65534
        // rather than a negative number.
        val len = buffer.short.toInt() and 0xFFFF
        if (buffer.remaining() < len) return null
        val bytes = ByteArray(len)
        buffer.get(bytes)
        return String(bytes, StandardCharsets.UTF_8)
    }

    private fun decodeLongString(buffer: ByteBuffer): String? {
        if (buffer.remaining() < 4) return null
        // A long string has a signed 32-bit length, so negative values are rejected together with
        // lengths larger than what remains.
        val len = buffer.int
        if (len < 0 || buffer.remaining() < len) return null
        val bytes = ByteArray(len)
        buffer.get(bytes)
        return String(bytes, StandardCharsets.UTF_8)
    }

    private fun decodeObject(buffer: ByteBuffer): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        while (buffer.remaining() >= 2) {
            val keyLen = buffer.short.toInt() and 0xFFFF
            // An empty key followed by 0x09 ends the object. The absolute get peeks at the marker
            // without moving the position, and the next line then consumes it.
            if (keyLen == 0 && buffer.hasRemaining() && buffer.get(buffer.position()) == TYPE_OBJECT_END) {
                buffer.get() // consume end marker
                break
            }
            if (buffer.remaining() < keyLen) break
            val keyBytes = ByteArray(keyLen)
            buffer.get(keyBytes)
            val key = String(keyBytes, StandardCharsets.UTF_8)
            // A key with no value bytes after it ends decoding and keeps the entries already read.
            if (!buffer.hasRemaining()) break
            val value = decodeValue(buffer)
            map[key] = value
        }
        return map
    }

    private fun decodeEcmaArray(buffer: ByteBuffer): Map<String, Any?> {
        if (buffer.remaining() < 4) return emptyMap()
        // ECMA array starts with a 4-byte length hint that we ignore, then
        // a regular object body.
        buffer.int
        return decodeObject(buffer)
    }

    /**
     * Encoder mínimo para mensagens AMF0 (string, número, boolean, null,
     * objeto-com-mapa).
     */
    fun encodeString(value: String): ByteArray {
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        val baos = ByteArrayOutputStream(3 + bytes.size)
        baos.write(TYPE_STRING.toInt())
        // The UTF-8 byte length is written big-endian in two bytes, so a 300-byte string gets 0x01
        // 0x2C.
        baos.write((bytes.size shr 8) and 0xFF)
        baos.write(bytes.size and 0xFF)
        baos.write(bytes)
        return baos.toByteArray()
    }

    fun encodeNumber(value: Double): ByteArray {
        val baos = ByteArrayOutputStream(9)
        val dos = DataOutputStream(baos)
        dos.writeByte(TYPE_NUMBER.toInt())
        // DataOutputStream writes the IEEE 754 double big-endian, giving 9 bytes in total with the
        // marker.
        dos.writeDouble(value)
        dos.flush()
        return baos.toByteArray()
    }

    fun encodeBoolean(value: Boolean): ByteArray =
        byteArrayOf(TYPE_BOOLEAN, if (value) 1 else 0)

    fun encodeNull(): ByteArray = byteArrayOf(TYPE_NULL)

    fun encodeObject(map: Map<String, Any?>): ByteArray {
        val baos = ByteArrayOutputStream()
        baos.write(TYPE_OBJECT.toInt())
        for ((k, v) in map) {
            val kBytes = k.toByteArray(StandardCharsets.UTF_8)
            baos.write((kBytes.size shr 8) and 0xFF)
            baos.write(kBytes.size and 0xFF)
            baos.write(kBytes)
            baos.write(encodeAny(v))
        }
        // The bytes 00 00 09 form the terminator that decodeObject recognises as an empty key plus
        // the end marker.
        baos.write(0)
        baos.write(0)
        baos.write(TYPE_OBJECT_END.toInt())
        return baos.toByteArray()
    }

    /**
     * Any Number, Int or Long included, becomes an AMF0 double. Values of unsupported types are
     * encoded as null.
     */
    fun encodeAny(value: Any?): ByteArray = when (value) {
        null -> encodeNull()
        is String -> encodeString(value)
        is Number -> encodeNumber(value.toDouble())
        is Boolean -> encodeBoolean(value)
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") encodeObject(value as Map<String, Any?>)
        else -> encodeNull()
    }
}
