package app.cyrinix.probe.map

import app.cyrinix.probe.contracts.AssetRecord
import app.cyrinix.probe.contracts.MediaKind
import app.cyrinix.probe.contracts.TimelinePoint
import java.util.concurrent.ConcurrentHashMap

/**
 * Manager for anchored floating media players.
 *
 * Supports transitions between: Floating PiP, Fullscreen, Popout Window and Close.
 */
class AnchoredPlayerManager {
    /**
     * Defines the visual state of the player.
     */
    enum class PlayerMode {
        PIP_FLOATING,
        FULLSCREEN,
        POPOUT_WINDOW,
        CLOSED
    }

    /**
     * Active media session representation.
     */
    data class PlayerSession(
        val sessionId: String,
        val assetId: String,
        val mediaKind: MediaKind,
        val streamUrlOrFilePath: String,
        var mode: PlayerMode,
        var isPlaying: Boolean = true,
        var isAudioMuted: Boolean = true, // Default to muted
        var playbackPositionMs: Long = 0L,
        var playbackSpeed: Double = 1.0,
        var isLiveEdgeSynced: Boolean = true,
        var widthDp: Int = 320,
        var heightDp: Int = 180,
        var posX: Int = 20,
        var posY: Int = 20
    )

    private val activeSessions = ConcurrentHashMap<String, PlayerSession>()

    /**
     * Open a player for an asset.
     */
    fun openPlayer(asset: AssetRecord, initialMode: PlayerMode = PlayerMode.PIP_FLOATING): PlayerSession {
        /**
         * The id depends only on the asset, so "a1" always becomes "player-a1", and reopening an
         * asset targets the same map slot.
         */
        val sessionId = "player-${asset.assetId}"
        val session = PlayerSession(
            sessionId = sessionId,
            assetId = asset.assetId,
            mediaKind = asset.media.kind,
            streamUrlOrFilePath = asset.media.ref,
            mode = initialMode,
            isLiveEdgeSynced = (asset.media.kind == MediaKind.LIVE)
        )
        /**
         * This replaces any session already open for the same asset, and the old session object is
         * dropped.
         */
        activeSessions[sessionId] = session
        return session
    }

    /**
     * Set player mode.
     */
    fun setPlayerMode(sessionId: String, mode: PlayerMode): Boolean {
        val session = activeSessions[sessionId] ?: return false
        session.mode = mode
        if (mode == PlayerMode.CLOSED) {
            // The session is marked CLOSED before removal, so callers still holding it can see it
            // closed.
            activeSessions.remove(sessionId)
        }
        return true
    }

    /**
     * Toggle audio muting for a player session.
     */
    fun toggleAudioMute(sessionId: String): Boolean {
        val session = activeSessions[sessionId] ?: return false
        session.isAudioMuted = !session.isAudioMuted
        // Returns the new muted state, and also false for an unknown id.
        return session.isAudioMuted
    }

    /**
     * Resume to a LIVE media edge position.
     */
    fun resumeLiveEdge(sessionId: String): Boolean {
        val session = activeSessions[sessionId] ?: return false
        if (session.mediaKind == MediaKind.LIVE) {
            session.isLiveEdgeSynced = true
            // For LIVE media, the position is wall-clock epoch time rather than an offset into the
            // stream.
            session.playbackPositionMs = System.currentTimeMillis() // Set current live time
        }
        // Non-live sessions resume at their stored position.
        session.isPlaying = true
        return true
    }

    /**
     * Retrieve synchronized route point for a given timestamp.
     */
    fun getSynchronizedRoutePoint(asset: AssetRecord, timestampEpochMs: Long): TimelinePoint? {
        // Returns the point nearest in either direction, or null for an empty timeline. With
        // points at 1000 and 3000, a query of 1800 returns 1000 (800 vs 1200).
        return asset.timeline.minByOrNull { Math.abs(it.timestampEpochMs - timestampEpochMs) }
    }

    /**
     * Get an active session by ID.
     */
    fun getSession(sessionId: String): PlayerSession? {
        return activeSessions[sessionId]
    }

    /**
     * Get all active sessions.
     */
    fun getAllSessions(): List<PlayerSession> {
        return activeSessions.values.toList()
    }

    /**
     * Close all active players.
     */
    fun closeAll() {
        activeSessions.clear()
    }
}
