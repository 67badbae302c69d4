/*
 * Turns FLV video tag payloads that carry H.264 into Annex B frames, and reads the picture size
 * from the sequence parameter set. processVideoTag sorts each payload by its AVC packet type.
 * Configuration records fill the cached SPS and PPS and the metadata. NALU packets are split on
 * 4-byte length prefixes and rewritten with start codes. The cached SPS and PPS are shared state:
 * a keyframe gets them prepended only if a configuration record or setParameters ran before it.
 * Results leave through the two callbacks, which run on the caller's thread, and malformed input
 * is dropped without an exception.
 */
package app.cyrinix.probe.media

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Holds per-stream state in its fields, so feeding two streams into one instance mixes their
 * parameter sets.
 */
class H264NaluDemuxer {

    /**
     * Profile and level are the values passed to parseSps, not the profile_idc read inside it.
     * Width and height are in pixels after cropping.
     */
    data class VideoMetadata(
        val width: Int,
        val height: Int,
        val profile: Int,
        val level: Int
    )

    /**
     * nalus holds only this packet's NALUs with their length prefixes removed. annexBData may also
     * begin with the cached SPS and PPS on keyframes. Because this is a data class with array
     * fields, equality compares those arrays by reference.
     */
    data class H264Frame(
        val isKeyframe: Boolean,
        val timestampMs: Long,
        val nalus: List<ByteArray>,
        val annexBData: ByteArray // ready to decode
    )

    /**
     * Replaced by each configuration record that carries one and by setParameters; read when
     * keyframes are assembled.
     */
    private var cachedSps: ByteArray? = null
    private var cachedPps: ByteArray? = null

    /**
     * Kept from the last SPS that parsed to a positive size; a later SPS that fails to parse
     * leaves the old value in place.
     */
    private var metadata: VideoMetadata? = null

    /**
     * Both callbacks run synchronously inside processVideoTag or setParameters. In the tag path,
     * exceptions thrown from them are caught and discarded by the surrounding try.
     */
    var onMetadataParsed: ((VideoMetadata) -> Unit)? = null
    var onFrameExtracted: ((H264Frame) -> Unit)? = null

    fun getMetadata(): VideoMetadata? = metadata

    fun getCachedSps(): ByteArray? = cachedSps

    fun getCachedPps(): ByteArray? = cachedPps

    /**
     * Sets SPS and PPS directly and parses the video metadata from the SPS.
     */
    fun setParameters(sps: ByteArray, pps: ByteArray) {
        cachedSps = sps
        cachedPps = pps
        // Byte 0 of an SPS NAL is the NAL header, so byte 1 is profile_idc and byte 3 is
        // level_idc. The values 100 and 31 are used when the array is too short.
        val profile = if (sps.size > 1) sps[1].toInt() and 0xFF else 100
        val level = if (sps.size > 3) sps[3].toInt() and 0xFF else 31
        val meta = parseSps(sps, profile, level)
        // Unlike the configuration-record path, the callback fires here only when this SPS parsed.
        if (meta != null) {
            metadata = meta
            onMetadataParsed?.invoke(meta)
        }
    }

    /**
     * Process raw FLV video packet payload.
     */
    fun processVideoTag(payload: ByteArray, timestampMs: Long) {
        // Five bytes make up the fixed FLV and AVC header, so a shorter payload holds nothing to
        // read.
        if (payload.size < 5) return

        // Example: a first byte of 0x17 gives frame type 1 (keyframe) and codec id 7, while 0x27
        // gives frame type 2, which is not treated as a keyframe.
        val frameType = (payload[0].toInt() ushr 4) and 0x0F
        val codecId = payload[0].toInt() and 0x0F
        if (codecId != 7) return // not AVC (H.264)

        val isKeyframe = frameType == 1
        val avcPacketType = payload[1].toInt() and 0xFF // 0 = config, 1 = NALUs

        // Packet types other than 0 and 1 fall through and are ignored.
        when (avcPacketType) {
            0 -> {
                // AVCDecoderConfigurationRecord
                parseAvcSequenceHeader(payload)
            }
            1 -> {
                // Raw NALU array
                parseAvcNalus(payload, isKeyframe, timestampMs)
            }
        }
    }

    private fun parseAvcSequenceHeader(payload: ByteArray) {
        try {
            // Eleven bytes cover the five-byte header plus the six fixed record bytes read before
            // the first SPS length.
            if (payload.size < 11) return
            val bb = ByteBuffer.wrap(payload)
            bb.position(5)
            val configVersion = bb.get().toInt() and 0xFF
            val profile = bb.get().toInt() and 0xFF
            val profileCompatibility = bb.get().toInt() and 0xFF
            val level = bb.get().toInt() and 0xFF
            val nalLengthSizeMinusOne = bb.get().toInt() and 0x03
            // The low five bits give the SPS count, but only the first SPS is read.
            val numOfSps = bb.get().toInt() and 0x1F
            if (numOfSps > 0) {
                if (bb.remaining() >= 2) {
                    // Lengths are 16-bit big-endian, which is ByteBuffer's default order, and the
                    // mask keeps lengths above 32767 positive.
                    val spsLen = bb.getShort().toInt() and 0xFFFF
                    if (bb.remaining() >= spsLen) {
                        val spsBytes = ByteArray(spsLen)
                        bb.get(spsBytes)
                        cachedSps = spsBytes
                        val parsedMeta = parseSps(spsBytes, profile, level)
                        if (parsedMeta != null) {
                            metadata = parsedMeta
                        }
                    }
                }
            }
            if (bb.remaining() >= 1) {
                // This count is read right after the first SPS, so its position depends on that
                // SPS length having fit. Only the first PPS is kept.
                val numOfPps = bb.get().toInt() and 0xFF
                if (numOfPps > 0) {
                    if (bb.remaining() >= 2) {
                        val ppsLen = bb.getShort().toInt() and 0xFFFF
                        if (bb.remaining() >= ppsLen) {
                            val ppsBytes = ByteArray(ppsLen)
                            bb.get(ppsBytes)
                            cachedPps = ppsBytes
                        }
                    }
                }
            }
            // Fires with whatever metadata is held, which may come from an earlier header if this
            // record's SPS did not parse.
            metadata?.let { onMetadataParsed?.invoke(it) }
        } catch (e: Exception) {
            // ignore malformed configuration headers
        }
    }

    private fun parseAvcNalus(payload: ByteArray, isKeyframe: Boolean, timestampMs: Long) {
        try {
            val bb = ByteBuffer.wrap(payload)
            bb.position(5) // skip frame type (1 byte) + AVC header (4 bytes)

            val nalus = mutableListOf<ByteArray>()
            val annexBStream = ByteArrayOutputStream()

            // For keyframes, inject cached SPS and PPS first
            if (isKeyframe) {
                // The SPS and PPS go only into the Annex B output, not into nalus.
                cachedSps?.let {
                    annexBStream.write(START_CODE)
                    annexBStream.write(it)
                }
                cachedPps?.let {
                    annexBStream.write(START_CODE)
                    annexBStream.write(it)
                }
            }

            // Each NALU carries a four-byte big-endian length, so bytes 00 00 00 05 followed by
            // five bytes give one NALU of length 5. The loop stops at the first zero, negative or
            // overrunning length and keeps the NALUs read so far.
            while (bb.remaining() >= 4) {
                val naluLen = bb.int
                if (naluLen <= 0 || bb.remaining() < naluLen) break

                val nalu = ByteArray(naluLen)
                bb.get(nalu)
                nalus.add(nalu)

                annexBStream.write(START_CODE)
                annexBStream.write(nalu)
            }

            // A packet with no whole NALU emits nothing, even when SPS and PPS were already
            // written to the stream.
            if (nalus.isNotEmpty()) {
                val annexB = annexBStream.toByteArray()
                val frame = H264Frame(isKeyframe, timestampMs, nalus, annexB)
                onFrameExtracted?.invoke(frame)
            }
        } catch (e: Exception) {
            // ignore truncated packets
        }
    }

    /**
     * Drops the emulation prevention byte from each 00 00 03 run, so 67 00 00 03 01 becomes 67 00
     * 00 01. After a match the scan resumes past the 03, so the zeros just written are not checked
     * again.
     */
    private fun unescapeSps(sps: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < sps.size) {
            if (i + 2 < sps.size && sps[i] == 0.toByte() && sps[i + 1] == 0.toByte() && sps[i + 2] == 3.toByte()) {
                out.write(0)
                out.write(0)
                i += 3
            } else {
                out.write(sps[i].toInt())
                i++
            }
        }
        return out.toByteArray()
    }

    /**
     * Walks the SPS fields in order only as far as the size and cropping fields. Every field
     * before them must be consumed exactly, because a misparsed optional block shifts all later
     * reads. Returns null for empty input, an out-of-range cycle count, a non-positive size or any
     * exception.
     */
    private fun parseSps(sps: ByteArray, profile: Int, level: Int): VideoMetadata? {
        try {
            if (sps.isEmpty()) return null
            var offsetByte = 0
            var offsetBit = 0

            // Unescape NAL payload escape sequences (emulation prevention bytes: 0x00 00 03 -> 0x00 00)
            val unescaped = unescapeSps(sps)

            // Simple MSB-first bit reading on unescaped bytes
            fun readBits(num: Int): Int {
                // Bits past the end of the data are not appended, so a read that runs off the end
                // returns a shorter value, and every later call returns 0.
                var result = 0
                for (i in 0 until num) {
                    if (offsetByte >= unescaped.size) break
                    val bit = (unescaped[offsetByte].toInt() ushr (7 - offsetBit)) and 0x01
                    result = (result shl 1) or bit
                    offsetBit++
                    if (offsetBit == 8) {
                        offsetBit = 0
                        offsetByte++
                    }
                }
                return result
            }

            fun readExpGolomb(): Int {
                var leadingZeroBits = 0
                // The cap at 32 ends the loop when reads run past the end, where readBits returns
                // only zeros.
                while (readBits(1) == 0 && leadingZeroBits < 32) {
                    leadingZeroBits++
                }
                if (leadingZeroBits == 0) return 0
                val suffix = readBits(leadingZeroBits)
                // Example: bits 00101 give two leading zeros and suffix 01, so (1 shl 2) - 1 + 1 =
                // 4. A lone 1 bit gives 0.
                return (1 shl leadingZeroBits) - 1 + suffix
            }

            // SPS header: NAL header byte, then profile_idc, constraint flags and level_idc
            readBits(8)
            // The profile_idc read here only selects the high-profile branch; the returned
            // metadata carries the profile argument instead.
            val profileIdc = readBits(8)
            readBits(16)

            // seq_parameter_set_id
            readExpGolomb()

            // If profile has high features, parse chroma formats and scaling matrix
            val highProfiles = listOf(100, 110, 122, 244, 44, 83, 86, 118, 128)
            if (profileIdc in highProfiles) {
                val chromaFormatIdc = readExpGolomb()
                if (chromaFormatIdc == 3) {
                    readBits(1) // separate_colour_plane_flag
                }
                readExpGolomb() // bit_depth_luma_minus8
                readExpGolomb() // bit_depth_chroma_minus8
                readBits(1) // qpprime_y_zero_transform_bypass_flag

                val seqScalingMatrixPresentFlag = readBits(1)
                if (seqScalingMatrixPresentFlag == 1) {
                    // There are eight lists for chroma formats other than 4:4:4 and twelve for
                    // 4:4:4. The first six are 4x4 lists of 16 entries and the rest are 8x8 lists
                    // of 64.
                    val limit = if (chromaFormatIdc != 3) 8 else 12
                    for (i in 0 until limit) {
                        val seqScalingListPresentFlag = readBits(1)
                        if (seqScalingListPresentFlag == 1) {
                            val sizeOfScalingList = if (i < 6) 16 else 64
                            skipScalingList(::readExpGolomb, sizeOfScalingList)
                        }
                    }
                }
            }

            readExpGolomb() // log2_max_frame_num_minus4
            val picOrderCntType = readExpGolomb()
            if (picOrderCntType == 0) {
                readExpGolomb() // log2_max_pic_order_cnt_lsb_minus4
            } else if (picOrderCntType == 1) {
                readBits(1) // delta_pic_order_always_zero_flag
                readExpGolomb() // offset_for_non_ref_pic
                readExpGolomb() // offset_for_top_to_bottom_field
                val numRefFramesInPicOrderCntCycle = readExpGolomb()
                // num_ref_frames_in_pic_order_cnt_cycle is limited to 0..255 by the H.264 spec
                if (numRefFramesInPicOrderCntCycle !in 0..255) return null
                for (i in 0 until numRefFramesInPicOrderCntCycle) {
                    readExpGolomb() // offset_for_ref_frame[i]
                }
            }

            readExpGolomb() // max_num_ref_frames
            readBits(1) // gaps_in_frame_num_value_allowed_flag

            // Extract resolution dimensions
            val picWidthInMbsMinus1 = readExpGolomb()
            val picHeightInMapUnitsMinus1 = readExpGolomb()
            val frameMbsOnlyFlag = readBits(1)
            if (frameMbsOnlyFlag == 0) {
                readBits(1) // mb_adaptive_frame_field_flag
            }
            readBits(1) // direct_8x8_inference_flag

            val frameCroppingFlag = readBits(1)
            var frameCropLeftOffset = 0
            var frameCropRightOffset = 0
            var frameCropTopOffset = 0
            var frameCropBottomOffset = 0

            if (frameCroppingFlag == 1) {
                frameCropLeftOffset = readExpGolomb()
                frameCropRightOffset = readExpGolomb()
                frameCropTopOffset = readExpGolomb()
                frameCropBottomOffset = readExpGolomb()
            }

            // Horizontal crop offsets count two pixels each. For example, width units 119+1 give
            // 1920, and a right crop of 4 gives 1920 - 8 = 1912.
            val width = (picWidthInMbsMinus1 + 1) * 16 - (frameCropLeftOffset + frameCropRightOffset) * 2
            // Without frame_mbs_only, each map unit is a field pair, so the height and the vertical
            // crop unit double. For example, height units 67+1 give 1088, and a bottom crop of 4
            // gives 1088 - 8 = 1080; interlaced, units 33+1 give 1088 and a crop of 2 removes 8.
            val height = (2 - frameMbsOnlyFlag) * (picHeightInMapUnitsMinus1 + 1) * 16 - (frameCropTopOffset + frameCropBottomOffset) * 2 * (2 - frameMbsOnlyFlag)

            // Crops at or beyond the coded size give zero or negative values, which fall through
            // to null.
            if (width > 0 && height > 0) {
                return VideoMetadata(width, height, profile, level)
            }
        } catch (e: Exception) {
            // Parsing can fail if payload is non-compliant
        }
        return null
    }

    /**
     * Reads the delta codes of one scaling list only to move past them, and keeps no values. Once
     * nextScale reaches 0, no more codes are read and the remaining entries repeat lastScale.
     */
    private fun skipScalingList(readExpGolombFn: () -> Int, sizeOfScalingList: Int) {
        var lastScale = 8
        var nextScale = 8
        for (j in 0 until sizeOfScalingList) {
            if (nextScale != 0) {
                val deltaScale = readExpGolombFn()
                // map the unsigned Exp-Golomb code to its signed value
                val signedDeltaScale = if (deltaScale % 2 == 0) -(deltaScale / 2) else (deltaScale + 1) / 2
                nextScale = (lastScale + signedDeltaScale + 256) % 256
            }
            lastScale = if (nextScale == 0) lastScale else nextScale
        }
    }

    companion object {
        /**
         * The four-byte Annex B start code placed before every NALU in annexBData.
         */
        val START_CODE = byteArrayOf(0x00, 0x00, 0x00, 0x01)
    }
}
