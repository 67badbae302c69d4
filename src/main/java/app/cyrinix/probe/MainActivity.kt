package app.cyrinix.probe

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.cyrinix.probe.cloud.CloudRelayStatus
import app.cyrinix.probe.media.MediaHub
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale

/**
 * The probe's screen: starts and stops ProbeService and shows its endpoints and the publisher's
 * figures, refreshed once a second from the service's ProbeSnapshot.
 */
class MainActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    private val refresh = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 1000)
        }
    }

    private val btnToggleService: Button by view(R.id.btnToggleService)
    private val tvServiceStatus: TextView by view(R.id.tvServiceStatus)
    private val tvListenerEndpoints: TextView by view(R.id.tvListenerEndpoints)
    private val tvWebEndpoints: TextView by view(R.id.tvWebEndpoints)
    private val tvPublisherStatus: TextView by view(R.id.tvPublisherStatus)
    private val tvVideoCodec: TextView by view(R.id.tvVideoCodec)
    private val tvResolution: TextView by view(R.id.tvResolution)
    private val tvFpsRate: TextView by view(R.id.tvFpsRate)
    private val tvBitrate: TextView by view(R.id.tvBitrate)
    private val tvActiveViewers: TextView by view(R.id.tvActiveViewers)

    private val btnToggleCloud: Button by view(R.id.btnToggleCloud)
    private val tvCloudServerUrl: TextView by view(R.id.tvCloudServerUrl)
    private val tvCloudStatus: TextView by view(R.id.tvCloudStatus)
    private val tvCloudBitrate: TextView by view(R.id.tvCloudBitrate)
    private val cloudPrefs by lazy { getSharedPreferences("cloud", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        btnToggleService.setOnClickListener { toggleService() }
        findViewById<Button>(R.id.btnRotateToken)!!.setOnClickListener {
            ProbeService.instance?.rotateToken()
            render()
        }
        setupCloud()
    }

    override fun onResume() {
        super.onResume()
        handler.post(refresh)
    }

    override fun onPause() {
        handler.removeCallbacks(refresh)
        super.onPause()
    }

    private fun <T : View> view(id: Int) = lazy { findViewById<T>(id)!! }

    private fun toggleService() {
        val intent = Intent(this, ProbeService::class.java)
        if (ProbeService.instance == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
            }
            startForegroundService(intent)
        } else {
            stopService(intent)
        }
    }

    private fun render() {
        renderCloud()
        val service = ProbeService.instance
        btnToggleService.text = if (service == null) "Start service" else "Stop service"
        tvServiceStatus.text = if (service == null) "Service stopped" else "Service running"
        if (service == null) {
            listOf(tvListenerEndpoints, tvWebEndpoints, tvPublisherStatus, tvVideoCodec, tvResolution, tvFpsRate, tvBitrate, tvActiveViewers)
                .forEach { it.text = "—" }
            return
        }
        val host = localAddress()
        tvListenerEndpoints.text = "rtmp://$host:${ProbeService.RTMP_PORT}${MediaHub.DEFAULT_STREAM_KEY}"
        tvWebEndpoints.text = "http://$host:${ProbeService.HTTP_PORT}/?token=${service.sessionToken}"

        val snapshot = service.rtmpServer.getSnapshot()
        tvPublisherStatus.text = if (snapshot.publisher.isConnected) {
            "Publisher ${snapshot.publisher.remoteAddress} (${snapshot.publisher.sanitizedStreamKey})"
        } else {
            "No publisher"
        }
        tvVideoCodec.text = "Codec: ${snapshot.video.codec}"
        tvResolution.text = "Size: ${snapshot.video.width}x${snapshot.video.height}"
        tvFpsRate.text = String.format(Locale.US, "%.1f fps, %d frames", snapshot.video.fps, snapshot.video.totalFrames)
        tvBitrate.text = "${snapshot.video.bitrateKbps} kbps"
        tvActiveViewers.text = "Viewers: ${MediaHub.activeViewers}"
    }

    /** The cloud card: the relay's URL is a setting; the relay runs in ProbeService while the service runs. */
    private fun setupCloud() {
        findViewById<Button>(R.id.btnConfigCloud)!!.setOnClickListener {
            val input = EditText(this).apply { setText(cloudPrefs.getString("url", "")) }
            AlertDialog.Builder(this)
                .setTitle("Cloud server URL (rtmp:// or rtmps://)")
                .setView(input)
                .setPositiveButton("Save") { _, _ ->
                    cloudPrefs.edit().putString("url", input.text.toString().trim()).apply()
                    render()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
        btnToggleCloud.setOnClickListener {
            val service = ProbeService.instance
            if (service != null) {
                if (service.cloudStatus.isEnabled) service.stopCloudRelay()
                else service.startCloudRelay(cloudPrefs.getString("url", "").orEmpty())
            }
            render()
        }
    }

    private fun renderCloud() {
        val url = cloudPrefs.getString("url", "").orEmpty()
        val status = ProbeService.instance?.cloudStatus ?: CloudRelayStatus()
        tvCloudServerUrl.text = url.ifEmpty { "No cloud URL set" }
        btnToggleCloud.text = if (status.isEnabled) "Stop relay" else "Start relay"
        tvCloudStatus.text = when {
            !status.isEnabled -> "Relay off"
            status.isConnected -> "Connected to ${status.targetUrl}"
            status.lastError != null -> "Retrying (${status.reconnectCount}): ${status.lastError}"
            else -> "Connecting to ${status.targetUrl}"
        }
        tvCloudBitrate.text = "${status.bitrateKbps} kbps, ${status.totalBytesSent} bytes sent"
    }

    companion object {
        /** The first non-loopback IPv4 address, where other devices reach this one; else loopback. */
        fun localAddress(): String =
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address }?.hostAddress ?: "127.0.0.1"
    }
}
