/*
 * Keeps a TCP session from the device to a relay server: it registers this node, exchanges
 * length-prefixed frames, tracks the peers the relay reports and hands incoming payloads to
 * callbacks. connect stores the endpoint and identity, runs doConnect once, then starts a loop
 * that calls doConnect again every 5 seconds while state is DISCONNECTED or ERROR. doConnect opens
 * the socket, sends REGISTER and launches a read loop and a 30-second PING loop; the read loop
 * dispatches frames by text prefix, and when it ends it sets DISCONNECTED, which lets the
 * reconnect loop retry. sendToPeer writes only after a REGISTERED reply has set the state, and
 * disconnect cancels all three jobs, closes the socket and clears the peers.
 */
package net.almelix.mesh.transport.cellular

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * Mesh relay client. Runs on the phone.
 *
 * Connects outward to a community mesh relay over TCP and exchanges
 * length-prefixed frames with it.
 *
 * Protocol:
 *   → REGISTER|nodeId|nodeName|networkId
 *   ← REGISTERED|nodeId|peerCount
 *   → PING
 *   ← PONG
 *   → DATA|targetNodeId|<4-byte length><bytes>  ← DATA|fromNodeId|<4-byte length><bytes>
 *   ← PEER_JOINED|nodeId|nodeName
 *   ← PEER_LEFT|nodeId
 *   ← PEER_LIST|nodeId:nodeName,...
 */
class CellularRelayClient {

    companion object {
        private const val TAG = "CHAZ-CellRelay"
    }

    /**
     * REGISTERED is set only by the relay's REGISTERED reply; ERROR is set only by a failed
     * doConnect.
     */
    enum class RelayState { DISCONNECTED, CONNECTING, REGISTERED, ERROR }

    /**
     * joinedAt takes the construction time, so a PEER_LIST or PEER_JOINED entry for a known node
     * replaces the record and resets that time.
     */
    data class RelayPeerInfo(
        val nodeId: String,
        val nodeName: String,
        val joinedAt: Long = System.currentTimeMillis(),
    )

    /**
     * Written from the caller's thread and from IO coroutines without locking; each change is
     * followed by an onStateChanged call.
     */
    var state: RelayState = RelayState.DISCONNECTED
        private set

    /**
     * disconnect cancels jobs one by one rather than this scope, so the scope.isActive checks in
     * the loops stay true; those loops end when their socket closes or their job is cancelled.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private var relayHost: String = ""
    private var relayPort: Int = CellularTransport.RELAY_PORT

    private var nodeId: String = ""
    private var nodeName: String = ""
    private var networkId: String = ""

    /**
     * PEER_JOINED and PEER_LIST add or replace entries, PEER_LEFT removes them, and only
     * disconnect clears the map; a lost connection leaves it as it was.
     */
    private val relayPeers = ConcurrentHashMap<String, RelayPeerInfo>()

    private var socket: Socket? = null
    private var readJob: Job? = null
    /**
     * Called on IO dispatcher threads from the read loop; onStateChanged is also called on the
     * thread of connect or disconnect.
     */
    var onDataReceived: ((fromNodeId: String, data: ByteArray) -> Unit)? = null
    var onPeerJoined: ((nodeId: String, nodeName: String) -> Unit)? = null
    var onPeerLeft: ((nodeId: String) -> Unit)? = null
    var onStateChanged: ((RelayState) -> Unit)? = null

    private var reconnectJob: Job? = null

    // ── Connect / disconnect ──────────────────────────────────────────────

    /**
     * Connect to the mesh relay, then start a background loop that retries
     * the connection every 5 seconds while the client is DISCONNECTED or in
     * ERROR state.
     */
    suspend fun connect(relayHost: String, relayPort: Int, nodeId: String, nodeName: String, networkId: String) {
        // Kept in fields so that later doConnect calls from the reconnect loop reuse the same
        // endpoint and identity.
        this.relayHost = relayHost; this.relayPort = relayPort
        this.nodeId = nodeId; this.nodeName = nodeName; this.networkId = networkId

        doConnect()

        // The first retry comes 5 seconds after the first attempt, even if it failed; CONNECTING
        // and REGISTERED are skipped, so a live session is not replaced.
        reconnectJob = scope.launch {
            while (isActive) {
                delay(5000L)
                if (state == RelayState.DISCONNECTED || state == RelayState.ERROR) {
                    Log.i(TAG, "Relay reconnecting to $relayHost:$relayPort...")
                    doConnect()
                }
            }
        }
    }

    fun disconnect() {
        // Cancelling the reconnect loop first stops it from calling doConnect once the state has
        // been set to DISCONNECTED below.
        reconnectJob?.cancel()
        heartbeatJob?.cancel()
        readJob?.cancel()
        // Closing the socket makes a blocked read throw, which ends the read loop; its finally
        // block may report DISCONNECTED a second time.
        try { socket?.close() } catch (_: Throwable) {}
        socket = null
        state = RelayState.DISCONNECTED
        onStateChanged?.invoke(state)
        relayPeers.clear()
        Log.i(TAG, "Disconnected from relay")
    }

    // ── Send data to another node via relay ──────────────────────────────

    fun sendToPeer(targetNodeId: String, data: ByteArray): Boolean {
        // Returns false without writing when there is no socket, the socket is closed or no
        // REGISTERED reply has come yet, so data sent before registration is dropped.
        val sock = socket ?: return false
        if (sock.isClosed || state != RelayState.REGISTERED) {
            return false
        }
        return try {
            // Frame: DATA|targetNodeId| + 4-byte payload length + payload → length-prefixed
            val header = "DATA|$targetNodeId|"
            val headerBytes = header.toByteArray(Charsets.UTF_8)
            // For target "B" the header "DATA|B|" is 7 bytes, so a 10-byte payload gives a 21-byte
            // frame: the length sits at offsets 7 to 10 and the payload starts at 11; sendFramed
            // then adds an outer length of 21.
            val frame = ByteArray(headerBytes.size + 4 + data.size)
            System.arraycopy(headerBytes, 0, frame, 0, headerBytes.size)
            ByteBuffer.wrap(frame, headerBytes.size, 4).putInt(data.size)
            System.arraycopy(data, 0, frame, headerBytes.size + 4, data.size)
            sendFramed(sock, frame)
            true
        } catch (e: Exception) {
            Log.w(TAG, "Relay send failed: ${e.message}")
            false
        }
    }

    /**
     * "ALL" goes out as the target id; the code here does no fan-out itself.
     */
    fun broadcastToPeers(data: ByteArray): Boolean = sendToPeer("ALL", data)

    fun getRelayPeers(): List<RelayPeerInfo> = relayPeers.values.toList()

    // ── TCP framing protocol ──────────────────────────────────────────────
    // Each message: [4 bytes big-endian length] [payload bytes]
    // This lets us send binary data (encrypted mesh packets) over TCP.

    private fun sendFramed(sock: Socket, data: ByteArray) {
        // The lock on the socket keeps the heartbeat PING and sendToPeer, which run on different
        // threads, from interleaving one frame's length prefix and body with another's.
        synchronized(sock) {
            val out = sock.getOutputStream()
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(data)
            out.flush()
        }
    }

    /** Read one framed message. Returns null on disconnect or invalid frame. */
    private fun readFrame(sock: Socket): ByteArray? {
        val input = sock.getInputStream()
        val header = ByteArray(4)
        var read = 0
        // read may return fewer bytes than asked for, so it loops until the buffer is full; -1
        // means end of stream and yields null.
        while (read < 4) {
            val n = input.read(header, read, 4 - read)
            if (n < 0) return null
            read += n
        }
        val length = ByteBuffer.wrap(header).int
        // The length is a signed big-endian int, so this check also caps the allocation at
        // 2,000,000 bytes; a zero-length or oversize frame makes the caller break and drop the
        // connection.
        if (length <= 0 || length > 2_000_000) return null  // sanity check
        val payload = ByteArray(length)
        read = 0
        while (read < length) {
            val n = input.read(payload, read, length - read)
            if (n < 0) return null
            read += n
        }
        return payload
    }

    // ── TCP I/O loops ─────────────────────────────────────────────────────

    private suspend fun doConnect() {
        // Called both by connect and by the reconnect loop; the state stays CONNECTING until the
        // relay sends REGISTERED.
        state = RelayState.CONNECTING
        onStateChanged?.invoke(state)

        val sock = Socket()
        try {
            sock.connect(InetSocketAddress(relayHost, relayPort), 10000)
            sock.tcpNoDelay = true
            sock.keepAlive = true
            // The socket field is set only after a successful connect, so sendToPeer never sees an
            // unconnected socket.
            socket = sock

            Log.i(TAG, "Connected to relay $relayHost:$relayPort")

            // Register with the relay; on failure state goes to ERROR and the
            // reconnect loop retries.
            val registerMsg = "REGISTER|$nodeId|$nodeName|$networkId"
            // toByteArray with no argument encodes as UTF-8 in Kotlin.
            sendFramed(sock, registerMsg.toByteArray())

            // Both jobs are bound to this sock; the heartbeat stops once the socket closes or a
            // PING write throws.
            readJob = scope.launch { relayReadLoop(sock) }
            heartbeatJob = scope.launch {
                // Every 30s, send a PING
                while (scope.isActive && !sock.isClosed) {
                    delay(30000)
                    try { sendFramed(sock, "PING".toByteArray()) } catch (_: Exception) { break }
                }
            }

        } catch (e: Exception) {
            // Reached on a 10-second connect timeout, an unresolved host or a failed REGISTER
            // write.
            Log.w(TAG, "Relay connect failed: ${e.message}")
            try { sock.close() } catch (_: Throwable) {}
            state = RelayState.ERROR
            onStateChanged?.invoke(state)
        }
    }

    private var heartbeatJob: Job? = null

    private suspend fun relayReadLoop(sock: Socket) {
        try {
            while (scope.isActive && !sock.isClosed) {
                val data = readFrame(sock) ?: break
                // The text is used only to pick a branch by prefix; DATA payloads are cut from the
                // raw bytes, since binary data does not survive UTF-8 decoding.
                val text = try { String(data, Charsets.UTF_8) } catch (_: Exception) { "" }

                when {
                    text.startsWith("REGISTERED|") -> {
                        val parts = text.split("|")
                        // peerCount is only logged, and it falls back to 0 when missing or not a
                        // number.
                        val peerCount = parts.getOrNull(2)?.toIntOrNull() ?: 0
                        state = RelayState.REGISTERED
                        onStateChanged?.invoke(state)
                        Log.i(TAG, "Registered on relay ($peerCount peers online)")
                    }

                    text.startsWith("PEER_JOINED|") -> {
                        val parts = text.split("|")
                        val nodeId = parts.getOrNull(1) ?: ""
                        val name = parts.getOrNull(2) ?: ""
                        relayPeers[nodeId] = RelayPeerInfo(nodeId, name)
                        onPeerJoined?.invoke(nodeId, name)
                        Log.i(TAG, "Peer joined relay: $name ($nodeId)")
                    }

                    text.startsWith("PEER_LEFT|") -> {
                        // substringBefore keeps only the id, even if more fields follow.
                        val nodeId = text.substringAfter("PEER_LEFT|").substringBefore("|")
                        if (nodeId.isNotEmpty()) {
                            relayPeers.remove(nodeId)
                            onPeerLeft?.invoke(nodeId)
                            Log.i(TAG, "Peer left relay: $nodeId")
                        }
                    }

                    text == "PONG" -> { /* heartbeat response, ignore */ }

                    text.startsWith("DATA|") -> {
                        // Incoming data from another node. Frame format:
                        //   DATA|fromNodeId|<4-byte big-endian length><binary payload bytes>
                        val pipeIdx = text.indexOf("|", 5)
                        if (pipeIdx > 5) {
                            val fromNodeId = text.substring(5, pipeIdx)
                            // The prefix byte length is rebuilt from the decoded id, and the
                            // payload length is read right after it. For "DATA|A|" (7 bytes) in a
                            // 20-byte frame, payloadLen must be 1 to 9; frames shorter than 11
                            // bytes are dropped silently.
                            val prefix = "DATA|$fromNodeId|".toByteArray(Charsets.UTF_8)
                            if (data.size >= prefix.size + 4) {
                                val payloadLen = ByteBuffer.wrap(data, prefix.size, 4).int
                                if (payloadLen <= 0 ||
                                    payloadLen > data.size - prefix.size - 4) {
                                    Log.w(TAG, "DATA frame: invalid payloadLen=$payloadLen " +
                                          "(dataSize=${data.size})")
                                } else {
                                    val payload = data.copyOfRange(
                                        prefix.size + 4,
                                        prefix.size + 4 + payloadLen,
                                    )
                                    onDataReceived?.invoke(fromNodeId, payload)
                                }
                            }
                        }
                    }

                    text.startsWith("PEER_LIST|") -> {
                        val listStr = text.substringAfter("PEER_LIST|")
                        if (listStr.isNotEmpty()) {
                            val entries = listStr.split(",")
                            for (entry in entries) {
                                // limit = 2 keeps colons inside names; "n1:Ann,n2" gives n1 →
                                // "Ann" and n2 → "".
                                val idName = entry.split(":", limit = 2)
                                val nid = idName.getOrNull(0) ?: continue
                                val nn = idName.getOrNull(1) ?: ""
                                if (nid.isNotEmpty()) relayPeers[nid] = RelayPeerInfo(nid, nn)
                            }
                        }
                        // Entries are merged into the map, so peers missing from the list stay.
                        Log.i(TAG, "Peer list: ${relayPeers.size} peers")
                    }
                }
            }
        } catch (e: Exception) {
            if (scope.isActive) Log.d(TAG, "Relay read error: ${e.message}")
        } finally {
            // Runs on every exit, so unless disconnect cancelled the reconnect loop, it sees
            // DISCONNECTED and retries within 5 seconds.
            state = RelayState.DISCONNECTED
            onStateChanged?.invoke(state)
            try { sock.close() } catch (_: Throwable) {}
            Log.i(TAG, "Relay connection lost")
        }
    }

}
