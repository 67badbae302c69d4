package app.cyrinix.probe

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import app.cyrinix.probe.ai.OperationalDisclaimerEngine
import app.cyrinix.probe.ai.TacticalDetectionOverlay
import app.cyrinix.probe.ai.TacticalObjectDetector
import app.cyrinix.probe.camera.OperatorCameraManager
import app.cyrinix.probe.cloud.CloudRelayStatus
import app.cyrinix.probe.media.LocalVideoRenderer
import app.cyrinix.probe.media.MediaHub
import app.cyrinix.probe.ui.TacticalThemeManager
import app.cyrinix.probe.update.AppUpdateManager
import app.cyrinix.probe.update.UpdateAuditLogger
import com.google.android.material.button.MaterialButton
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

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

    private val tvCurrentVersion: TextView by view(R.id.tvCurrentVersion)
    private val tvUpdateStatusDetails: TextView by view(R.id.tvUpdateStatusDetails)
    private val tvUpdateSha256: TextView by view(R.id.tvUpdateSha256)
    private val progressBarUpdate: ProgressBar by view(R.id.progressBarUpdate)
    private val btnDownloadInstallUpdate: Button by view(R.id.btnDownloadInstallUpdate)
    private val updateManager = AppUpdateManager()
    /** The version endpoint: system property probe.update.endpoint (README), else AppVersionClient's default. */
    private val updateEndpoint: String? = System.getProperty("probe.update.endpoint")
    private val btnNfcTapSync: Button by view(R.id.btnNfcTapSync)
    private val surfaceVideo: SurfaceView by view(R.id.surfaceVideo)
    private val arOverlayView: TacticalDetectionOverlay by view(R.id.arOverlayView)
    private val cameraPassThroughSurface: SurfaceView by view(R.id.cameraPassThroughSurface)
    private val btnHudArMode: Button by view(R.id.btnHudArMode)
    private val btnHudBodycam: Button by view(R.id.btnHudBodycam)
    private val btnHudTheme: Button by view(R.id.btnHudTheme)
    private val tvVideoFpsBadge: TextView by view(R.id.tvVideoFpsBadge)
    private val badgeBodycamStatus: TextView by view(R.id.badgeBodycamStatus)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var previewSurface: Surface? = null
    private var cameraSurface: Surface? = null
    private var renderer: LocalVideoRenderer? = null
    private var camera: OperatorCameraManager? = null
    private var detectorFeed: Job? = null
    private val themeListener: (TacticalThemeManager.ThemeColors) -> Unit = { applyTheme(window.decorView) }

    /** Runs on the live frames once the operator has accepted the AI disclaimer. */
    val detector = TacticalObjectDetector()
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
        setupAppUpdate()
        setupNfcTapSync()
        setupLiveScreen()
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

    override fun onDestroy() {
        TacticalThemeManager.removeListener(themeListener)
        stopCamera()
        stopDetection()
        renderer?.stop()
        scope.cancel()
        super.onDestroy()
    }

    private fun setupNfcTapSync() {
        btnNfcTapSync.setOnClickListener {
            val service = ProbeService.instance
            service?.shareSessionOverNfc()
            val note = if (service == null) "Start the service first" else "NFC: hold another phone to this one"
            Toast.makeText(this, note, Toast.LENGTH_SHORT).show()
        }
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
        renderAppUpdate()
        renderLive()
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

    private fun newerVersion() = updateManager.state.value.versionInfo?.takeIf { it.hasUpdate(BuildConfig.VERSION_CODE) }

    private fun setupAppUpdate() {
        tvCurrentVersion.text = "Installed: v${BuildConfig.VERSION_NAME} (code ${BuildConfig.VERSION_CODE})"
        findViewById<Button>(R.id.btnCheckUpdate)!!.setOnClickListener {
            scope.launch(Dispatchers.IO) { updateManager.checkForUpdates(BuildConfig.VERSION_CODE, isManual = true, targetUrl = updateEndpoint) }
        }
        btnDownloadInstallUpdate.setOnClickListener {
            val info = newerVersion() ?: return@setOnClickListener
            scope.launch(Dispatchers.IO) {
                if (updateManager.downloadUpdate(File(cacheDir, "updates"), info)) {
                    handler.post { updateManager.promptInstall(this@MainActivity) }
                }
            }
        }
    }

    private fun renderAppUpdate() {
        val state = updateManager.state.value
        val info = state.versionInfo
        val audit = UpdateAuditLogger.getEntries().lastOrNull()
        tvUpdateStatusDetails.text = listOfNotNull(
            "Update: ${state.status}" + (info?.let { ", server v${it.versionName} (code ${it.versionCode})" } ?: ""),
            state.errorMessage,
            state.downloadedApkFile?.let { "Package: ${it.name}" },
            audit?.let { "Audit #${it.index} ${it.eventType}: ${it.details}" }
        ).joinToString("\n")
        tvUpdateSha256.text = info?.let { "SHA-256 ${it.sha256}" + if (state.downloadedApkFile != null) " (verified)" else "" } ?: ""
        progressBarUpdate.progress = state.progress
        btnDownloadInstallUpdate.isEnabled = newerVersion() != null
    }

    private fun setupLiveScreen() {
        surfaceVideo.holder.addCallback(surfaceCallback { previewSurface = it; renderLive() })
        cameraPassThroughSurface.holder.addCallback(surfaceCallback { cameraSurface = it; if (it == null) stopCamera() })
        OperationalDisclaimerEngine.initFromPreferences(this)
        detector.onFrameResult = arOverlayView::setFrameResult
        btnHudArMode.setOnClickListener { toggleDetection() }
        btnHudBodycam.setOnClickListener {
            if (camera == null) startCamera() else stopCamera()
            renderLive()
        }
        btnHudTheme.setOnClickListener {
            TacticalThemeManager.cycleTheme()
            renderLive()
        }
        TacticalThemeManager.addListener(themeListener)
    }

    private fun surfaceCallback(onSurface: (Surface?) -> Unit) = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) = onSurface(holder.surface)
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
        override fun surfaceDestroyed(holder: SurfaceHolder) = onSurface(null)
    }

    /** The preview runs while the service runs and the surface exists; the rest shows the live state. */
    private fun renderLive() {
        val service = ProbeService.instance
        val surface = previewSurface
        if (service != null && surface != null && renderer == null) {
            renderer = LocalVideoRenderer(surface).apply { start(scope) }
        } else if ((service == null || surface == null) && renderer != null) {
            renderer?.stop()
            renderer = null
        }
        val snapshot = service?.rtmpServer?.getSnapshot()
        tvVideoFpsBadge.text = when {
            renderer == null -> "Preview off"
            snapshot?.publisher?.isConnected != true -> "Preview: waiting for a publisher"
            else -> "Preview: ${snapshot.video.width}x${snapshot.video.height} live"
        }
        val result = detector.latestResult.value
        btnHudArMode.text = if (detector.isRunning()) "AI detection on: ${result?.tally?.totalConfirmed ?: 0} tracks" else "AI detection off"
        arOverlayView.setGeofences(detector.getGeofences())
        btnHudBodycam.text = if (camera == null) "Operator camera on" else "Operator camera off"
        btnHudTheme.text = "Theme: ${TacticalThemeManager.theme.label}"
    }

    private fun toggleDetection() {
        when {
            detector.isRunning() -> stopDetection()
            OperationalDisclaimerEngine.isDisclaimerAccepted -> startDetection()
            else -> showDisclaimer()
        }
        renderLive()
    }

    private fun showDisclaimer() {
        val callsign = EditText(this).apply { hint = "Operator callsign" }
        AlertDialog.Builder(this)
            .setTitle("AI detection: operator's acceptance")
            .setMessage(OperationalDisclaimerEngine.DISCLAIMER_LEGAL_TEXT)
            .setView(callsign)
            .setPositiveButton("Accept") { _, _ ->
                if (callsign.text.isNotBlank()) {
                    OperationalDisclaimerEngine.acceptDisclaimer(callsign.text.toString(), context = this)
                    toggleDetection()
                }
            }
            .setNegativeButton("Decline", null)
            .show()
    }

    private fun startDetection() {
        detector.start(scope)
        val frames = MediaHub.subscribe(AI_VIEWER_ID)
        detectorFeed = scope.launch {
            for (frame in frames) {
                val size = MediaHub.demuxer.getMetadata()
                detector.feedFrame(frame, size?.width ?: 1920, size?.height ?: 1080)
            }
        }
    }

    private fun stopDetection() {
        detectorFeed?.cancel()
        MediaHub.unsubscribe(AI_VIEWER_ID)
        detector.stop()
        arOverlayView.setFrameResult(null)
    }

    private fun startCamera() {
        val surface = cameraSurface
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            badgeBodycamStatus.text = "Camera permission needed"
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        } else if (surface != null) {
            camera = OperatorCameraManager(this) { state, message ->
                runOnUiThread { badgeBodycamStatus.text = "Camera $state: $message" }
            }.apply { start(surface) }
        }
    }

    private fun stopCamera() {
        camera?.stop()
        camera = null
    }

    /** Restyles every button and the cards (the column's LinearLayouts) in the current theme. */
    private fun applyTheme(view: View) {
        if (view is MaterialButton) TacticalThemeManager.styleButton(view)
        if (view is LinearLayout && view.parent === findViewById<View>(R.id.cardRtmp)!!.parent) {
            view.background = TacticalThemeManager.createTacticalBackground(this)
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { applyTheme(view.getChildAt(it)) }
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
        private const val AI_VIEWER_ID = "ai_detector"

        /** The first non-loopback IPv4 address, where other devices reach this one; else loopback. */
        fun localAddress(): String =
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address }?.hostAddress ?: "127.0.0.1"
    }
}
