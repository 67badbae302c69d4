/*
 * Builds fragmented MP4 (ISO BMFF) byte streams for a single H.264 video track, entirely in
 * memory. createInitSegment produces the ftyp and moov header from the SPS, PPS and frame size,
 * and createMediaSegment produces one moof plus mdat fragment per call. Both methods nest boxes
 * bottom-up: each child box is serialised first, then wrapped by box or fullBox, which prepend the
 * 32-bit size and four-character type. The init segment and every fragment share track ID 1 and
 * the 90 kHz TIMESCALE, so a player reads the init segment first and then decodes the fragments
 * against it.
 */
package app.cyrinix.probe.media

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

object Fmp4Muxer {

    /**
     * Ticks per second for both the movie and the media timescale, so one millisecond is 90 ticks.
     */
    private const val TIMESCALE = 90000

    /**
     * Wraps a payload in a plain box: a 4-byte big-endian size that counts the 8-byte header
     * itself, then the ASCII type. For example, a 10-byte payload yields an 18-byte box.
     */
    private fun box(type: String, payload: ByteArray): ByteArray {
        val baos = ByteArrayOutputStream()
        val dos = DataOutputStream(baos)
        dos.writeInt(payload.size + 8)
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        dos.write(typeBytes)
        dos.write(payload)
        return baos.toByteArray()
    }

    /**
     * Like box but with a 12-byte header: after size and type come one version byte and the low 24
     * bits of flags, big-endian. For example, flags 0x07 are written as 00 00 07.
     */
    private fun fullBox(type: String, version: Int, flags: Int, payload: ByteArray): ByteArray {
        val baos = ByteArrayOutputStream()
        val dos = DataOutputStream(baos)
        dos.writeInt(payload.size + 12)
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        dos.write(typeBytes)
        dos.writeByte(version)
        dos.writeByte((flags shr 16) and 0xFF)
        dos.writeByte((flags shr 8) and 0xFF)
        dos.writeByte(flags and 0xFF)
        dos.write(payload)
        return baos.toByteArray()
    }

    fun createInitSegment(sps: ByteArray, pps: ByteArray, width: Int, height: Int): ByteArray {
        // Non-positive dimensions fall back to 1920x1080, so the tkhd and avc1 sizes are never
        // zero.
        val w = if (width > 0) width else 1920
        val h = if (height > 0) height else 1080

        // 1. ftyp
        val ftypPayload = ByteArrayOutputStream().apply {
            // Major brand, then the 4-byte minor version, then the compatible brand list.
            write("isom".toByteArray(Charsets.US_ASCII))
            write(byteArrayOf(0, 0, 2, 0))
            write("isom".toByteArray(Charsets.US_ASCII))
            write("iso6".toByteArray(Charsets.US_ASCII))
            write("avc1".toByteArray(Charsets.US_ASCII))
            write("mp41".toByteArray(Charsets.US_ASCII))
        }.toByteArray()
        val ftyp = box("ftyp", ftypPayload)

        // 2. mvhd
        val mvhdPayload = ByteArrayOutputStream().apply {
            val dos = DataOutputStream(this)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(TIMESCALE)
            dos.writeInt(0)
            dos.writeInt(0x00010000)
            dos.writeShort(0x0100)
            dos.write(ByteArray(10))
            // These nine ints are the unity transformation matrix: 16.16 fixed-point values, with
            // 2.30 for the last column.
            dos.writeInt(0x00010000); dos.writeInt(0); dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0x00010000); dos.writeInt(0); dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0x40000000)
            dos.write(ByteArray(24))
            // next_track_ID is one past the only track's ID, 1.
            dos.writeInt(2)
        }.toByteArray()
        val mvhd = fullBox("mvhd", 0, 0, mvhdPayload)

        // 3. tkhd
        val tkhdPayload = ByteArrayOutputStream().apply {
            val dos = DataOutputStream(this)
            dos.writeInt(0)
            dos.writeInt(0)
            // Track ID 1; tfhd and trex must use the same ID for fragments to attach to this
            // track.
            dos.writeInt(1)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.write(ByteArray(8))
            dos.writeShort(0)
            dos.writeShort(0)
            dos.writeShort(0x0000)
            dos.writeShort(0)
            dos.writeInt(0x00010000); dos.writeInt(0); dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0x00010000); dos.writeInt(0); dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(0x40000000)
            // Width and height are 16.16 fixed point, so the integer pixel count is shifted into
            // the upper half.
            dos.writeInt(w shl 16)
            dos.writeInt(h shl 16)
        }.toByteArray()
        // Flags 0x07 mark the track as enabled, in the movie and in the preview.
        val tkhd = fullBox("tkhd", 0, 0x07, tkhdPayload)

        // 4. mdhd
        val mdhdPayload = ByteArrayOutputStream().apply {
            val dos = DataOutputStream(this)
            dos.writeInt(0)
            dos.writeInt(0)
            dos.writeInt(TIMESCALE)
            dos.writeInt(0)
            dos.writeShort(0x55C4)
            dos.writeShort(0)
        }.toByteArray()
        val mdhd = fullBox("mdhd", 0, 0, mdhdPayload)

        // 5. hdlr
        val hdlrPayload = ByteArrayOutputStream().apply {
            val dos = DataOutputStream(this)
            dos.writeInt(0)
            dos.write("vide".toByteArray(Charsets.US_ASCII))
            dos.write(ByteArray(12))
            // The handler name is a null-terminated string, so the trailing NUL is part of the
            // payload.
            dos.write("Cyrinix Video Handler\u0000".toByteArray(Charsets.US_ASCII))
        }.toByteArray()
        val hdlr = fullBox("hdlr", 0, 0, hdlrPayload)

        // 6. vmhd
        val vmhdPayload = ByteArrayOutputStream().apply {
            val dos = DataOutputStream(this)
            dos.writeShort(0)
            dos.writeShort(0)
            dos.writeShort(0)
            dos.writeShort(0)
        }.toByteArray()
        val vmhd = fullBox("vmhd", 0, 1, vmhdPayload)

        // 7. dinf
        val urlBox = fullBox("url ", 0, 0x000001, ByteArray(0))
        val drefPayload = ByteArrayOutputStream().apply {
            val dos = DataOutputStream(this)
            dos.writeInt(1)
            dos.write(urlBox)
        }.toByteArray()
        val dref = fullBox("dref", 0, 0, drefPayload)
        val dinf = box("dinf", dref)

        // 8. avc1
        val avcCPayload = ByteArrayOutputStream().apply {
            val dos = DataOutputStream(this)
            dos.writeByte(1)
            // SPS bytes 1 to 3 (after the NAL header byte) supply profile, compatibility and
            // level; fixed defaults are used when the SPS is too short.
            dos.writeByte((if (sps.size > 1) sps[1] else 0x64.toByte()).toInt() and 0xFF)
            dos.writeByte((if (sps.size > 2) sps[2] else 0x00.toByte()).toInt() and 0xFF)
            dos.writeByte((if (sps.size > 3) sps[3] else 0x28.toByte()).toInt() and 0xFF)
            // The low two bits give a NAL length field of 4 bytes, matching the writeInt length
            // prefixes createMediaSegment puts in mdat.
            dos.writeByte(0xFF)
            // The low five bits give one SPS; exactly one SPS and one PPS are stored, each
            // prefixed by a 16-bit length.
            dos.writeByte(0xE1)
            dos.writeShort(sps.size)
            dos.write(sps)
            dos.writeByte(1)
            dos.writeShort(pps.size)
            dos.write(pps)
        }.toByteArray()
        val avcC = box("avcC", avcCPayload)

        val avc1Payload = ByteArrayOutputStream().apply {
            val dos = DataOutputStream(this)
            dos.write(ByteArray(6))
            dos.writeShort(1)
            dos.writeShort(0)
            dos.writeShort(0)
            dos.write(ByteArray(12))
            dos.writeShort(w)
            dos.writeShort(h)
            // Horizontal and vertical resolution in 16.16 fixed point.
            dos.writeInt(0x00480000)
            dos.writeInt(0x00480000)
            dos.writeInt(0)
            dos.writeShort(1)
            dos.write(ByteArray(32))
            // Depth 24, followed by pre_defined -1 as 0xFFFF.
            dos.writeShort(24)
            dos.writeShort(0xFFFF)
            dos.write(avcC)
        }.toByteArray()
        val avc1 = box("avc1", avc1Payload)

        // 9. stbl
        val stsdPayload = ByteArrayOutputStream().apply {
            val dos = DataOutputStream(this)
            dos.writeInt(1)
            dos.write(avc1)
        }.toByteArray()
        val stsd = fullBox("stsd", 0, 0, stsdPayload)
        // All sample tables are empty (entry count 0, or sample size and count 0 for stsz) because
        // samples are described in each fragment's trun.
        val stts = fullBox("stts", 0, 0, ByteArray(4))
        val stsc = fullBox("stsc", 0, 0, ByteArray(4))
        val stsz = fullBox("stsz", 0, 0, ByteArray(8))
        val stco = fullBox("stco", 0, 0, ByteArray(4))

        val stblPayload = ByteArrayOutputStream().apply {
            write(stsd)
            write(stts)
            write(stsc)
            write(stsz)
            write(stco)
        }.toByteArray()
        val stbl = box("stbl", stblPayload)

        // 10. minf
        val minfPayload = ByteArrayOutputStream().apply {
            write(vmhd)
            write(dinf)
            write(stbl)
        }.toByteArray()
        val minf = box("minf", minfPayload)

        // 11. mdia
        val mdiaPayload = ByteArrayOutputStream().apply {
            write(mdhd)
            write(hdlr)
            write(minf)
        }.toByteArray()
        val mdia = box("mdia", mdiaPayload)

        // 12. trak
        val trakPayload = ByteArrayOutputStream().apply {
            write(tkhd)
            write(mdia)
        }.toByteArray()
        val trak = box("trak", trakPayload)

        // 13. mvex
        val trexPayload = ByteArrayOutputStream().apply {
            val dos = DataOutputStream(this)
            // trex defaults for track 1: sample description 1, duration 3000 ticks (1/30 s at 90
            // kHz), size 0, and non-sync sample flags.
            dos.writeInt(1)
            dos.writeInt(1)
            dos.writeInt(3000)
            dos.writeInt(0)
            dos.writeInt(0x00010000)
        }.toByteArray()
        val trex = fullBox("trex", 0, 0, trexPayload)
        val mvex = box("mvex", trex)

        // 14. moov
        val moovPayload = ByteArrayOutputStream().apply {
            write(mvhd)
            write(trak)
            write(mvex)
        }.toByteArray()
        val moov = box("moov", moovPayload)

        // The init segment is just ftyp followed by moov; it carries no media data.
        return ByteArrayOutputStream().apply {
            write(ftyp)
            write(moov)
        }.toByteArray()
    }

    fun createMediaSegment(
        sequenceNumber: Int,
        timestampMs: Long,
        nalus: List<ByteArray>,
        isKeyframe: Boolean
    ): ByteArray {
        // Pass 1. Compute mdat data.
        val mdatPayload = ByteArrayOutputStream().apply {
            // Each NAL unit is prefixed with its 4-byte big-endian length, as avcC declared. An
            // empty list gives a bare 8-byte mdat and a sample size of 0.
            for (nalu in nalus) {
                val dos = DataOutputStream(this)
                dos.writeInt(nalu.size)
                dos.write(nalu)
            }
        }.toByteArray()
        val mdat = box("mdat", mdatPayload)

        // Compute moof with a placeholder trun first to measure its exact output box size.
        val mfhdPayload = ByteArrayOutputStream().apply {
            val dos = DataOutputStream(this)
            dos.writeInt(sequenceNumber)
        }.toByteArray()
        val mfhd = fullBox("mfhd", 0, 0, mfhdPayload)

        val tfhdPayload = ByteArrayOutputStream().apply {
            val dos = DataOutputStream(this)
            dos.writeInt(1)
        }.toByteArray()
        // Flag 0x020000 (default-base-is-moof) makes trun's data offset count from the first byte
        // of moof.
        val tfhd = fullBox("tfhd", 0, 0x020000, tfhdPayload)

        // Converts milliseconds to 90 kHz ticks; for example, 1500 ms becomes 135000. Negative
        // timestamps are clamped to 0.
        val decodeTime = (timestampMs * (TIMESCALE / 1000)).coerceAtLeast(0L)
        val tfdtPayload = ByteArrayOutputStream().apply {
            val dos = DataOutputStream(this)
            dos.writeLong(decodeTime)
        }.toByteArray()
        // Version 1 stores the base media decode time as a 64-bit value.
        val tfdt = fullBox("tfdt", 1, 0, tfdtPayload)

        // These bits declare, in this order, a data offset, first-sample flags, and a per-sample
        // duration and size, which sets the field order of the trun payload.
        val trunFlags = 0x000001 or 0x000004 or 0x000100 or 0x000200
        // The keyframe value marks a sample that depends on no other; the other value marks a
        // sample that depends on others and is not a sync sample.
        val sampleFlags = if (isKeyframe) 0x02000000 else 0x01010000

        // Placeholder trun of the same size as the final one
        val trunDummyPayload = ByteArray(5 * 4) // data_count, offset, flags, duration, size
        // The dummy payload has the same 20 bytes as the real one, so moofDummy has exactly the
        // final moof size.
        val trunDummy = fullBox("trun", 0, trunFlags, trunDummyPayload)

        val trafDummyPayload = ByteArrayOutputStream().apply {
            write(tfhd)
            write(tfdt)
            write(trunDummy)
        }.toByteArray()
        val trafDummy = box("traf", trafDummyPayload)

        val moofDummyPayload = ByteArrayOutputStream().apply {
            write(mfhd)
            write(trafDummy)
        }.toByteArray()
        val moofDummy = box("moof", moofDummyPayload)

        // Pass 2. Exact calculation with calculated sizes.
        val dataOffset = moofDummy.size + 8 // moof.size + mdat header

        val trunPayload = ByteArrayOutputStream().apply {
            val dos = DataOutputStream(this)
            // A single sample covers every NAL in the fragment, with a fixed duration of 3000
            // ticks and a size equal to the whole mdat payload.
            dos.writeInt(1)
            dos.writeInt(dataOffset)
            dos.writeInt(sampleFlags)
            dos.writeInt(3000)
            dos.writeInt(mdatPayload.size)
        }.toByteArray()
        val trun = fullBox("trun", 0, trunFlags, trunPayload)

        val trafPayload = ByteArrayOutputStream().apply {
            write(tfhd)
            write(tfdt)
            write(trun)
        }.toByteArray()
        val traf = box("traf", trafPayload)

        val moofPayload = ByteArrayOutputStream().apply {
            write(mfhd)
            write(traf)
        }.toByteArray()
        val moof = box("moof", moofPayload)

        // moof must come directly before mdat, because dataOffset assumes that mdat's header
        // starts right where moof ends.
        return ByteArrayOutputStream().apply {
            write(moof)
            write(mdat)
        }.toByteArray()
    }
}
