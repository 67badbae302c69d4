/*
 * Turns H264 frames from a MediaHub subscription into MPEG-TS segments held in memory and served
 * as a rolling HLS playlist. start() launches a coroutine that passes each frame to processFrame
 * under the object's lock. processFrame cuts segments at keyframes; each segment begins with a PAT
 * and a PMT, followed by PES packets split into 188-byte TS packets. Finished segments are kept in
 * a concurrent map keyed by sequence number, trimmed to the newest 8, and read without the lock by
 * getSegment and getPlaylistM3u8. stop() cancels the coroutine and clears segment state, but the
 * sequence and continuity counters keep their values.
 */
package app.cyrinix.probe.media

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Multipleksors, kas saņem H264 rāmjus no MediaHub un savāc tos TS segmentos HLS atskaņošanai.
 */
object LocalHlsMuxer {
    /**
     * One finished TS segment. data holds whole 188-byte packets starting with a PAT and a PMT,
     * and sequence is both its map key and the number in its playlist URI.
     */
    data class Segment(
        val sequence: Long,
        val durationSec: Double,
        val data: ByteArray
    )

    /**
     * Set by start() and nulled by stop(). The coroutine's finally block compares it by identity,
     * so an old job cannot clear the flag of a newer one.
     */
    private var muxerJob: Job? = null
    /**
     * Keeps start() from launching a second coroutine; it is read and written only under the
     * object's lock.
     */
    private var isMuxerRunning = false

    // Uzglabā pēdējos 8 segmentus
    private val segments = ConcurrentHashMap<Long, Segment>()
    /**
     * Starts at 1 and is not reset by stop(), so sequence numbers keep increasing across restarts.
     */
    private val sequenceCounter = AtomicLong(1L)

    // Aktīvais sekciju uzkrājoša buferis
    private var currentSegmentStream = ByteArrayOutputStream(256 * 1024)
    /**
     * Millisecond timestamp of the first frame in the open segment. -1 means no segment is open,
     * so the next frame opens one and writes a PAT and a PMT first.
     */
    private var segmentStartTimestampMs = -1L
    private var lastFrameTimestampMs = -1L
    /**
     * Counts the frames in the open segment; finalizeCurrentSegment resets it, and it is checked
     * against the 30-frame cut limit.
     */
    private var frameCountInSegment = 0

    /**
     * Every packet written here has exactly this size: 4 header bytes plus 184 bytes shared
     * between the adaptation field and the payload.
     */
    private const val TS_PACKET_SIZE = 188
    private const val SYNC_BYTE = 0x47.toByte()
    private const val PID_PAT = 0x0000
    private const val PID_PMT = 0x1000
    private const val PID_VIDEO = 0x0100

    /**
     * Four-bit continuity counters, one per PID. Each is incremented after every packet on its PID
     * and wraps from 15 to 0.
     */
    private var ccPat = 0
    private var ccPmt = 0
    private var ccVideo = 0

    /**
     * Lookup table for the MSB-first MPEG-2 CRC-32 with polynomial 0x04C11DB7. Entry i is byte i
     * shifted through eight rounds.
     */
    private val crcTable = IntArray(256).apply {
        for (i in 0 until 256) {
            var crc = i shl 24
            for (j in 0 until 8) {
                crc = if ((crc and (1 shl 31)) != 0) {
                    (crc shl 1) xor 0x04c11db7
                } else {
                    crc shl 1
                }
            }
            this[i] = crc
        }
    }

    /**
     * Starts from all ones and applies no final inversion. The writers append the four result
     * bytes big-endian right after the section.
     */
    private fun computeMpegCrc32(data: ByteArray, offset: Int, length: Int): Int {
        var crc = 0xFFFFFFFF.toInt()
        for (i in offset until (offset + length)) {
            val index = ((crc ushr 24) xor (data[i].toInt() and 0xFF)) and 0xFF
            crc = (crc shl 8) xor crcTable[index]
        }
        return crc
    }

    /**
     * Satīt un sināčējuša multipleksa korutīnu, lai pastāvīgi klausītos plūsmu.
     */
    @Synchronized
    fun start(scope: CoroutineScope) {
        // The method is @Synchronized, so two callers cannot both see false and launch two
        // coroutines.
        if (isMuxerRunning) return
        isMuxerRunning = true

        muxerJob = scope.launch(Dispatchers.IO) {
            // The same id and channel are passed to unsubscribe in the finally block.
            val channel = MediaHub.subscribe("hls_internal_muxer", MediaHub.DeliveryMode.FULL, 60)
            try {
                // The loop ends when the channel closes or an exception is thrown, including the
                // CancellationException that follows stop() cancelling the job.
                for (frame in channel) {
                    // Under the lock stop() cannot reset the state mid-frame, and a cancelled job muxes no more.
                    synchronized(this@LocalHlsMuxer) {
                        ensureActive()
                        processFrame(frame)
                    }
                }
            } catch (e: Exception) {
                // Kļūda beidz cilpu; abonements tiek atcelts finally blokā
            } finally {
                // A muxer whose loop ended on its own, not by stop(), is marked stopped so start() can run it again.
                synchronized(this@LocalHlsMuxer) {
                    // After stop(), muxerJob is null; after a later start(), it is the new job. In
                    // both cases this old job leaves isMuxerRunning unchanged.
                    if (muxerJob === coroutineContext[Job]) isMuxerRunning = false
                }
                // Runs on every exit path, including cancellation, so the subscription is always
                // released.
                MediaHub.unsubscribe("hls_internal_muxer", channel)
            }
        }
    }

    /**
     * Takes the same lock as the per-frame block, so it waits for a frame in progress to finish.
     * frameCountInSegment and the continuity counters are not reset.
     */
    @Synchronized
    fun stop() {
        isMuxerRunning = false
        muxerJob?.cancel()
        muxerJob = null
        // With the buffer emptied and segmentStartTimestampMs back at -1, the first frame after a
        // restart opens a new segment with a fresh PAT and PMT.
        segments.clear()
        currentSegmentStream.reset()
        segmentStartTimestampMs = -1L
    }

    /**
     * Returns null once the sequence has been trimmed out of the newest 8 or cleared by stop().
     */
    fun getSegment(seq: Long): ByteArray? {
        return segments[seq]?.data
    }

    fun getPlaylistM3u8(): String {
        val sortedList = segments.values.sortedBy { it.sequence }
        // Even with no segments, the header lines are still returned, with target duration 2,
        // media sequence 1 and no entries.
        if (sortedList.isEmpty()) {
            return """
                #EXTM3U
                #EXT-X-VERSION:3
                #EXT-X-TARGETDURATION:2
                #EXT-X-MEDIA-SEQUENCE:1
            """.trimIndent() + "\n"
        }

        // MEDIA-SEQUENCE is the lowest sequence still held after trimming, which is the first
        // segment listed.
        val firstSeq = sortedList.first().sequence
        val maxDuration = sortedList.maxOf { it.durationSec }
        // Floors at 1 second, rounds down, then adds 1, so the target is above every listed
        // duration: 0.95 s gives 2, 1.4 s gives 2, and 2.0 s gives 3.
        val targetDuration = maxDuration.coerceAtLeast(1.0).toInt() + 1

        val sb = StringBuilder()
        sb.append("#EXTM3U\n")
        sb.append("#EXT-X-VERSION:3\n")
        sb.append("#EXT-X-TARGETDURATION:$targetDuration\n")
        sb.append("#EXT-X-MEDIA-SEQUENCE:$firstSeq\n")

        for (seg in sortedList) {
            // Locale.US keeps a dot as the decimal mark, so 0.95 is written as "#EXTINF:0.950,".
            val durStr = String.format(java.util.Locale.US, "#EXTINF:%.3f,\n", seg.durationSec)
            sb.append(durStr)
            sb.append("/api/segment_${seg.sequence}.ts\n")
        }

        return sb.toString()
    }

    /**
     * Changes the buffer, timestamps and counters without locking, so callers hold the object's
     * lock, as the coroutine in start() does.
     */
    internal fun processFrame(frame: H264NaluDemuxer.H264Frame) {
        val timestampMs = frame.timestampMs

        // A segment is cut only at a keyframe, while one is open, and once it spans at least 900
        // ms or holds 30 frames. If a segment opened at 1000 ms, a keyframe at 1950 ms closes it
        // at 0.95 s; a keyframe at 1500 ms after 20 frames does not.
        val isNewSegment = frame.isKeyframe && segmentStartTimestampMs >= 0L &&
                (timestampMs - segmentStartTimestampMs >= 900L || frameCountInSegment >= 30)

        if (isNewSegment) {
            finalizeCurrentSegment(timestampMs)
        }

        // This runs only when no segment is open. After a cut, finalizeCurrentSegment has already
        // written the PAT and PMT and set the start time.
        if (segmentStartTimestampMs < 0L) {
            segmentStartTimestampMs = timestampMs
            writePat(currentSegmentStream)
            writePmt(currentSegmentStream)
        }

        // Ierakstiet rāmja TS PES datu pakas tagad sekcijai
        writePesPacket(currentSegmentStream, frame)

        lastFrameTimestampMs = timestampMs
        frameCountInSegment++
    }

    /**
     * The duration runs up to the keyframe that closes the segment, because that keyframe becomes
     * the first frame of the next segment.
     */
    private fun finalizeCurrentSegment(currentTimestampMs: Long) {
        // A zero or backward step still gives a positive duration; for example, 40 ms becomes 0.1
        // s.
        val durationMs = (currentTimestampMs - segmentStartTimestampMs).coerceAtLeast(100L)
        val durationSec = durationMs / 1000.0

        // toByteArray returns a copy, so the reset below does not touch the stored segment.
        val data = currentSegmentStream.toByteArray()
        if (data.isNotEmpty()) {
            val seq = sequenceCounter.getAndIncrement()
            segments[seq] = Segment(seq, durationSec, data)

            // Atstājiet pēdējos 8 segmentus
            val keys = segments.keys.sorted()
            // Keys are sorted ascending. With sequences 1 to 9 present, 1 is removed, leaving 2 to
            // 9.
            if (keys.size > 8) {
                val toRemove = keys.take(keys.size - 8)
                for (k in toRemove) {
                    segments.remove(k)
                }
            }
        }

        // The next segment starts at the closing keyframe's timestamp with zero frames;
        // processFrame then writes that keyframe and counts it.
        currentSegmentStream.reset()
        segmentStartTimestampMs = currentTimestampMs
        frameCountInSegment = 0

        // PAT un PMT periodiska atkārtošana nākamā sekcijā
        writePat(currentSegmentStream)
        writePmt(currentSegmentStream)
    }

    private fun writePat(out: ByteArrayOutputStream) {
        // The section fits in one packet, and the unused tail stays as 0xFF filler.
        val packet = ByteArray(TS_PACKET_SIZE) { 0xFF.toByte() }
        var offset = 0

        packet[offset++] = SYNC_BYTE
        packet[offset++] = 0x40 // PUSI=1, PID=0x0000 (PAT)
        packet[offset++] = 0x00
        // 0x10 marks payload only, with no adaptation field, ORed with the counter's low four
        // bits.
        packet[offset++] = (0x10 or (ccPat and 0x0F)).toByte()
        ccPat = (ccPat + 1) and 0x0F

        // A pointer field of 0 puts the section at byte 5, which is where the CRC starts.
        packet[offset++] = 0x00 // Pointer field

        val sectionPayload = ByteArray(12)
        var p = 0
        sectionPayload[p++] = 0x00 // Table ID: PAT
        sectionPayload[p++] = 0xB0.toByte()
        // The length counts bytes after the length field: the 9 remaining section bytes plus 4 CRC
        // bytes make 13.
        sectionPayload[p++] = 0x0D // section length = 13 baiti CRC32ieškaitot
        sectionPayload[p++] = 0x00
        sectionPayload[p++] = 0x01
        sectionPayload[p++] = 0xC1.toByte()
        sectionPayload[p++] = 0x00 // section num
        sectionPayload[p++] = 0x00 // last section num
        // Programma 1 norāde uz PMT_PID=0x1000
        sectionPayload[p++] = 0x00 // Program Number = 1
        sectionPayload[p++] = 0x01
        // Sets the three reserved bits, then splits the 13-bit PID, so 0x1000 becomes 0xF0 0x00.
        sectionPayload[p++] = (0xE0 or ((PID_PMT shr 8) and 0x1F)).toByte()
        sectionPayload[p++] = (PID_PMT and 0xFF).toByte()

        for (i in sectionPayload.indices) {
            packet[offset++] = sectionPayload[i]
        }

        // The CRC covers the 12 section bytes and is written at packet offset 17.
        val crc = computeMpegCrc32(packet, 5, 12)
        packet[offset++] = (crc ushr 24).toByte()
        packet[offset++] = (crc ushr 16).toByte()
        packet[offset++] = (crc ushr 8).toByte()
        packet[offset++] = (crc and 0xFF).toByte()

        out.write(packet)
    }

    private fun writePmt(out: ByteArrayOutputStream) {
        val packet = ByteArray(TS_PACKET_SIZE) { 0xFF.toByte() }
        var offset = 0

        packet[offset++] = SYNC_BYTE
        // PUSI plus the PMT PID's high bits: 0x40 or 0x10 gives 0x50, with 0x00 as the low byte.
        packet[offset++] = (0x40 or (PID_PMT shr 8)).toByte()
        packet[offset++] = (PID_PMT and 0xFF).toByte()
        packet[offset++] = (0x10 or (ccPmt and 0x0F)).toByte()
        ccPmt = (ccPmt + 1) and 0x0F

        packet[offset++] = 0x00 // Pointer field

        val sectionPayload = ByteArray(17)
        var p = 0
        sectionPayload[p++] = 0x02 // Table ID: PMT
        sectionPayload[p++] = 0xB0.toByte()
        // 17 section bytes, minus the 3 up to and including the length field, plus 4 CRC bytes,
        // make 18.
        sectionPayload[p++] = 0x12 // section length = 18 baiti
        sectionPayload[p++] = 0x00
        sectionPayload[p++] = 0x01
        sectionPayload[p++] = 0xC1.toByte()
        sectionPayload[p++] = 0x00 // section num
        sectionPayload[p++] = 0x00 // last section num
        // PCR PID = PID_VIDEO
        sectionPayload[p++] = (0xE0 or (PID_VIDEO shr 8)).toByte()
        sectionPayload[p++] = (PID_VIDEO and 0xFF).toByte()
        // Program info length = 0
        sectionPayload[p++] = 0xF0.toByte()
        sectionPayload[p++] = 0x00

        // Video ES section = stream type 0x1B (H.264) ar PID=PID_VIDEO
        sectionPayload[p++] = 0x1B // Stream type
        sectionPayload[p++] = (0xE0 or (PID_VIDEO shr 8)).toByte()
        sectionPayload[p++] = (PID_VIDEO and 0xFF).toByte()
        sectionPayload[p++] = 0xF0.toByte()
        sectionPayload[p++] = 0x00

        for (i in sectionPayload.indices) {
            packet[offset++] = sectionPayload[i]
        }

        // The CRC spans 17 bytes from offset 5 and is written at offset 22.
        val crc = computeMpegCrc32(packet, 5, 17)
        packet[offset++] = (crc ushr 24).toByte()
        packet[offset++] = (crc ushr 16).toByte()
        packet[offset++] = (crc ushr 8).toByte()
        packet[offset++] = (crc and 0xFF).toByte()

        out.write(packet)
    }

    /**
     * Wraps one frame in a PES packet that has a PTS and a zero length, then splits the header and
     * video across as many TS packets on PID_VIDEO as needed.
     */
    private fun writePesPacket(out: ByteArrayOutputStream, frame: H264NaluDemuxer.H264Frame) {
        // PTS aprēķins 90 kHz takts vienībās
        val pts90k = (frame.timestampMs * 90L) and 0x1FFFFFFFFL

        val pesHeader = ByteArray(14)
        var o = 0
        pesHeader[o++] = 0x00
        pesHeader[o++] = 0x00
        pesHeader[o++] = 0x01 // Trīs PES sākuma kodi
        pesHeader[o++] = 0xE0.toByte() // Video stream ID=0
        pesHeader[o++] = 0x00 // Garuma pirmā daļa (0 = neierobežots garums)
        pesHeader[o++] = 0x00 // Garuma otrā daļa

        pesHeader[o++] = 0x80.toByte()
        pesHeader[o++] = 0x80.toByte() // Tikai PTS karogs
        pesHeader[o++] = 0x05 // Galvas garums: 5 baiti PTS parakstam

        // The 33-bit PTS is spread over five bytes with marker bits of 1: bits 32-30 after the
        // 0010 prefix, then 29-22, 21-15, 14-7 and 6-0. At 1000 ms the PTS is 90000, which gives
        // 21 00 05 BF 21.
        val p0 = 0x20 or ((pts90k ushr 29) and 0x0E).toInt() or 0x01
        pesHeader[o++] = p0.toByte()

        val p1 = (pts90k ushr 22) and 0xFF
        pesHeader[o++] = p1.toByte()

        val p2 = 0x01 or ((pts90k ushr 14) and 0xFE).toInt()
        pesHeader[o++] = p2.toByte()

        val p3 = (pts90k ushr 7) and 0xFF
        pesHeader[o++] = p3.toByte()

        val p4 = 0x01 or ((pts90k shl 1) and 0xFE).toInt()
        pesHeader[o++] = p4.toByte()

        // Uses the ready Annex B buffer if present; otherwise it writes START_CODE before each NAL
        // unit in order.
        val rawVideo = if (frame.annexBData.isNotEmpty()) {
            frame.annexBData
        } else {
            val baos = ByteArrayOutputStream()
            for (nalu in frame.nalus) {
                baos.write(H264NaluDemuxer.START_CODE)
                baos.write(nalu)
            }
            baos.toByteArray()
        }

        var dataOffset = 0
        // dataOffset indexes the header and video as one sequence, which copyDataToBuffer maps
        // onto the two arrays.
        val totalPesSize = pesHeader.size + rawVideo.size
        var isFirstTs = true

        while (dataOffset < totalPesSize) {
            val tsPacket = ByteArray(TS_PACKET_SIZE) { 0xFF.toByte() }
            var tsp = 0

            tsPacket[tsp++] = SYNC_BYTE
            val pusiFlag = if (isFirstTs) 0x40 else 0x00
            tsPacket[tsp++] = (pusiFlag or (PID_VIDEO shr 8)).toByte()
            tsPacket[tsp++] = (PID_VIDEO and 0xFF).toByte()

            val remainingDataSize = totalPesSize - dataOffset

            // A keyframe's first packet carries a PCR equal to the PTS. Its 4 header bytes, length
            // byte and 7 adaptation bytes leave 176 bytes: the 14-byte PES header plus up to 162
            // video bytes.
            if (isFirstTs && frame.isKeyframe) {
                // Atslēgrāmja pirmajā paketē pielāgošanas lauks ar PCR
                tsPacket[tsp++] = (0x30 or (ccVideo and 0x0F)).toByte() // karoga kontroles AFC=11 (adaption field + payload)
                ccVideo = (ccVideo + 1) and 0x0F

                val pcr = pts90k
                tsPacket[tsp++] = 7 // pielāgošanas lauka garums: 1 (karogi) + 6 (PCR) = 7
                tsPacket[tsp++] = 0x10 // PCR_flag
                // The 33-bit PCR base is packed MSB first into 4 bytes, with its last bit at the
                // top of the fifth byte. Six reserved 1 bits and a zero 9-bit extension follow.
                tsPacket[tsp++] = ((pcr ushr 25) and 0xFF).toByte()
                tsPacket[tsp++] = ((pcr ushr 17) and 0xFF).toByte()
                tsPacket[tsp++] = ((pcr ushr 9) and 0xFF).toByte()
                tsPacket[tsp++] = ((pcr ushr 1) and 0xFF).toByte()
                tsPacket[tsp++] = (0x7EL or ((pcr and 1) shl 7)).toByte() // PCR bāzes pēdējais bits un rezervētie biti
                tsPacket[tsp++] = 0x00 // Paplašinājuma augšdaļa (ignorētā 0)

                val prelimPayloadSpace = TS_PACKET_SIZE - tsp
                val payloadToCopy = remainingDataSize.coerceAtMost(prelimPayloadSpace)

                copyDataToBuffer(pesHeader, rawVideo, dataOffset, tsPacket, tsp, payloadToCopy)
                dataOffset += payloadToCopy
            } else {
                // For the last, short packet, stuffing makes the data end exactly at byte 188.
                // With 100 bytes left, stuffing is 84: a length byte of 83, a flags byte, 82 0xFF
                // bytes, then the 100 data bytes.
                if (remainingDataSize < 184) {
                    // Datu ir mazāk par 184 baitiem (jāpaplašina ar vietu/marķieri)
                    val stuffingSize = 184 - remainingDataSize
                    tsPacket[tsp++] = (0x30 or (ccVideo and 0x0F)).toByte() // AFC=11
                    ccVideo = (ccVideo + 1) and 0x0F

                    // The length excludes its own byte. With 183 bytes left, stuffing is 1, the
                    // length is 0, and no flags byte follows.
                    tsPacket[tsp++] = (stuffingSize - 1).toByte() // Pielāgošanas lauka kopējais garums

                    if (stuffingSize > 1) {
                        tsPacket[tsp++] = 0x00 // Karoga lauks = 0

                        // Aizpildiet atlikušos baitus ar 0xFF
                        val paddingLoops = stuffingSize - 2
                        for (p in 0 until paddingLoops) {
                            tsPacket[tsp++] = 0xFF.toByte()
                        }
                    }
                    copyDataToBuffer(pesHeader, rawVideo, dataOffset, tsPacket, tsp, remainingDataSize)
                    dataOffset += remainingDataSize
                } else {
                    // AFC = 01 (tikai lietderīgie dati), iepakojums 184 standarta baitu formātā
                    tsPacket[tsp++] = (0x10 or (ccVideo and 0x0F)).toByte()
                    ccVideo = (ccVideo + 1) and 0x0F

                    // A full packet has 4 header bytes and 184 payload bytes, with no adaptation
                    // field.
                    copyDataToBuffer(pesHeader, rawVideo, dataOffset, tsPacket, tsp, 184)
                    dataOffset += 184
                }
            }

            // Later packets take the plain or stuffed paths, even for keyframes.
            out.write(tsPacket)
            isFirstTs = false
        }
    }

    /**
     * Copies length bytes from the joined pesHeader and videoData, starting at start. Header bytes
     * are copied first, then video from index start minus the header size.
     */
    private fun copyDataToBuffer(pesHeader: ByteArray, videoData: ByteArray, start: Int, dest: ByteArray, destOff: Int, length: Int) {
        var len = length
        var currentDest = destOff
        var currentStart = start

        // Kopēt PES galvas baitus, ja paliek
        if (currentStart < pesHeader.size) {
            val avail = pesHeader.size - currentStart
            val toCopy = len.coerceAtMost(avail)
            System.arraycopy(pesHeader, currentStart, dest, currentDest, toCopy)
            len -= toCopy
            currentStart += toCopy
            currentDest += toCopy
        }

        // Kopēt pēc tam Annex B video datus
        if (len > 0) {
            // For example, start 176 with a 14-byte header skips the header and reads video from
            // index 162.
            val videoStart = currentStart - pesHeader.size
            System.arraycopy(videoData, videoStart, dest, currentDest, len)
        }
    }
}
