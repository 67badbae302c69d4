/*
 * Runs a TCP listener that accepts RTMP publishers one at a time, keeps counters and a bounded
 * log, and turns them into ProbeSnapshot values for a callback. start launches an IO coroutine
 * that binds the port and loops on accept. Each new client replaces the previous connection, which
 * is closed, and runs in a child coroutine so accepting can continue. stop closes the socket and
 * the connection and cancels the job; both are synchronized on the instance and guarded by
 * isRunning. Every log line and state change pushes a fresh snapshot on whatever thread caused it.
 */
package app.cyrinix.probe.rtmp

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RtmpServer(
    private val port: Int = 1935
) {
    private var serverSocket: ServerSocket? = null
    private var serverJob: Job? = null
    private val isRunning = AtomicBoolean(false)
    
    // Armazenamento de estado
    private val totalConnections = AtomicInteger(0)
    /**
     * Counts every accept after the first, so once a client has connected it equals
     * totalConnections minus one; stop resets neither counter.
     */
    private val reconnectCount = AtomicInteger(0)
    private val logEvents = ConcurrentLinkedQueue<String>()
    /**
     * Cap applied by log, which drops the oldest entries, so a 51st entry evicts the first.
     */
    private val maxLogEvents = 50
    
    // Conexão RTMP ativa (single-publisher)
    private var activeConnection: RtmpConnection? = null

    // Callbacks de atualização
    var onSnapshotUpdated: ((ProbeSnapshot) -> Unit)? = null

    fun isRunning() = isRunning.get()

    @Synchronized
    fun start(scope: CoroutineScope) {
        // isRunning is set before the bind succeeds, so a second start while the first is still
        // binding is ignored.
        if (isRunning.get()) return
        isRunning.set(true)
        log("Iniciando listener RTMP na porta $port...")

        // Launched in the caller's scope, so cancelling that scope also ends the listener.
        serverJob = scope.launch(Dispatchers.IO) {
            try {
                val ss = ServerSocket()
                ss.reuseAddress = true
                // Binding to all interfaces serves loopback and LAN clients, and setting
                // reuseAddress before bind lets a restart take the port while old sockets are in
                // TIME_WAIT.
                ss.bind(InetSocketAddress("0.0.0.0", port))
                serverSocket = ss
                log("Listener RTMP ativo em 0.0.0.0:$port (Loopback 127.0.0.1 & LAN IP)")
                notifyUpdate()

                // accept blocks and ignores coroutine cancellation; in practice the loop ends when
                // stop closes the socket and accept throws into the catch below.
                while (isActive && !ss.isClosed) {
                    val clientSocket = ss.accept()
                    // If tuning fails, the client is still served with the default socket
                    // settings.
                    try {
                        clientSocket.tcpNoDelay = true
                        clientSocket.receiveBufferSize = 128 * 1024
                        clientSocket.sendBufferSize = 64 * 1024
                    } catch (_: Exception) {}
                    
                    val count = totalConnections.incrementAndGet()
                    if (count > 1) {
                        reconnectCount.incrementAndGet()
                    }

                    // Se já houver um publicador ativo, fechamos a anterior (single-publisher)
                    val oldConnection = activeConnection
                    // Cleared before close, so snapshots taken while the old connection shuts down
                    // do not report it as active.
                    activeConnection = null
                    oldConnection?.close()
                    
                    val connection = RtmpConnection(
                        socket = clientSocket,
                        onStateChanged = { notifyUpdate() },
                        onLogEvent = { msg -> log(msg) }
                    )
                    activeConnection = connection
                    notifyUpdate()

                    // Rodar conexão em coroutine derivada para não bloquear o accept
                    launch {
                        connection.run()
                        // A newer publisher may have replaced this one meanwhile, and clearing it
                        // here would drop the live connection from snapshots.
                        if (activeConnection == connection) {
                            activeConnection = null
                        }
                        notifyUpdate()
                    }
                }
            } catch (e: Exception) {
                // After stop, isRunning is false, so the expected exception from closing the
                // socket is not logged; failures such as a bind error are.
                if (isRunning.get()) {
                    log("Exceção no ServerSocket: ${e.message}")
                }
            } finally {
                // Runs on every exit, including a failed bind. A second stop() returns early
                // because isRunning is already false, and a loop that stop() ended leaves alone a
                // server started since.
                synchronized(this@RtmpServer) { if (serverJob === coroutineContext[Job]) stop() }
            }
        }
    }

    @Synchronized
    fun stop() {
        // Atomic check-and-clear makes repeated calls return early after the first.
        if (!isRunning.getAndSet(false)) return
        log("Parando listener RTMP...")
        
        try {
            serverSocket?.close()
        } catch (_: Exception) {}
        serverSocket = null
        
        activeConnection?.let {
            activeConnection = null
            it.close()
        }
        
        // Cancelling runs after closing the socket because cancellation alone would not unblock
        // accept.
        serverJob?.cancel()
        serverJob = null
        notifyUpdate()
    }

    fun log(msg: String) {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        val entry = "[$time] $msg"
        logEvents.add(entry)
        while (logEvents.size > maxLogEvents) {
            logEvents.poll()
        }
        notifyUpdate()
    }

    fun getSnapshot(): ProbeSnapshot {
        // Read once into a local so every field comes from the same connection, even if
        // activeConnection changes during the call.
        val conn = activeConnection
        val isConn = conn?.isConnected?.get() ?: false
        
        val sState = ServerState(
            isListening = isRunning.get(),
            bindAddress = "0.0.0.0",
            port = port,
            totalConnections = totalConnections.get()
        )
        
        // With no connected publisher, placeholders are used: an empty address, "—" for the key,
        // and 0 for the time.
        val pState = PublisherState(
            isConnected = isConn,
            remoteAddress = if (isConn) conn?.remoteAddress ?: "" else "",
            sanitizedStreamKey = if (isConn) conn?.sanitizedStreamKey ?: "—" else "—",
            connectedAtEpochMs = if (isConn) conn?.connectedAtEpochMs ?: 0L else 0L
        )
        
        val vState = VideoStreamInfo(
            codec = if (isConn) conn?.videoCodec ?: "—" else "—",
            width = if (isConn) conn?.videoWidth ?: 0 else 0,
            height = if (isConn) conn?.videoHeight ?: 0 else 0,
            fps = if (isConn) conn?.videoFps ?: 0.0 else 0.0,
            bitrateKbps = if (isConn) conn?.instantBitrateKbps ?: 0 else 0,
            totalBytes = if (isConn) conn?.totalBytesReceived ?: 0L else 0L,
            totalFrames = if (isConn) conn?.totalFramesReceived ?: 0L else 0L
        )
        
        return ProbeSnapshot(
            server = sState,
            publisher = pState,
            video = vState,
            reconnectCount = reconnectCount.get(),
            recentLogs = logEvents.toList()
        )
    }

    private fun notifyUpdate() {
        // The safe call skips building the snapshot when no callback is set; otherwise the
        // callback runs synchronously, possibly while start or stop holds the lock.
        onSnapshotUpdated?.invoke(getSnapshot())
    }
}
