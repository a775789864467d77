/*
 * Handles the blast traffic that arrives as mesh text messages: control lines starting with
 * "CHAZ-BLAST|" drive a single-session state machine, and lines starting with "CHAZ-BLAST-VOICE|"
 * carry Base64 PCM audio for it. A START from another node creates the session, opens a streaming
 * 8 kHz mono 16-bit AudioTrack and replies with a JOIN. The later JOIN, LEAVE, PTT and STOP lines
 * update that session. Voice frames are played only while a session is active and its id matches.
 * At most one session exists, held in activeBlast. playbackTrack and lastSeenByPeer are set up
 * with it and torn down with it, either by the initiator's STOP or by stopBlast.
 */
package app.mesh

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Base64
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.service.MessageListener
import net.almelix.mesh.transport.TransportType

/**
 * Manages BLAST sessions: parses CHAZ-BLAST control messages and
 * CHAZ-BLAST-VOICE audio frames received from the mesh, auto-joins incoming
 * sessions and plays their audio.
 *
 * A COMMAND_NET blast preempts any session that is already active.
 */
class BlastHandler(
    private val meshService: ChazMeshService
) : MessageListener {

    companion object {
        private const val TAG = "CHAZ-Blast"

        /**
         * Reports a blast event to every listener registered on the mesh service as an INFO log
         * line under this class's tag; BlastHandler's own onLogMessage ignores such calls.
         */
        fun notifyListeners(meshService: ChazMeshService, message: String) {
            meshService.listeners.forEach { it.onLogMessage("INFO", TAG, message) }
        }
    }

    // ── State ─────────────────────────────────────────────────────────────

    @Volatile
    private var activeBlast: BlastSession? = null
    private var playbackTrack: AudioTrack? = null
    private val lastSeenByPeer = ConcurrentHashMap<String, Long>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ── MessageListener implementation ──────────────────────────────────

    override fun onMessageReceived(peerId: String, message: String, transport: TransportType) {
        // The two prefixes cannot both match, because the character after "BLAST" is '|' in one
        // and '-' in the other, so the order of these checks does not matter.
        if (message.startsWith("CHAZ-BLAST|")) {
            handleChazBlast(message)
        } else if (message.startsWith("CHAZ-BLAST-VOICE|")) {
            handleBlastVoice(message)
        }
    }

    override fun onMessageSent(peerId: String, message: String, transport: TransportType) {
        // No-op
    }

    override fun onLogMessage(level: String, tag: String, message: String) {
        // No-op
    }

    // ── Blast session lifecycle ───────────────────────────────────────────

    private fun handleChazBlast(message: String) {
        // Expected layout is CHAZ-BLAST|senderId|senderName|mode|groupId|action|sessionId|quality,
        // where quality is optional; lines with fewer than seven fields are dropped silently.
        val parts = message.split("|")
        if (parts.size < 7) return

        val senderId      = parts[1]
        val senderName    = parts[2]
        val mode          = parts[3]
        val groupId       = parts[4]
        val action        = parts[5]
        val sessionId     = parts[6]
        // Messages built here end with a trailing '|', so splitting them gives an empty eighth
        // field; that empty value is not "FULL", so the session is created with its quality flag
        // false.
        val requestedQuality = if (parts.size > 7) parts[7] else "HALF"
        val app = meshService.application as ChazApplication

        // Drops echoes of this node's own control messages, such as its auto-JOIN or STOP coming
        // back over the mesh.
        if (senderId == app.nodeId) return

        // An unknown or misspelled mode becomes ALL_CALL, so a malformed line can never be treated
        // as COMMAND_NET and preempt a running session.
        val blastMode = try {
            BlastMode.valueOf(mode)
        } catch (_: Exception) {
            BlastMode.ALL_CALL
        }

        when (action) {
            "START" -> {
                // Command Net blasts preempt any existing session
                if (blastMode == BlastMode.COMMAND_NET && activeBlast != null) {
                    Log.i(TAG, "COMMAND_NET preempting active session")
                    // stopBlast broadcasts a STOP naming this node as sender, then clears
                    // activeBlast so the check below lets the new session start.
                    stopBlast()
                }
                if (activeBlast != null) {
                    Log.w(TAG, "Ignoring blast START \u2014 already in session")
                    return
                }
                // Participants start with both the initiator and this node.
                val session = BlastSession(
                    sessionId,
                    blastMode,
                    groupId,
                    senderId,
                    senderName,
                    mutableSetOf(senderId, app.nodeId),
                    requestedQuality == "FULL"
                )
                activeBlast = session
                // Seen-times from a previous session are discarded before the initiator and this
                // node are recorded with the current time.
                lastSeenByPeer.clear()
                lastSeenByPeer[senderId] = System.currentTimeMillis()
                lastSeenByPeer[app.nodeId] = System.currentTimeMillis()

                // Initialize audio playback
                try {
                    // The floor of 2560 bytes is 1280 16-bit samples, which is 160 ms of audio at
                    // 8000 Hz.
                    val minBuf = maxOf(
                        AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                        2560
                    )
                    playbackTrack = AudioTrack.Builder()
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()
                        )
                        .setAudioFormat(
                            AudioFormat.Builder()
                                .setSampleRate(8000)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .build()
                        )
                        .setBufferSizeInBytes(minBuf)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build()
                    // If the track did not initialize, it is released and left null. The session
                    // still stays active, and later voice frames are skipped by the null-safe
                    // write.
                    if (playbackTrack?.state == AudioTrack.STATE_INITIALIZED) {
                        playbackTrack?.play()
                        Log.i(TAG, "Audio playback initialized for blast")
                    } else {
                        Log.e(TAG, "AudioTrack failed to initialize")
                        playbackTrack?.release()
                        playbackTrack = null
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Audio playback init failed: ${e.message}")
                }

                // Auto-join
                val joinMsg = "CHAZ-BLAST|${app.nodeId}|${app.nodeName}|${blastMode.name}|$groupId|JOIN|$sessionId|"
                // The JOIN reuses the sender's session id and group so that other nodes match it
                // against their own active session.
                meshService.postMessage(joinMsg)
                Log.i(TAG, "Auto-joined blast from $senderName ($senderId) session=$sessionId")
                notifyListeners(meshService, "BLAST JOINED: $blastMode from $senderName")
            }
            "JOIN" -> {
                // JOIN and LEAVE for a different session id, or with no active session, are
                // ignored. Participants is a set, so a repeated JOIN adds nothing new.
                activeBlast?.let { session ->
                    if (session.sessionId == sessionId) {
                        session.participants.add(senderId)
                        lastSeenByPeer[senderId] = System.currentTimeMillis()
                        Log.i(TAG, "Participant joined blast: $senderName ($senderId)")
                    }
                }
            }
            "LEAVE" -> {
                activeBlast?.let { session ->
                    if (session.sessionId == sessionId) {
                        session.participants.remove(senderId)
                        lastSeenByPeer.remove(senderId)
                        Log.i(TAG, "Participant left blast: $senderName ($senderId)")
                    }
                }
            }
            "STOP" -> {
                // Only the node that started the session can end it here. A STOP from any other
                // participant, or for another session id, is ignored. Unlike stopBlast, this path
                // posts nothing back to the mesh.
                activeBlast?.let { session ->
                    if (session.sessionId == sessionId && session.initiatorId == senderId) {
                        try { playbackTrack?.stop() } catch (_: Exception) {}
                        try { playbackTrack?.release() } catch (_: Exception) {}
                        playbackTrack = null
                        activeBlast = null
                        lastSeenByPeer.clear()
                        Log.i(TAG, "Blast ended by initiator $senderName")
                        notifyListeners(meshService, "BLAST ENDED by $senderName")
                    }
                }
            }
            "PTT_ON" -> {
                // PTT_ON refreshes the sender's last-seen time even when no session is active;
                // PTT_OFF only logs.
                lastSeenByPeer[senderId] = System.currentTimeMillis()
                Log.d(TAG, "PTT ON from $senderName ($senderId)")
            }
            "PTT_OFF" -> {
                Log.d(TAG, "PTT OFF from $senderName ($senderId)")
            }
        }
    }

    private fun handleBlastVoice(message: String) {
        val session = activeBlast ?: return
        // Layout is CHAZ-BLAST-VOICE|sessionId|senderId|field|base64. The limit of 5 keeps
        // everything after the fourth '|' in the payload field, and the fourth field is not read.
        val parts = message.split("|", limit = 5)
        if (parts.size < 5) return
        val sessionId = parts[1]
        val senderId = parts[2]
        val b64Data = parts[4]
        if (sessionId != session.sessionId) return
        val app = meshService.application as ChazApplication
        // This node's own voice frames are skipped, so it never plays back what it sent itself.
        if (senderId == app.nodeId) return
        try {
            // NO_WRAP matches payloads sent as a single line. A decode error drops only this
            // frame, and the session continues.
            val rawPcm = Base64.decode(b64Data, Base64.NO_WRAP)
            playbackTrack?.write(rawPcm, 0, rawPcm.size)
        } catch (e: Exception) {
            Log.w(TAG, "Blast voice decode error: ${e.message}")
        }
    }

    /**
     * Stop the active blast session, release audio playback resources, and
     * broadcast the STOP signal to all mesh participants.
     */
    fun stopBlast() {
        val session = activeBlast ?: return
        val app = meshService.application as ChazApplication
        val stopMsg = "CHAZ-BLAST|${app.nodeId}|${app.nodeName}|${session.type.name}|${session.groupId}|STOP|${session.sessionId}|"
        // STOP is posted before local teardown, using this node's id as sender. Other nodes honour
        // it only when this node started the session.
        meshService.postMessage(stopMsg)
        try { playbackTrack?.stop() } catch (_: Exception) {}
        try { playbackTrack?.release() } catch (_: Exception) {}
        playbackTrack = null
        activeBlast = null
        lastSeenByPeer.clear()
        Log.i(TAG, "Blast stopped: session=${session.sessionId}")
        // The participant count includes this node itself.
        notifyListeners(meshService, "BLAST ENDED: ${session.type} (${session.participants.size} participants)")
    }
}
