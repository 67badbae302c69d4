/*
 * Scans the device's regular codec list and records, for HEVC and AVC, the name of the first
 * hardware encoder and the first hardware decoder it finds. The lazy capabilities property runs
 * this scan on first access and caches the result, while probeCapabilities can be called directly
 * to scan again. Whether a codec counts as hardware comes from platform flags on API 29 and later,
 * and from name patterns on older releases.
 */
package app.cyrinix.probe.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build

object HardwareCodecProbe {

    data class CodecCapabilities(
        val hasHardwareHevcEncoder: Boolean,
        val hasHardwareHevcDecoder: Boolean,
        val hasHardwareAvcEncoder: Boolean,
        val hasHardwareAvcDecoder: Boolean,
        val hevcEncoderName: String?,
        val hevcDecoderName: String?,
        val avcEncoderName: String?,
        val avcDecoderName: String?
    )

    /**
     * Kotlin's default lazy is synchronized, so the scan runs at most once even with concurrent
     * first reads.
     */
    val capabilities: CodecCapabilities by lazy { probeCapabilities() }

    internal fun probeCapabilities(): CodecCapabilities {
        var hwHevcEncoder: String? = null
        var hwHevcDecoder: String? = null
        var hwAvcEncoder: String? = null
        var hwAvcDecoder: String? = null

        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        // The order of codecInfos decides the result: the null checks below keep the first
        // matching name in each slot and ignore later ones.
        for (info in codecList.codecInfos) {
            val isHardware = isHardwareAccelerated(info)
            if (!isHardware) continue

            for (mimeType in info.supportedTypes) {
                when {
                    mimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, ignoreCase = true) -> {
                        if (info.isEncoder && hwHevcEncoder == null) {
                            hwHevcEncoder = info.name
                        } else if (!info.isEncoder && hwHevcDecoder == null) {
                            hwHevcDecoder = info.name
                        }
                    }
                    mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) -> {
                        if (info.isEncoder && hwAvcEncoder == null) {
                            hwAvcEncoder = info.name
                        } else if (!info.isEncoder && hwAvcDecoder == null) {
                            hwAvcDecoder = info.name
                        }
                    }
                }
            }
        }

        // Each has-flag is derived only from its name being non-null, so a flag and its name
        // always agree.
        return CodecCapabilities(
            hasHardwareHevcEncoder = hwHevcEncoder != null,
            hasHardwareHevcDecoder = hwHevcDecoder != null,
            hasHardwareAvcEncoder = hwAvcEncoder != null,
            hasHardwareAvcDecoder = hwAvcDecoder != null,
            hevcEncoderName = hwHevcEncoder,
            hevcDecoderName = hwHevcDecoder,
            avcEncoderName = hwAvcEncoder,
            avcDecoderName = hwAvcDecoder
        )
    }

    private fun isHardwareAccelerated(info: MediaCodecInfo): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A codec must report hardware acceleration and must not be software-only, so one that
            // sets both flags is rejected.
            info.isHardwareAccelerated && !info.isSoftwareOnly
        } else {
            // Before API 29 there is no flag, so guess from well-known software codec names
            val name = info.name.lowercase()
            // Names are lowercased first, so a name such as "OMX.Vendor.SW.Avc" contains "sw" and
            // is treated as software.
            !name.startsWith("omx.google.") &&
                !name.startsWith("c2.android.") &&
                !name.startsWith("omx.ffmpeg.") &&
                !name.contains("sw") &&
                !name.contains("soft")
        }
    }
}
