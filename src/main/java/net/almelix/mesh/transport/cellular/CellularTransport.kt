/*
 * Links mesh nodes over the cellular network. SMS beacons tell peers a node's id, name, network
 * id, mesh IP, cellular IP, data port and gateway flag. Length-prefixed TCP tunnels on DATA_PORT
 * carry the data, and a relay client is the fallback. Parsed beacons fill knownPeers, which drives
 * outgoing dials and also gates incoming tunnels. Every tunnel, whichever side opened it, goes
 * through registerPeerSocket and gets one read loop that feeds the callback and cleans up when the
 * socket ends. startAdvertising sets the identity that beacons and ID frames carry, so it belongs
 * before startDiscovery, which begins the 60-second beacon and reconnect cycle.
 */
package net.almelix.mesh.transport.cellular

import android.util.Log
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.almelix.mesh.transport.ConnectionStats
import net.almelix.mesh.transport.DiscoveredPeer
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportCallback
import net.almelix.mesh.transport.TransportProvider
import net.almelix.mesh.transport.TransportType

class CellularTransport : TransportProvider {

    override val type = TransportType.CELLULAR

    private var callback: TransportCallback? = null
    /**
     * Stats per peer id for both direct tunnels and relay peers. getConnectedPeers hands out a
     * copy of this map.
     */
    private val _connectedPeers = ConcurrentHashMap<String, ConnectionStats>()
    private var serverSocket: ServerSocket? = null
    private var running = false
    private val scope = CoroutineScope(Dispatchers.IO)

    // Known peers: phone number → info. Populated via SMS beacons + manual setup.
    private val knownPeers = ConcurrentHashMap<String, CellularPeerInfo>()
    // Active TCP tunnels: nodeId → Socket.
    private val peerSockets = ConcurrentHashMap<String, Socket>()
    /**
     * Marks the peer ids whose read loop is running. registerPeerSocket uses putIfAbsent on it so
     * that a peer has at most one loop launched for its current socket.
     */
    private val activeReaders = ConcurrentHashMap<String, Boolean>()

    /** Invoked when a peer with a node id is discovered via an SMS beacon. */
    var onPeerDiscoveredViaSms: ((CellularPeerInfo) -> Unit)? = null

    // Server jobs + heartbeat
    private var serverJob: Job? = null
    private var heartbeatJob: Job? = null

    // Identity — set by startAdvertising
    private var nodeId = ""
    /**
     * The identity fields stay empty until startAdvertising or startDiscovery sets them. Any
     * beacon or ID frame built before then carries empty fields.
     */
    private var nodeName = ""
    private var networkId = ""
    private var meshIp = ""

    /**
     * Builds the beacon once and sends it to every known phone number. Nothing goes out while
     * smsSender is null.
     */
    private fun sendSmsBeaconToAll() {
        val beacon = buildSmsBeacon()
        knownPeers.keys.forEach { phoneNumber -> smsSender?.invoke(phoneNumber, beacon) }
        if (knownPeers.isNotEmpty()) Log.d(TAG, "SMS beacon broadcast to ${knownPeers.size} peers")
    }

    /** SMS send handler: (phoneNumber, message). */
    var smsSender: ((String, String) -> Unit)? = null

    // Cellular relay
    val relayClient = CellularRelayClient()
    private var relayConnected = false

    override suspend fun start() {
        if (running) return

        serverJob = scope.launch {
            try {
                serverSocket = ServerSocket()
                // The reuse flag is set before bind, so a restarted server can bind the port even
                // while old connections linger.
                serverSocket?.reuseAddress = true
                serverSocket?.bind(InetSocketAddress("0.0.0.0", DATA_PORT))
                Log.i(TAG, "Cellular TCP server started on port $DATA_PORT")

                while (isActive) {
                    try {
                        // A null server socket ends the loop. Each accepted socket gets its own
                        // child coroutine, so a slow identity handshake does not hold up further
                        // accepts.
                        val socket = serverSocket?.accept() ?: break
                        Log.i(TAG, "Incoming cellular tunnel from ${socket.remoteSocketAddress}")
                        launch { handleIncomingConnection(socket) }
                    } catch (e: IOException) { if (isActive) Log.d(TAG, "Accept: ${e.message}") }
                }
            } catch (e: Exception) { Log.e(TAG, "Cellular server error: ${e.message}") }
        }

        running = true
        Log.i(TAG, "Cellular transport started (TCP:$DATA_PORT)")
    }

    /**
     * Closing the server socket unblocks accept. Closing each tunnel makes its read loop's
     * readFrame throw, and that loop's cleanup still reports the peer as disconnected to the
     * callback.
     */
    override suspend fun stop() {
        running = false
        heartbeatJob?.cancel()
        serverJob?.cancel()
        relayClient.disconnect()
        try { serverSocket?.close() } catch (e: Exception) {}
        peerSockets.values.forEach { runCatching { it.close() } }
        peerSockets.clear()
        activeReaders.clear()
        _connectedPeers.clear()
        Log.i(TAG, "Cellular transport stopped")
    }

    /**
     * Only stores the identity. Beacons and ID frames read these fields at the moment they are
     * built.
     */
    override suspend fun startAdvertising(nodeId: String, nodeName: String, networkId: String) {
        this.nodeId = nodeId; this.nodeName = nodeName; this.networkId = networkId
        // SMS beacons are sent by the heartbeat loop in startDiscovery().
        // Just log advertising readiness.
        Log.i(TAG, "Cellular advertising ready (nodeId=$nodeId, ${knownPeers.size} peers)")
    }

    /**
     * Sends beacons at once. After that, every 60 s the loop sends beacons again and then redials
     * known peers that lack a tunnel.
     */
    override suspend fun startDiscovery(networkId: String, callback: TransportCallback) {
        this.callback = callback
        this.networkId = networkId
        sendSmsBeaconToAll()
        heartbeatJob = scope.launch {
            while (isActive) { delay(60_000); sendSmsBeaconToAll(); retryDisconnectedPeers() }
        }
        Log.i(TAG, "Cellular discovery started (${knownPeers.size} known peers)")
    }

    override suspend fun stopAdvertising() {}

    override suspend fun stopDiscovery() {
        heartbeatJob?.cancel()
    }

    /**
     * Tries the direct tunnel first. If the write fails, the tunnel is dropped and false is
     * returned without trying the relay. A tunnel that is missing or already closed falls through
     * to the relay, which is used only while registered.
     */
    override suspend fun sendData(peerId: String, data: ByteArray): Boolean {
        peerSockets[peerId]?.let { socket ->
            if (!socket.isClosed) {
                return try {
                    sendFramed(socket, data)
                    updateStats(peerId, data.size.toLong(), 0L)
                    true
                } catch (e: Exception) {
                    Log.w(TAG, "Direct TCP send to $peerId failed: ${e.message}")
                    peerSockets.remove(peerId)
                    runCatching { socket.close() }
                    false
                }
            }
        }
        if (relayConnected) {
            return relayClient.sendToPeer(peerId, data).also { if (it) updateStats(peerId, data.size.toLong(), 0L) }
        }
        return false
    }

    override suspend fun broadcastData(data: ByteArray) {
        // The keys are copied first because sendData may remove a peer from peerSockets during the
        // loop.
        peerSockets.keys.toList().forEach { peerId ->
            try { sendData(peerId, data) } catch (e: Exception) {}
        }
        // Also broadcast via relay
        if (relayConnected) {
            relayClient.broadcastToPeers(data)
        }
    }

    override fun getConnectedPeers(): Map<String, ConnectionStats> = _connectedPeers.toMap()
    override fun getConnectionStats(peerId: String): ConnectionStats? = _connectedPeers[peerId]
    override fun isRunning(): Boolean = running
    override fun setCallback(callback: TransportCallback) { this.callback = callback }
    override fun getLinkQuality(peerId: String): LinkQuality? = _connectedPeers[peerId]?.linkQuality

    // ── TCP Tunnel Management ──────────────────────────────────

    /** Connect to a peer's cellular TCP endpoint and register the tunnel. */
    private suspend fun connectToPeer(peer: CellularPeerInfo) {
        if (peer.cellularIp.isEmpty()) return
        // A peer whose beacon had no node id is keyed by its phone number instead.
        val peerId = peer.nodeId.ifEmpty { peer.phoneNumber }
        try {
            val socket = Socket()
            // This blocks the IO thread for up to CONNECT_TIMEOUT_MS (10 s) when the peer is
            // unreachable.
            socket.connect(InetSocketAddress(peer.cellularIp, peer.dataPort), CONNECT_TIMEOUT_MS)
            // Small frames go out without Nagle delay.
            socket.tcpNoDelay = true
            socket.keepAlive = true
            Log.i(TAG, "TCP tunnel established to ${peer.nodeName} at ${peer.cellularIp}:${peer.dataPort}")

            // Send P2P identity: CHAZ-P2P-ID|nodeId|nodeName|networkId|meshIp
            val idPayload = "CHAZ-P2P-ID|$nodeId|$nodeName|$networkId|$meshIp"
            // The identity is sent first because the remote handleIncomingConnection expects an ID
            // frame as the very first frame. The remote's reply ID frame later reaches readLoop,
            // which skips it.
            sendFramed(socket, idPayload.toByteArray())
            registerPeerSocket(peerId, socket, peer)
        } catch (e: Exception) {
            Log.w(TAG, "TCP tunnel to ${peer.cellularIp} failed: ${e.message}")
        }
    }

    /** Handle an incoming cellular TCP connection. */
    private suspend fun handleIncomingConnection(socket: Socket) {
        try {
            // A null result (EOF or bad length) closes the socket without a handshake.
            val firstFrame = readFrame(socket)
            if (firstFrame != null) {
                val payload = String(firstFrame)
                if (payload.startsWith("CHAZ-P2P-ID|")) {
                    // Identity frame: CHAZ-P2P-ID|nodeId|nodeName|networkId|meshIp
                    val parts = payload.split("|")
                    val remoteNodeId = parts.getOrNull(1) ?: ""
                    val remoteNodeName = parts.getOrNull(2) ?: ""
                    val remoteNetworkId = parts.getOrNull(3) ?: ""
                    val remoteMeshIp = parts.getOrNull(4) ?: ""
                    val remoteAddr = (socket.remoteSocketAddress as? InetSocketAddress)?.address?.hostAddress ?: ""
                    Log.i(TAG, "TCP P2P-ID: $remoteNodeId ($remoteNodeName) from $remoteAddr")
                    // Only a node of this network whose SMS beacon named this address gets a tunnel
                    if (remoteNetworkId != networkId || knownPeers.values.none { it.nodeId == remoteNodeId && it.cellularIp == remoteAddr }) {
                        socket.close()
                        return
                    }

                    // Reply with our identity
                    val idReply = "CHAZ-P2P-ID|$nodeId|$nodeName|$networkId|$meshIp"
                    // Our identity goes back before registration, so the dialing side's read loop
                    // sees it as its first frame.
                    sendFramed(socket, idReply.toByteArray())

                    // Notify callback of discovered peer
                    callback?.onPeerDiscovered(DiscoveredPeer(
                        peerId = remoteNodeId,
                        peerIdBytes = remoteNodeId.toByteArray(),
                        nodeName = remoteNodeName,
                        transportType = TransportType.CELLULAR,
                        address = remoteAddr,
                        linkQuality = LinkQuality(0.5f, 100L, 10_000_000L, transportType = TransportType.CELLULAR),
                        networkId = remoteNetworkId
                    ))

                    // The peer is keyed by its node id. The phone number stays empty because the
                    // tunnel itself does not carry one.
                    registerPeerSocket(remoteNodeId, socket, CellularPeerInfo(
                        phoneNumber = "", nodeId = remoteNodeId,
                        nodeName = remoteNodeName, networkId = remoteNetworkId,
                        cellularIp = remoteAddr,
                        meshIp = remoteMeshIp
                    ))
                    return
                }
                Log.w(TAG, "Expected P2P-ID, got: ${payload.take(50)}")
                socket.close()
            } else socket.close()
        } catch (e: Exception) {
            Log.e(TAG, "Incoming TCP error: ${e.message}")
            runCatching { socket.close() }
        }
    }

    /** Read a length-prefixed frame. Returns null on EOF or invalid length. */
    private fun readFrame(socket: Socket): ByteArray? {
        val ins = socket.getInputStream()
        val header = ByteArray(4)
        var offset = 0
        while (offset < 4) {
            val n = ins.read(header, offset, 4 - offset)
            if (n < 0) return null
            offset += n
        }
        // ByteBuffer reads the 4-byte header big-endian, matching sendFramed. Example: header
        // bytes 00 00 01 00 give a 256-byte frame.
        val size = java.nio.ByteBuffer.wrap(header).int
        // A size of zero, a negative size or one above 1,000,000 is treated like EOF, and callers
        // then end the connection.
        if (size <= 0 || size > 1_000_000) return null
        val frame = ByteArray(size)
        offset = 0
        // read may return fewer bytes than asked for, so it loops until the whole frame arrives.
        while (offset < size) {
            val n = ins.read(frame, offset, size - offset)
            if (n < 0) return null
            offset += n
        }
        return frame
    }

    /** Read loop for a registered TCP tunnel. */
    private suspend fun readLoop(peerId: String, socket: Socket) {
        Log.i(TAG, "Cellular read loop started: $peerId")
        try {
            // readFrame blocks, so closing the socket is what actually ends this loop.
            while (scope.isActive && !socket.isClosed) {
                val data = readFrame(socket) ?: break
                val payload = try { String(data) } catch (e: Exception) { "" }
                // ID frames, such as the reply to our own ID, are neither counted nor passed on.
                if (payload.startsWith("CHAZ-P2P-ID|")) continue // already handled
                updateStats(peerId, bytesReceived = data.size.toLong())
                callback?.onDataReceived(peerId, data, TransportType.CELLULAR)
            }
        } catch (e: Exception) {
            if (scope.isActive) Log.d(TAG, "Cellular read loop $peerId: ${e.message}")
        } finally {
            cleanupReader(peerId, socket)
            Log.i(TAG, "Cellular tunnel closed: $peerId")
        }
    }

    private fun cleanupReader(peerId: String, socket: Socket) {
        // A tunnel that a newer one for the same peer replaced leaves the peer to that one
        if (!peerSockets.remove(peerId, socket) && peerSockets.containsKey(peerId)) { runCatching { socket.close() }; return }
        activeReaders.remove(peerId)
        _connectedPeers.remove(peerId)
        runCatching { socket.close() }
        callback?.onConnectionStateChanged(peerId, false, TransportType.CELLULAR)
    }

    /**
     * Replacing a different socket closes the old one and clears the reader flag, so a loop starts
     * for the new socket. The old loop's cleanup then finds the newer socket and returns early.
     * Every registration resets the peer's stats.
     */
    private fun registerPeerSocket(peerId: String, socket: Socket, peer: CellularPeerInfo) {
        peerSockets[peerId]?.let { existing ->
            if (existing !== socket) { activeReaders.remove(peerId); runCatching { existing.close() } }
        }
        peerSockets[peerId] = socket
        _connectedPeers[peerId] = ConnectionStats(peerId = peerId, transportType = TransportType.CELLULAR,
            linkQuality = LinkQuality(0.5f, 100L, 10_000_000L, transportType = TransportType.CELLULAR))
        callback?.onConnectionStateChanged(peerId, true, TransportType.CELLULAR)
        if (activeReaders.putIfAbsent(peerId, true) == null) {
            scope.launch { readLoop(peerId, socket) }
        }
    }

    /**
     * Only peers with both a node id and a cellular IP are redialed, and only if no tunnel is held
     * under that node id.
     */
    private fun retryDisconnectedPeers() {
        knownPeers.values.forEach { peer ->
            if (peer.nodeId.isNotEmpty() && peer.cellularIp.isNotEmpty() && !peerSockets.containsKey(peer.nodeId)) {
                scope.launch { connectToPeer(peer) }
            }
        }
    }

    private fun sendFramed(socket: Socket, data: ByteArray) {
        // Locking on the socket keeps concurrent senders from interleaving one frame's header with
        // another frame's body.
        synchronized(socket) {
            val out = socket.getOutputStream()
            out.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(data); out.flush()
        }
    }

    /**
     * Creates the entry when none exists. Example: sending 100 bytes to a fresh peer gives
     * bytesSent 100 and packetsSent 1, while packetsReceived stays 0.
     */
    private fun updateStats(peerId: String, bytesSent: Long = 0, bytesReceived: Long = 0) {
        val existing = _connectedPeers[peerId] ?: ConnectionStats(peerId = peerId, transportType = TransportType.CELLULAR)
        _connectedPeers[peerId] = existing.copy(
            bytesSent = existing.bytesSent + bytesSent, bytesReceived = existing.bytesReceived + bytesReceived,
            packetsSent = existing.packetsSent + (if (bytesSent > 0) 1 else 0),
            packetsReceived = existing.packetsReceived + (if (bytesReceived > 0) 1 else 0),
            lastActivityMs = System.currentTimeMillis())
    }

    // ── Cellular Relay Support ──────────────────────────────────

    /** Connect to the cellular relay server. */
    suspend fun connectToRelay(host: String, port: Int = RELAY_PORT) {
        // An empty host is ignored.
        if (host.isEmpty()) return
        // All handlers are installed before connect so that no relay event arrives unhandled.
        relayClient.onDataReceived = { fromNodeId, data -> dispatchData(this, fromNodeId, data) }
        relayClient.onPeerJoined = { peerId, peerName ->
            _connectedPeers[peerId] = ConnectionStats(peerId = peerId, transportType = TransportType.CELLULAR,
                linkQuality = LinkQuality(0.5f, 50L, 50_000_000L, transportType = TransportType.CELLULAR))
            callback?.onPeerDiscovered(DiscoveredPeer(peerId = peerId, peerIdBytes = peerId.toByteArray(),
                nodeName = peerName, transportType = TransportType.CELLULAR,
                address = "relay:$host", linkQuality = LinkQuality(0.5f, 50L, 50_000_000L, transportType = TransportType.CELLULAR),
                networkId = networkId))
            callback?.onConnectionStateChanged(peerId, true, TransportType.CELLULAR)
        }
        relayClient.onPeerLeft = { peerId -> _connectedPeers.remove(peerId); callback?.onConnectionStateChanged(peerId, false, TransportType.CELLULAR) }
        // relayConnected is true only in the REGISTERED state, and it gates the relay paths in
        // sendData and broadcastData.
        relayClient.onStateChanged = { state -> relayConnected = state == CellularRelayClient.RelayState.REGISTERED; Log.i(TAG, "Relay state: $state") }
        relayClient.connect(host, port, nodeId = nodeId, nodeName = nodeName, networkId = networkId)
    }

    // ── SMS Signaling ──────────────────────────────────────────

    fun registerPeer(phoneNumber: String, name: String = "") {
        // Everything except '+' and digits is dropped, and at least 10 characters must remain.
        // Example: "(555) 010-9999" becomes "5550109999" and is accepted. An existing entry for
        // that number is replaced, losing its node id and IP.
        val clean = phoneNumber.replace("[^+0-9]".toRegex(), "")
        if (clean.length < 10) return
        knownPeers[clean] = CellularPeerInfo(phoneNumber = clean, nodeName = name)
        Log.i(TAG, "Registered cellular peer: $clean ($name)")
    }

    fun unregisterPeer(phoneNumber: String) {
        val clean = phoneNumber.replace("[^+0-9]".toRegex(), "")
        // Only forgets the number. Any tunnel already open to that peer stays open.
        knownPeers.remove(clean)
        Log.i(TAG, "Unregistered cellular peer: $clean")
    }

    fun getKnownPeers(): List<CellularPeerInfo> = knownPeers.values.toList()

    fun getLocalCellularIp(): String {
        return try {
            // Returns the first non-loopback IPv4 address on an interface whose name has one of
            // these prefixes. It returns "" when none exists or the lookup throws.
            NetworkInterface.getNetworkInterfaces().asSequence().firstNotNullOfOrNull { iface ->
                val n = iface.name.lowercase()
                if (n.startsWith("rmnet") || n.startsWith("wwan") || n.startsWith("ccmni") || n.startsWith("usb")) {
                    iface.inetAddresses.asSequence().firstNotNullOfOrNull { addr ->
                        if (!addr.isLoopbackAddress && addr is Inet4Address) addr.hostAddress else null
                    }
                } else null
            } ?: ""
        } catch (e: Exception) { Log.e(TAG, "Get cellular IP: ${e.message}"); "" }
    }

    fun buildSmsBeacon(isGatewayNode: Boolean = false): String {
        val cellularIp = getLocalCellularIp()
        val gw = if (isGatewayNode) "1" else "0"
        // The prefix is followed by seven pipe-separated fields. A field that itself contains '|'
        // shifts every later field for the parser.
        return "$SMS_PREFIX$nodeId|$nodeName|$networkId|$meshIp|$cellularIp|$DATA_PORT|$gw"
    }

    fun sendSmsBeacon(phoneNumber: String, isGatewayNode: Boolean = false) {
        val beacon = buildSmsBeacon(isGatewayNode)
        smsSender?.invoke(phoneNumber, beacon)
        Log.d(TAG, "SMS beacon → $phoneNumber")
    }

    fun parseSmsBeacon(message: String, fromPhoneNumber: String): CellularPeerInfo? {
        if (!message.startsWith(SMS_PREFIX)) return null
        val parts = message.split("|")
        // Splitting leaves the prefix word as part 0, so a complete beacon has at least 8 parts.
        // Any extra parts are ignored.
        if (parts.size < 8) return null
        return try { CellularPeerInfo(phoneNumber = fromPhoneNumber, nodeId = parts[1], nodeName = parts[2],
            networkId = parts[3], meshIp = parts[4], cellularIp = parts[5],
            dataPort = parts[6].toIntOrNull() ?: DATA_PORT, isGateway = parts[7] == "1",
            lastSeen = System.currentTimeMillis()) }
        catch (e: Exception) { Log.e(TAG, "Parse beacon: ${e.message}"); null }
    }

    fun handleIncomingSms(fromPhoneNumber: String, message: String) {
        val peer = parseSmsBeacon(message, fromPhoneNumber) ?: return
        Log.i(TAG, "SMS beacon from ${peer.nodeName} (${peer.phoneNumber}): " +
            "cellIP=${peer.cellularIp}, meshIP=${peer.meshIp}, gw=${peer.isGateway}")
        // Entries are keyed by the sender's number, so each beacon replaces that peer's record
        // used by retries and by the incoming-tunnel check.
        knownPeers[peer.phoneNumber] = peer

        // Peers without a node id are stored but not reported to the callback.
        if (peer.nodeId.isNotEmpty()) {
            callback?.onPeerDiscovered(
                DiscoveredPeer(
                    peerId = peer.nodeId,
                    peerIdBytes = peer.nodeId.toByteArray(),
                    nodeName = peer.nodeName,
                    transportType = TransportType.CELLULAR,
                    address = peer.cellularIp,
                    linkQuality = LinkQuality(0.5f, 100L, 10_000_000L,
                        transportType = TransportType.CELLULAR),
                    networkId = peer.networkId))
            onPeerDiscoveredViaSms?.invoke(peer)
        }
        // Attempt direct TCP tunnel
        if (peer.cellularIp.isNotEmpty() && !peerSockets.containsKey(peer.nodeId)) {
            scope.launch { connectToPeer(peer) }
        }
    }

    companion object {
        /** Data the relay brought from [peerId], handed to the transport's callback. */
        @JvmStatic
        fun dispatchData(transport: CellularTransport, peerId: String, data: ByteArray) {
            transport.updateStats(peerId, bytesReceived = data.size.toLong())
            transport.callback?.onDataReceived(peerId, data, TransportType.CELLULAR)
        }

        private const val TAG = "CHAZ-Cellular"
        /**
         * The server binds this port, and it is also the port advertised in beacons and the
         * fallback for unparsable beacon ports.
         */
        const val DATA_PORT = 19750
        private const val CONNECT_TIMEOUT_MS = 10_000
        const val SMS_PREFIX = "CHAZ|"
        const val RELAY_PORT = 19751
    }
}
