package app.cyrinix.probe.client

/**
 * AnnexBNaluParser — splits an Annex-B byte stream on its 3- and 4-byte start codes and hands on
 * each NAL unit without its start code. A start code or NAL unit may span several feed calls;
 * bytes before the first start code are dropped.
 */
class AnnexBNaluParser(private val onNalu: (ByteArray) -> Unit) {

    private var buffer = ByteArray(65536)
    private var size = 0
    // Offset of the current NAL unit's first byte, or -1 before the first start code.
    private var nalStart = -1
    private var scanFrom = 0

    fun feed(buf: ByteArray, len: Int) {
        if (size + len > buffer.size) buffer = buffer.copyOf(maxOf(buffer.size * 2, size + len))
        System.arraycopy(buf, 0, buffer, size, len)
        size += len

        var i = scanFrom
        while (i + 2 < size) {
            if (buffer[i].toInt() == 0 && buffer[i + 1].toInt() == 0 && buffer[i + 2].toInt() == 1) {
                if (nalStart >= 0) emit(nalStart, i)
                nalStart = i + 3
                i += 3
            } else {
                i++
            }
        }
        // Only the unfinished NAL unit, or the last two bytes that may begin a start code, are kept.
        val keepFrom = if (nalStart >= 0) nalStart else maxOf(0, size - 2)
        System.arraycopy(buffer, keepFrom, buffer, 0, size - keepFrom)
        size -= keepFrom
        scanFrom = i - keepFrom
        if (nalStart >= 0) nalStart = 0
    }

    /** Hands on the last NAL unit, which no further start code will end. */
    fun flush() {
        if (nalStart >= 0) emit(nalStart, size)
        size = 0
        nalStart = -1
        scanFrom = 0
    }

    private fun emit(from: Int, to: Int) {
        // Zero bytes before a start code are its 4-byte form or trailing padding, not NAL data.
        var end = to
        while (end > from && buffer[end - 1].toInt() == 0) end--
        if (end > from) onNalu(buffer.copyOfRange(from, end))
    }
}
