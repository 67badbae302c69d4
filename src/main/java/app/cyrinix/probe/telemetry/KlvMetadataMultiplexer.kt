/*
 * Turns a DroneTelemetrySnapshot into a KLV packet and back, and sends each published snapshot to
 * three listener lists. publishSnapshot builds one JSON string for the data channel and WebSocket
 * listeners. Only when binary listeners exist does it call encodeStanag4609Klv, which writes each
 * field as a tag, a BER length and a big-endian fixed-point value, then adds the 16-byte key and
 * total length in front and a CRC-16 at the end. decodeStanag4609Klv walks the same layout with
 * decodeBerLength and reverses each scaling. The listener lists are the only shared state; they
 * are copy-on-write, so registering from other threads during a publish does not disturb the
 * iteration in progress.
 */
package app.cyrinix.probe.telemetry

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.ranges.coerceIn

/**
 * STANAG 4609 Metadata Multiplexer
 *
 * Serializes UAV telemetry into binary SMPTE KLV packets.
 * Uses the MISB 0601 Universal Key with fixed-point scalar conversions and BER lengths.
 * Dispatches JSON to data channel and WebSocket listeners and binary KLV to KLV listeners.
 */
object KlvMetadataMultiplexer {

    // SMPTE MISB Standard 0601 Universal Key (16 bytes)
    val MISB_0601_UNIVERSAL_KEY = byteArrayOf(
        0x06.toByte(), 0x0E.toByte(), 0x2B.toByte(), 0x34.toByte(),
        0x02.toByte(), 0x0B.toByte(), 0x01.toByte(), 0x01.toByte(),
        0x0E.toByte(), 0x01.toByte(), 0x03.toByte(), 0x01.toByte(),
        0x01.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte()
    )

    // Local Set Tags (MISB 0601)
    const val TAG_CHECKSUM = 0x01
    /**
     * writeTlv writes each tag as one byte, so these values must stay below 256; the decoder
     * matches on the same constants, so changing a tag here changes both directions.
     */
    const val TAG_UNIX_TIMESTAMP = 0x02
    const val TAG_MISSION_ID = 0x03
    const val TAG_PLATFORM_HEADING = 0x05
    const val TAG_PLATFORM_PITCH = 0x06
    const val TAG_PLATFORM_ROLL = 0x07
    const val TAG_SENSOR_LATITUDE = 0x0D
    const val TAG_SENSOR_LONGITUDE = 0x0E
    const val TAG_SENSOR_ALTITUDE = 0x0F
    const val TAG_SENSOR_H_FOV = 0x10
    const val TAG_SENSOR_V_FOV = 0x11
    const val TAG_UAS_LDS_VERSION = 0x41

    // Registered listener delegates
    private val dataChannelListeners = CopyOnWriteArrayList<(String) -> Unit>()
    /**
     * Copy-on-write lists let publishSnapshot iterate a fixed snapshot without locking. A listener
     * added or removed during a publish takes effect from the next publish, and adding the same
     * function twice makes it run twice per publish.
     */
    private val webSocketListeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val binaryKlvListeners = CopyOnWriteArrayList<(ByteArray) -> Unit>()

    fun registerDataChannelListener(listener: (String) -> Unit) {
        dataChannelListeners.add(listener)
    }

    /**
     * remove drops only the first element equal to the argument, so callers must pass the same
     * function object they registered; a new lambda with identical code will not match, and
     * nothing is removed.
     */
    fun unregisterDataChannelListener(listener: (String) -> Unit) {
        dataChannelListeners.remove(listener)
    }

    fun registerWebSocketListener(listener: (String) -> Unit) {
        webSocketListeners.add(listener)
    }

    fun unregisterWebSocketListener(listener: (String) -> Unit) {
        webSocketListeners.remove(listener)
    }

    fun registerBinaryKlvListener(listener: (ByteArray) -> Unit) {
        binaryKlvListeners.add(listener)
    }

    fun unregisterBinaryKlvListener(listener: (ByteArray) -> Unit) {
        binaryKlvListeners.remove(listener)
    }

    fun clearAllListeners() {
        dataChannelListeners.clear()
        webSocketListeners.clear()
        binaryKlvListeners.clear()
    }

    /**
     * Dispatches a snapshot to JSON DataChannels, JSON WebSockets, and Binary KLV subscribers.
     */
    fun publishSnapshot(snapshot: DroneTelemetrySnapshot) {
        // JSON Broadcast
        val jsonPayload = snapshot.toJson()
        // Each listener call is wrapped on its own, so an exception from one subscriber is
        // discarded and the remaining listeners, including the binary ones below, still receive
        // the snapshot.
        dataChannelListeners.forEach { listener ->
            try {
                listener.invoke(jsonPayload)
            } catch (e: Exception) { }
        }
        webSocketListeners.forEach { listener ->
            try {
                listener.invoke(jsonPayload)
            } catch (e: Exception) { }
        }

        // Binary KLV Broadcast, encoded only when someone listens
        if (binaryKlvListeners.isNotEmpty()) {
            // The packet is built once and the same array goes to every binary listener, so a
            // listener that modifies it changes what later listeners see.
            val klvBytes = encodeStanag4609Klv(snapshot)
            binaryKlvListeners.forEach { listener ->
                try {
                    listener.invoke(klvBytes)
                } catch (e: Exception) { }
            }
        }
    }

    /**
     * Serializes current telemetry into binary STANAG 4609 packets.
     */
    fun encodeStanag4609Klv(snapshot: DroneTelemetrySnapshot): ByteArray {
        // Fields enter the packet in the order written here. The decoder dispatches by tag and
        // does not rely on this order, but the checksum tag must stay last because its value is
        // appended after the CRC is taken.
        val valuesStream = ByteArrayOutputStream()

        // 1. Unix Timestamp (microseconds) - Tag 0x02
        val timestampMicros = snapshot.timestampEpochMs * 1000L
        // Example: 1500 ms becomes 1 500 000 µs, written as eight big-endian bytes; the decoder
        // divides by 1000 again, so sub-millisecond precision never appears.
        val timestampBytes = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(timestampMicros).array()
        writeTlv(valuesStream, TAG_UNIX_TIMESTAMP, timestampBytes)

        // 2. Mission ID - Tag 0x03
        val missionIdBytes = snapshot.callsign.toByteArray(Charsets.UTF_8)
        // The callsign is written in full with no truncation; a name longer than 127 bytes makes
        // writeTlv emit a two- or three-byte BER length.
        writeTlv(valuesStream, TAG_MISSION_ID, missionIdBytes)

        // 3. Platform Heading (MISB 0601 mapping 0 to 360 -> 0 to 65535) - Tag 0x05
        val headingRaw = ((snapshot.yaw * 65535.0) / 360.0).roundToInt().coerceIn(0, 65535)
        // Example: yaw 90 gives 90*65535/360 = 16383.75, rounded to 16384 (0x4000). Results above
        // 32767 turn negative in toShort, but the two bytes keep the unsigned pattern: 65535
        // becomes 0xFFFF, which the decoder masks back to 65535. Negative yaw clamps to 0.
        val headingBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(headingRaw.toShort()).array()
        writeTlv(valuesStream, TAG_PLATFORM_HEADING, headingBytes)

        // 4. Platform Pitch (MISB 0601 mapping -20 to +20 -> -32767 to +32767) - Tag 0x06
        val pitchRaw = ((snapshot.pitch * 32767.0) / 20.0).roundToInt().coerceIn(-32768, 32767)
        // Example: pitch 5 gives 5*32767/20 = 8191.75, rounded to 8192. Pitch beyond ±20 clamps,
        // and the signed short keeps two's-complement form, so the decoder reads it back as
        // signed.
        val pitchBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(pitchRaw.toShort()).array()
        writeTlv(valuesStream, TAG_PLATFORM_PITCH, pitchBytes)

        // 5. Platform Roll (MISB 0601 mapping -50 to +50 -> -32767 to +32767) - Tag 0x07
        val rollRaw = ((snapshot.roll * 32767.0) / 50.0).roundToInt().coerceIn(-32768, 32767)
        // Roll uses the same signed layout with a ±50 span: roll -25 gives -16383.5, which
        // roundToInt rounds up to -16383.
        val rollBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(rollRaw.toShort()).array()
        writeTlv(valuesStream, TAG_PLATFORM_ROLL, rollBytes)

        // 6. Sensor Latitude (MISB 0601 mapping -90 to +90 -> -2147483647 to +2147483647) - Tag 0x0D
        val latRaw = ((snapshot.latitude * 2147483647.0) / 90.0).roundToLong().coerceIn(-2147483648L, 2147483647L).toInt()
        // roundToLong lets the intermediate exceed the Int range before clamping. Example:
        // latitude 45 gives 1073741823.5, rounded to 1073741824, then narrowed to a four-byte int.
        val latBytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(latRaw).array()
        writeTlv(valuesStream, TAG_SENSOR_LATITUDE, latBytes)

        // 7. Sensor Longitude (MISB 0601 mapping -180 to +180 -> -2147483647 to +2147483647) - Tag 0x0E
        val lonRaw = ((snapshot.longitude * 2147483647.0) / 180.0).roundToLong().coerceIn(-2147483648L, 2147483647L).toInt()
        // Longitude divides by 180 instead of 90, so -90 maps to -1073741823.5, rounded to
        // -1073741823.
        val lonBytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(lonRaw).array()
        writeTlv(valuesStream, TAG_SENSOR_LONGITUDE, lonBytes)

        // 8. Sensor Altitude (MISB 0601 mapping -900m to +19000m -> 0 to 65535) - Tag 0x0F
        val altRaw = (((snapshot.altitude + 900.0) * 65535.0) / 19900.0).roundToInt().coerceIn(0, 65535)
        // The 900 offset shifts the range so that -900 m maps to 0. Example: 100 m gives
        // 1000*65535/19900 ≈ 3293.2, which is stored as 3293.
        val altBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(altRaw.toShort()).array()
        writeTlv(valuesStream, TAG_SENSOR_ALTITUDE, altBytes)

        // 9. Sensor Horizontal FOV (MISB 0601 mapping 0 to 180 -> 0 to 65535) - Tag 0x10
        val hFovRaw = ((snapshot.fovHorizontal * 65535.0) / 180.0).roundToInt().coerceIn(0, 65535)
        // Example: 65 degrees gives 65*65535/180 ≈ 23665.4, which is stored as 23665.
        val hFovBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(hFovRaw.toShort()).array()
        writeTlv(valuesStream, TAG_SENSOR_H_FOV, hFovBytes)

        // 10. Sensor Vertical FOV (MISB 0601 mapping 0 to 180 -> 0 to 65535) - Tag 0x11
        val vFovRaw = ((snapshot.fovVertical * 65535.0) / 180.0).roundToInt().coerceIn(0, 65535)
        val vFovBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(vFovRaw.toShort()).array()
        writeTlv(valuesStream, TAG_SENSOR_V_FOV, vFovBytes)

        // 11. LDS Version 13 - Tag 0x41
        writeTlv(valuesStream, TAG_UAS_LDS_VERSION, byteArrayOf(0x0D.toByte()))

        // 12. Checksum tag and length - Tag 0x01; the 2-byte value is appended after the CRC is computed
        valuesStream.write(TAG_CHECKSUM)
        // The length byte 0x02 declares the two CRC bytes. They are written only after the CRC has
        // been computed, and that CRC also covers this tag and this length.
        valuesStream.write(0x02)
        
        val valuesBytesWithoutChecksumVal = valuesStream.toByteArray()
        // The declared length counts the two CRC bytes that are not yet in the stream, so the BER
        // length matches the finished value section.
        val totalValuesLength = valuesBytesWithoutChecksumVal.size + 2
        val berLengthBytes = encodeBerLength(totalValuesLength)

        val prefixStream = ByteArrayOutputStream()
        prefixStream.write(MISB_0601_UNIVERSAL_KEY)
        prefixStream.write(berLengthBytes)
        prefixStream.write(valuesBytesWithoutChecksumVal)
        val packetBeforeCrc = prefixStream.toByteArray()

        // The CRC covers the key, the BER length and every value byte, including the checksum tag
        // and length, but not the CRC itself.
        val crc = computeCrc16Ccitt(packetBeforeCrc)
        
        // Final assembled packet
        val finalStream = ByteArrayOutputStream()
        finalStream.write(packetBeforeCrc)
        // The high byte goes first, matching the big-endian layout of every other field.
        finalStream.write((crc shr 8) and 0xFF)
        finalStream.write(crc and 0xFF)

        return finalStream.toByteArray()
    }

    /**
     * STANAG 4609 parser reverse mapping binary KLV to DroneTelemetrySnapshot.
     * Fields missing from the packet keep their defaults.
     */
    fun decodeStanag4609Klv(packet: ByteArray): DroneTelemetrySnapshot? {
        // Twenty bytes keeps the key comparison and the first length byte at offset 16 inside the
        // array; shorter input yields null instead of an exception.
        if (packet.size < 20) return null
        
        // Verify Universal Key
        for (i in 0 until 16) {
            if (packet[i] != MISB_0601_UNIVERSAL_KEY[i]) return null
        }

        var offset = 16
        val (valuesLength, berLenSize) = decodeBerLength(packet, offset)
        offset += berLenSize

        // A negative length means decodeBerLength rejected the length form; a length that runs
        // past the array also rejects the whole packet. Bytes after the declared section are
        // ignored.
        if (valuesLength < 0 || valuesLength > packet.size - offset) return null

        // These values are used for any tag the packet lacks, so a packet holding only a timestamp
        // still yields a snapshot.
        var timestampMs = System.currentTimeMillis()
        var missionId = "VIPER-01"
        var heading = 0.0
        var pitch = 0.0
        var roll = 0.0
        var lat = 0.0
        var lon = 0.0
        var alt = 0.0
        var hfov = 65.0
        var vfov = 40.0

        val endOffset = offset + valuesLength
        while (offset < endOffset) {
            // Tags are single bytes, as writeTlv writes them; a tag at the last byte of the
            // section, with no room for a length, ends the loop.
            val tag = packet[offset].toInt() and 0xFF
            offset++
            if (offset >= endOffset) break

            val (valLen, lenBytes) = decodeBerLength(packet, offset)
            offset += lenBytes
            // A bad or overrunning element length stops parsing but keeps every field decoded so
            // far, so a truncated packet still returns a partial snapshot.
            if (valLen < 0 || valLen > endOffset - offset) break

            val valueBytes = packet.copyOfRange(offset, offset + valLen)
            offset += valLen

            // Tags with no branch here, such as checksum and LDS version, are skipped, and a
            // repeated tag overwrites the earlier value. Values shorter than a field needs are
            // ignored; longer ones are read from their leading bytes.
            when (tag) {
                TAG_UNIX_TIMESTAMP -> {
                    if (valueBytes.size >= 8) {
                        val micros = ByteBuffer.wrap(valueBytes).order(ByteOrder.BIG_ENDIAN).getLong()
                        timestampMs = micros / 1000L
                    }
                }
                TAG_MISSION_ID -> {
                    missionId = String(valueBytes, Charsets.UTF_8)
                }
                TAG_PLATFORM_HEADING -> {
                    if (valueBytes.size >= 2) {
                        // Masking with 0xFFFF restores the unsigned value the encoder stored
                        // through toShort. Example: 16384 gives 16384*360/65535 ≈ 90.0014.
                        val raw = ByteBuffer.wrap(valueBytes).order(ByteOrder.BIG_ENDIAN).getShort().toInt() and 0xFFFF
                        heading = (raw * 360.0) / 65535.0
                    }
                }
                TAG_PLATFORM_PITCH -> {
                    if (valueBytes.size >= 2) {
                        // There is no mask here because pitch and roll are signed: a stored -8192
                        // decodes to about -5.0002.
                        val raw = ByteBuffer.wrap(valueBytes).order(ByteOrder.BIG_ENDIAN).getShort().toInt()
                        pitch = (raw * 20.0) / 32767.0
                    }
                }
                TAG_PLATFORM_ROLL -> {
                    if (valueBytes.size >= 2) {
                        val raw = ByteBuffer.wrap(valueBytes).order(ByteOrder.BIG_ENDIAN).getShort().toInt()
                        roll = (raw * 50.0) / 32767.0
                    }
                }
                TAG_SENSOR_LATITUDE -> {
                    if (valueBytes.size >= 4) {
                        val raw = ByteBuffer.wrap(valueBytes).order(ByteOrder.BIG_ENDIAN).getInt()
                        lat = (raw * 90.0) / 2147483647.0
                    }
                }
                TAG_SENSOR_LONGITUDE -> {
                    if (valueBytes.size >= 4) {
                        val raw = ByteBuffer.wrap(valueBytes).order(ByteOrder.BIG_ENDIAN).getInt()
                        lon = (raw * 180.0) / 2147483647.0
                    }
                }
                TAG_SENSOR_ALTITUDE -> {
                    if (valueBytes.size >= 2) {
                        val raw = ByteBuffer.wrap(valueBytes).order(ByteOrder.BIG_ENDIAN).getShort().toInt() and 0xFFFF
                        // Example: raw 3293 gives 3293*19900/65535 ≈ 999.93, and subtracting 900
                        // leaves about 99.93 m.
                        alt = (raw * 19900.0) / 65535.0 - 900.0
                    }
                }
                TAG_SENSOR_H_FOV -> {
                    if (valueBytes.size >= 2) {
                        val raw = ByteBuffer.wrap(valueBytes).order(ByteOrder.BIG_ENDIAN).getShort().toInt() and 0xFFFF
                        hfov = (raw * 180.0) / 65535.0
                    }
                }
                TAG_SENSOR_V_FOV -> {
                    if (valueBytes.size >= 2) {
                        val raw = ByteBuffer.wrap(valueBytes).order(ByteOrder.BIG_ENDIAN).getShort().toInt() and 0xFFFF
                        vfov = (raw * 180.0) / 65535.0
                    }
                }
            }
        }

        // Only position, attitude, field of view, callsign and timestamp come from the packet.
        // Every other argument is fixed here, and relativeAltitude repeats the decoded altitude.
        return DroneTelemetrySnapshot(
            droneId = "CYRINIX-UAV-01",
            callsign = missionId,
            latitude = lat,
            longitude = lon,
            altitude = alt,
            relativeAltitude = alt,
            horizontalSpeed = 0.0,
            verticalSpeed = 0.0,
            roll = roll,
            pitch = pitch,
            yaw = heading,
            batteryPercent = 100,
            batteryVoltage = 24.0,
            satellites = 16,
            gpsFixType = 3,
            fovHorizontal = hfov,
            fovVertical = vfov,
            timestampEpochMs = timestampMs
        )
    }

    private fun writeTlv(stream: ByteArrayOutputStream, tag: Int, value: ByteArray) {
        stream.write(tag)
        // ByteArrayOutputStream.write(Int) keeps only the low eight bits of the tag.
        val berLen = encodeBerLength(value.size)
        stream.write(berLen)
        stream.write(value)
    }

    fun encodeBerLength(length: Int): ByteArray {
        // Lengths 0–127 use one byte. Lengths 128–255 use 0x81 plus one byte, e.g. 200 gives 0x81
        // 0xC8. Larger lengths use 0x82 plus two bytes, e.g. 300 gives 0x82 0x01 0x2C.
        return if (length < 128) {
            byteArrayOf(length.toByte())
        } else if (length <= 255) {
            byteArrayOf(0x81.toByte(), length.toByte())
        } else {
            byteArrayOf(
                0x82.toByte(),
                ((length shr 8) and 0xFF).toByte(),
                (length and 0xFF).toByte()
            )
        }
    }

    /**
     * Returns the length and the number of bytes the length field used, and callers advance their
     * offset by the second value. The caller must ensure offset lies inside the buffer.
     */
    fun decodeBerLength(buffer: ByteArray, offset: Int): Pair<Int, Int> {
        val firstByte = buffer[offset].toInt() and 0xFF
        if (firstByte < 128) {
            return Pair(firstByte, 1)
        }
        val numBytes = firstByte and 0x7F
        // A form longer than four bytes, or one running past the buffer, returns -1 for callers to
        // reject, while the byte count still reflects the declared form. A lone 0x80 yields length
        // 0 from one byte.
        if (numBytes > 4 || offset + 1 + numBytes > buffer.size) {
            return Pair(-1, 1 + numBytes)
        }
        var length = 0
        for (i in 0 until numBytes) {
            // Example: the bytes 0x82 0x01 0x2C accumulate 0x01, then 0x012C, which is 300.
            length = (length shl 8) or (buffer[offset + 1 + i].toInt() and 0xFF)
        }
        return Pair(length, 1 + numBytes)
    }

    fun computeCrc16Ccitt(data: ByteArray): Int {
        // This is an MSB-first CRC-16 with polynomial 0x1021, a zero start and no final XOR. Each
        // input byte is XORed into the high byte and then shifted out one bit at a time.
        var crc = 0x0000
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            for (i in 0 until 8) {
                crc = if ((crc and 0x8000) != 0) {
                    (crc shl 1) xor 0x1021
                } else {
                    crc shl 1
                }
                // Masking after each shift keeps crc within 16 bits; without it, shl on an Int
                // would carry bits above bit 15 into later steps.
                crc = crc and 0xFFFF
            }
        }
        return crc and 0xFFFF
    }
}
