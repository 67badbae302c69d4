package app.cyrinix.probe

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.cyrinix.probe.cloud.CloudRelayStatus
import app.cyrinix.probe.cloud.CloudRelayWorker
import app.cyrinix.probe.cloud.CloudTls
import app.cyrinix.probe.media.LocalHlsMuxer
import app.cyrinix.probe.nfc.CyrinixHceService
import app.cyrinix.probe.nfc.NdefPayloadBuilder
import app.cyrinix.probe.rtmp.RtmpServer
import app.cyrinix.probe.server.LocalHttpServer
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Foreground service that runs the probe: the RTMP listener, the HLS muxer and the HTTP/WebSocket
 * server, all fed through MediaHub. MainActivity reads its state through [instance].
 */
class ProbeService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val rtmpServer = RtmpServer(RTMP_PORT)
    private lateinit var httpServer: LocalHttpServer

    /** The token every web request must carry; a rotated token refuses the old one at once. */
    @Volatile
    var sessionToken: String = newToken()
        private set

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW)
        channel.description = getString(R.string.service_channel_desc)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.service_title))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build()
        )

        rtmpServer.start(scope)
        LocalHlsMuxer.start(scope)
        httpServer = LocalHttpServer(
            context = this,
            port = HTTP_PORT,
            snapshotProvider = rtmpServer::getSnapshot,
            sessionTokenProvider = { sessionToken }
        )
        httpServer.start(scope)
        instance = this
        shareSessionOverNfc()
    }

    /** The relay of the live feed to the cloud server; its last reported status is [cloudStatus]. */
    private var cloudRelay: CloudRelayWorker? = null

    @Volatile
    var cloudStatus = CloudRelayStatus()
        private set

    fun startCloudRelay(url: String) =
        (cloudRelay ?: CloudRelayWorker(CloudTls.pinnedSocketFactory(this)) { status -> cloudStatus = status }.also { cloudRelay = it })
            .start(scope, url)

    fun stopCloudRelay() {
        cloudRelay?.stop()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    fun rotateToken() {
        sessionToken = newToken()
        shareSessionOverNfc()
    }

    /** Puts the live session (this device's address, the ports, the token) into the tag CyrinixHceService emulates. */
    fun shareSessionOverNfc() = CyrinixHceService.updateSession(
        NdefPayloadBuilder.SessionPayload(host = MainActivity.localAddress(), httpPort = HTTP_PORT, rtmpPort = RTMP_PORT, token = sessionToken)
    )

    override fun onDestroy() {
        instance = null
        stopCloudRelay()
        httpServer.stop()
        LocalHlsMuxer.stop()
        rtmpServer.stop()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val RTMP_PORT = 1935
        const val HTTP_PORT = 8080
        private const val CHANNEL_ID = "probe_service"
        private const val NOTIFICATION_ID = 1

        @Volatile
        var instance: ProbeService? = null
            private set

        private fun newToken(): String =
            ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }
}
