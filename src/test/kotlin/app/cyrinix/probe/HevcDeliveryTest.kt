package app.cyrinix.probe

import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
import android.media.MediaFormat
import java.net.Socket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Runs in a JVM of its own (a surefire execution of its own): HardwareCodecProbe reads the codec
 * list once per process, and here the list reports a hardware HEVC encoder.
 */
@RunWith(RobolectricTestRunner::class)
class HevcDeliveryTest {
    private val vpsHeader = byteArrayOf(0, 0, 0, 1, 0x40, 0x01)
    private val encoderName = "c2.vendor.hevc.encoder"

    @Test
    fun hevcViewerGetsTheHardwareTranscodersOutput() {
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(encoderName).setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080))
                        .setColorFormats(intArrayOf(COLOR_FormatYUV420Flexible)).build()
                ).build()
        )
        // Robolectric's codecs stand in for the device's: the decoder passes pictures on, and the
        // encoder marks each access unit with an HEVC VPS header.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 19, 1 shl 19) { input, output ->
            output.put(input)
        })
        ShadowMediaCodec.addEncoder(encoderName, ShadowMediaCodec.CodecConfig(1 shl 19, 1 shl 19) { input, output ->
            output.put(vpsHeader).put(input)
        })

        val app = AppDriver(MainActivity::class.java)
        app.click(R.id.btnToggleService)
        val token = ProbeService.instance!!.sessionToken
        while (runCatching { Socket("127.0.0.1", 1935).close() }.isFailure) Thread.sleep(100)
        val publisher = publishTestPattern(4)
        try {
            val response = get(ProbeService.HTTP_PORT, "/api/stream?codec=hevc&token=$token", maxBody = 64)
            assertEquals("hevc", response.headers["x-stream-codec"])
            assertArrayEquals(vpsHeader, response.body.copyOf(vpsHeader.size))
        } finally {
            publisher.destroy()
            app.stopAll()
        }
    }
}
