/*
 * Holds one drone telemetry frame as an immutable data class and converts it to and from two wire
 * forms: a JSON string and a fixed 48-byte big-endian record. The JSON path builds text with
 * String.format, and fromJson reads each key back with regex extractors, falling back to the
 * constructor defaults for any key it cannot find. The binary path writes fields at fixed offsets,
 * and fromCompactBinary must read them in exactly the same order. The binary record omits vertical
 * speed, gimbal roll, gimbal yaw and vertical field of view, and stores angles in hundredths. Both
 * parsers return null instead of throwing.
 */
package app.cyrinix.probe.telemetry

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/**
 * Point-in-time snapshot of the drone's full telemetry state.
 *
 * This data class is the canonical representation of a telemetry frame,
 * serialized to JSON/binary and back.
 */
data class DroneTelemetrySnapshot(
    // Identity
    val droneId: String = "CYRINIX-UAV-01",
    val callsign: String = "VIPER-01",

    // Position
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val altitude: Double = 0.0,
    val relativeAltitude: Double = 0.0,

    // Motion
    val horizontalSpeed: Double = 0.0,
    val verticalSpeed: Double = 0.0,

    // Attitude
    val roll: Double = 0.0,              // degrees
    val pitch: Double = 0.0,             // degrees
    val yaw: Double = 0.0,              // degrees

    // Battery
    val batteryPercent: Int = 100,
    val batteryVoltage: Double = 24.0,   // Volts

    // Gimbal
    val gimbalPitch: Double = -45.0,     // degrees
    val gimbalRoll: Double = 0.0,        // degrees
    val gimbalYaw: Double = 0.0,         // degrees

    // GPS
    val satellites: Int = 16,
    val gpsFixType: Int = 3,

    // Camera
    val fovHorizontal: Double = 65.0,    // degrees
    val fovVertical: Double = 40.0,      // degrees

    // Timestamp
    val timestampEpochMs: Long = System.currentTimeMillis()
) {

    /** True if position data looks valid (non-zero, within bounds). */
    val isValidFix: Boolean
        get() = latitude in -90.0..90.0
                && longitude in -180.0..180.0
                && (latitude != 0.0 || longitude != 0.0)
                && gpsFixType >= 2

    // ── Serialization ──────────────────────────────────────────────────────

    /** Serialize to JSON string. */
    fun toJson(): String {
        // Locale.US forces a dot as the decimal separator, which the extractors need because their
        // patterns accept only digits, a minus sign and a dot; a non-finite value is written as
        // NaN or Infinity, so fromJson reads that key back as its default.
        return String.format(
            Locale.US,
            """{"droneId":"%s","callsign":"%s","lat":%.7f,"lon":%.7f,"alt":%.2f,"relAlt":%.2f,""" +
                    """"hSpeed":%.2f,"vSpeed":%.2f,"roll":%.2f,"pitch":%.2f,"yaw":%.2f,""" +
                    """"battery":%d,"voltage":%.2f,""" +
                    """"gimbalPitch":%.2f,"gimbalRoll":%.2f,"gimbalYaw":%.2f,""" +
                    """"satellites":%d,"gpsFix":%d,""" +
                    """"fovH":%.2f,"fovV":%.2f,""" +
                    """"timestamp":%d}""",
            escapeJson(droneId), escapeJson(callsign),
            latitude, longitude, altitude,
            relativeAltitude, horizontalSpeed, verticalSpeed,
            roll, pitch, yaw,
            batteryPercent, batteryVoltage,
            gimbalPitch, gimbalRoll, gimbalYaw,
            satellites, gpsFixType,
            fovHorizontal, fovVertical,
            timestampEpochMs
        )
    }

    /**
     * Serialize to compact byte array.
     * Uses fixed-width encoding for parsability without delimiters.
     * Total size: 48 bytes.
     */
    fun toCompactBinary(): ByteArray {
        // The field widths written below add up to exactly 48 bytes, so adding a field means
        // growing this allocation and changing fromCompactBinary to match.
        val buffer = ByteBuffer.allocate(48).order(ByteOrder.BIG_ENDIAN)
        buffer.putLong(timestampEpochMs)           // 8 bytes
        buffer.putDouble(latitude)                 // 8 bytes
        buffer.putDouble(longitude)                // 8 bytes
        buffer.putFloat(altitude.toFloat())        // 4 bytes
        buffer.putFloat(relativeAltitude.toFloat())// 4 bytes
        // Roll is stored as signed hundredths of a degree, clamped to ±327.67; toInt truncates
        // toward zero, so 12.345 is written as 1234 and decodes as 12.34.
        buffer.putShort((roll * 100).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()) // 2
        buffer.putShort((pitch * 100).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()) // 2
        // Yaw is clamped to 0..65535 and then narrowed to a short, so values above 32767 wrap to
        // negative and the reader masks them back; 359.99 becomes 35999, is stored as -29537 and
        // decodes as 359.99, while a negative yaw is stored as 0.
        buffer.putShort((yaw * 100).toInt().coerceIn(0, Short.MAX_VALUE * 2 + 1).toShort())                          // 2
        buffer.putShort((gimbalPitch * 100).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()) // 2
        // Speed is clamped to the signed positive range, so the stored maximum is 327.67 and
        // negative speeds become 0, even though the reader treats the field as unsigned.
        buffer.putShort((horizontalSpeed * 100).toInt().coerceIn(0, Short.MAX_VALUE.toInt()).toShort())              // 2
        buffer.put(batteryPercent.coerceIn(0, 100).toByte())  // 1
        // Satellites go in the high nibble and fix type in the low nibble, each clamped to 15; the
        // default of 16 satellites with fix 3 packs as 0xF3 and decodes as 15 satellites.
        buffer.put(((satellites.coerceIn(0, 15) shl 4) or gpsFixType.coerceIn(0, 15)).toByte()) // 1 (packed sat+fix)
        // Voltage is stored as unsigned millivolts, so 24.0 V is written as 24000 and the largest
        // value that survives is 65.535 V.
        buffer.putShort((batteryVoltage * 1000).toInt().coerceIn(0, Short.MAX_VALUE * 2 + 1).toShort())               // 2
        // Only the horizontal field of view is stored; the reader derives the vertical value from
        // it.
        buffer.putShort((fovHorizontal * 100).toInt().coerceIn(0, Short.MAX_VALUE * 2 + 1).toShort())                 // 2
        // Total: 8+8+8+4+4+2+2+2+2+2+1+1+2+2 = 48 bytes

        return buffer.array()
    }

    companion object {

        private fun escapeJson(value: String): String {
            // Only backslash and double quote are escaped, and extractString undoes exactly these
            // two escapes.
            return value.replace("\\", "\\\\").replace("\"", "\\\"")
        }

        /**
         * Parse a JSON string back into a DroneTelemetrySnapshot.
         * Lenient parsing — missing fields use defaults.
         */
        fun fromJson(json: String): DroneTelemetrySnapshot? {
            // Missing keys never cause a failure, so a string that contains none of the keys still
            // yields a snapshot with every default and the current time; null is returned only if
            // something throws while building the snapshot.
            return try {
                DroneTelemetrySnapshot(
                    droneId = extractString(json, "droneId") ?: "CYRINIX-UAV-01",
                    callsign = extractString(json, "callsign") ?: "VIPER-01",
                    latitude = extractDouble(json, "lat") ?: 0.0,
                    longitude = extractDouble(json, "lon") ?: 0.0,
                    altitude = extractDouble(json, "alt") ?: 0.0,
                    relativeAltitude = extractDouble(json, "relAlt") ?: 0.0,
                    horizontalSpeed = extractDouble(json, "hSpeed") ?: 0.0,
                    verticalSpeed = extractDouble(json, "vSpeed") ?: 0.0,
                    roll = extractDouble(json, "roll") ?: 0.0,
                    pitch = extractDouble(json, "pitch") ?: 0.0,
                    yaw = extractDouble(json, "yaw") ?: 0.0,
                    batteryPercent = extractInt(json, "battery") ?: 100,
                    batteryVoltage = extractDouble(json, "voltage") ?: 24.0,
                    gimbalPitch = extractDouble(json, "gimbalPitch") ?: -45.0,
                    gimbalRoll = extractDouble(json, "gimbalRoll") ?: 0.0,
                    gimbalYaw = extractDouble(json, "gimbalYaw") ?: 0.0,
                    satellites = extractInt(json, "satellites") ?: 16,
                    gpsFixType = extractInt(json, "gpsFix") ?: 3,
                    fovHorizontal = extractDouble(json, "fovH") ?: 65.0,
                    fovVertical = extractDouble(json, "fovV") ?: 40.0,
                    timestampEpochMs = extractLong(json, "timestamp") ?: System.currentTimeMillis()
                )
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Parse compact binary format back into a snapshot.
         * Reconstructed values have reduced precision compared to original.
         */
        fun fromCompactBinary(bytes: ByteArray, droneId: String = "CYRINIX-UAV-01", callsign: String = "VIPER-01"): DroneTelemetrySnapshot? {
            // Records shorter than 48 bytes are rejected, and any bytes past the first 48 are
            // ignored.
            if (bytes.size < 48) return null
            return try {
                val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
                // Each relative get advances the buffer's position, so the reads below must follow
                // the write order in toCompactBinary.
                val timestamp = buffer.long
                val lat = buffer.double
                val lon = buffer.double
                val alt = buffer.float.toDouble()
                val relAlt = buffer.float.toDouble()
                // Signed fields are divided directly, so the sign is kept: a stored -1500 decodes
                // as -15.0 degrees.
                val roll = buffer.short / 100.0
                val pitch = buffer.short / 100.0
                // Masking with 0xFFFF reverses the wrap made when an unsigned value above 32767
                // was written as a short.
                val yaw = (buffer.short.toInt() and 0xFFFF) / 100.0
                val gimbalPitch = buffer.short / 100.0
                val hSpeed = (buffer.short.toInt() and 0xFFFF) / 100.0
                val battery = (buffer.get().toInt() and 0xFF)
                val satAndFix = (buffer.get().toInt() and 0xFF)
                val sats = (satAndFix shr 4) and 0x0F
                val fix = satAndFix and 0x0F
                val voltage = (buffer.short.toInt() and 0xFFFF) / 1000.0
                val fovH = (buffer.short.toInt() and 0xFFFF) / 100.0

                // Fields absent from the record are set to zero. The vertical field of view is
                // 0.615 times the horizontal one, so 65.0 gives 39.975. A stored horizontal field
                // of view of zero falls back to the defaults of 65 and 40.
                DroneTelemetrySnapshot(
                    droneId = droneId,
                    callsign = callsign,
                    latitude = lat,
                    longitude = lon,
                    altitude = alt,
                    relativeAltitude = relAlt,
                    horizontalSpeed = hSpeed,
                    verticalSpeed = 0.0,
                    roll = roll,
                    pitch = pitch,
                    yaw = yaw,
                    batteryPercent = battery,
                    batteryVoltage = voltage,
                    gimbalPitch = gimbalPitch,
                    gimbalRoll = 0.0,
                    gimbalYaw = 0.0,
                    satellites = sats,
                    gpsFixType = fix,
                    fovHorizontal = if (fovH > 0) fovH else 65.0,
                    fovVertical = if (fovH > 0) fovH * 0.615 else 40.0,
                    timestampEpochMs = timestamp
                )
            } catch (e: Exception) {
                null
            }
        }

        // ── Poor-man's JSON extractors (no dependency on org.json) ─────────

        private fun extractString(json: String, key: String): String? {
            // The captured value stops at the first unescaped quote, and each backslash escape
            // written by escapeJson is undone.
            val pattern = """"$key"\s*:\s*"((?:[^"\\]|\\.)*)"""".toRegex()
            // Only the first occurrence of the quoted key is used, and quoting the key in the
            // pattern keeps a key such as "lat" from matching inside a longer key name.
            return pattern.find(json)?.groupValues?.get(1)?.replace(Regex("""\\(.)""")) { it.groupValues[1] }
        }

        private fun extractDouble(json: String, key: String): Double? {
            // The number pattern accepts an optional minus sign, digits and an optional fraction,
            // with no exponent or plus sign; that matches what toJson writes, so "lat":-33.8688000
            // is captured in full.
            val pattern = """"$key"\s*:\s*(-?[0-9]+(?:\.[0-9]+)?)""".toRegex()
            return pattern.find(json)?.groupValues?.get(1)?.toDoubleOrNull()
        }

        private fun extractInt(json: String, key: String): Int? {
            val pattern = """"$key"\s*:\s*(-?[0-9]+)""".toRegex()
            // toIntOrNull returns null for a value outside the Int range, so an oversized battery
            // or satellite count falls back to its default.
            return pattern.find(json)?.groupValues?.get(1)?.toIntOrNull()
        }

        private fun extractLong(json: String, key: String): Long? {
            val pattern = """"$key"\s*:\s*(-?[0-9]+)""".toRegex()
            // Timestamps use the same integer pattern as extractInt but are parsed as Long,
            // because epoch milliseconds exceed the Int range.
            return pattern.find(json)?.groupValues?.get(1)?.toLongOrNull()
        }
    }
}
