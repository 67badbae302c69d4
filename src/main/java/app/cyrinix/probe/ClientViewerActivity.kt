package app.cyrinix.probe

import android.app.Activity
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import app.cyrinix.probe.client.ClientStreamDecoder
import app.cyrinix.probe.nfc.NfcSessionParser
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Client mode: opened by another node's NFC tag, a cyrinix: link or its web link, plays that node's
 * H.264 stream on the surface with ClientStreamDecoder, which reconnects by itself, and shows its telemetry.
 */
class ClientViewerActivity : Activity(), SurfaceHolder.Callback {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var session: NfcSessionParser.CyrinixSessionInfo? = null
    private var decoder: ClientStreamDecoder? = null
    private val pbConnecting: View by view(R.id.pbConnecting)
    private val tvOverlayTitle: TextView by view(R.id.tvOverlayTitle)
    private val tvOverlaySubtitle: TextView by view(R.id.tvOverlaySubtitle)
    private val clientSurfaceVideo: SurfaceView by view(R.id.clientSurfaceVideo)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_client_viewer)

        session = NfcSessionParser.parseIntent(intent)
        tvOverlayTitle.text = if (session == null) "No Cyrinix session in this link" else "Connecting"
        tvOverlaySubtitle.text = session?.let { "${it.host}:${it.httpPort}" } ?: ""
        if (session != null) clientSurfaceVideo.holder.addCallback(this)
    }

    private fun <T : View> view(id: Int) = lazy { findViewById<T>(id)!! }

    override fun surfaceCreated(holder: SurfaceHolder) {
        val session = session ?: return
        decoder = ClientStreamDecoder(holder.surface, session.getResolvedStreamUrl(), session.token) { t ->
            runOnUiThread { show(t) }
        }.also { it.start(scope) }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        decoder?.stop()
        decoder = null
    }

    private fun show(t: ClientStreamDecoder.ClientTelemetry) {
        pbConnecting.visibility = if (t.isConnected) View.GONE else View.VISIBLE
        tvOverlayTitle.text = t.linkStatus
        tvOverlaySubtitle.text = String.format(
            Locale.US, "%s  %.1f fps  %d kbps  %dx%d  %d ms  %d frames decoded",
            t.hostAddress, t.fps, t.bitrateKbps, t.width, t.height, t.bufferLatencyMs, t.totalFramesDecoded
        )
    }

    override fun onDestroy() {
        decoder?.stop()
        decoder = null
        scope.cancel()
        super.onDestroy()
    }
}
