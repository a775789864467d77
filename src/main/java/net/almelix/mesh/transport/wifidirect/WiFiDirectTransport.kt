/*
 * Runs a mesh transport over Wi-Fi P2P: it advertises and finds peers through DNS-SD TXT records,
 * forms a P2P group with each peer it finds, and carries data as TCP frames on CHAZ_PORT. start
 * gets the P2P manager and channel, registers the broadcast receiver and launches the accept loop,
 * so advertising and discovery do nothing until it has run, because every manager call goes
 * through a null-safe call. Every TCP frame is a 4-byte big-endian length followed by the body,
 * and the first frame each side sends on a socket is an identity frame carrying its node ID and
 * name. The maps peerSockets, peerAddresses, addressToPeerId and _connectedPeers are shared by
 * read loops, accept handlers, sendData and group formation, and registerPeerSocket and the
 * readLoop finally block keep them consistent per peer. The TXT listener reads nodeId only when a
 * record arrives, so it uses whatever startAdvertising last stored.
 */
package net.almelix.mesh.transport.wifidirect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.util.Log

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import net.almelix.mesh.transport.ConnectionStats
import net.almelix.mesh.transport.DiscoveredPeer
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportCallback
import net.almelix.mesh.transport.TransportProvider
import net.almelix.mesh.transport.TransportType

/**
 * WiFi Direct (P2P) transport + DNS-SD peer discovery.
 *
 * Peers advertise their node ID, name, network ID and port in DNS-SD TXT records.
 * On discovery the lower node ID initiates the P2P connection; data then flows
 * over length-prefixed TCP frames on [CHAZ_PORT].
 */
@Suppress("DEPRECATION")
class WiFiDirectTransport(private val context: Context) : TransportProvider {

    override val type = TransportType.WIFI_DIRECT
    /**
     * Set true only after start finishes setup without throwing, and cleared by stop; start
     * returns at once while it is true.
     */
    private var isRunning = false
    override fun isRunning(): Boolean = isRunning

    /**
     * startDiscovery also replaces this callback with the one it is given.
     */
    override fun setCallback(callback: TransportCallback) { this.callback = callback }

    private var callback: TransportCallback? = null
    /**
     * manager and channel stay null until start runs, and they are also null if the device has no
     * P2P service, because the cast below uses as?.
     */
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null
    /**
     * Holds the loop that repeats discoverServices; both stopDiscovery and stop cancel it.
     */
    private var discoveryJob: Job? = null
    private var serverJob: Job? = null

    /**
     * SupervisorJob keeps one failing child, such as a read loop or an accept task, from
     * cancelling the others and the accept loop.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * At most one live socket per peer ID, because registerPeerSocket closes the previous socket
     * when a new one is registered for the same ID.
     */
    private val peerSockets = ConcurrentHashMap<String, Socket>()
    /**
     * Peer IP paired with CHAZ_PORT; sendData dials it when the peer has no live socket.
     */
    private val peerAddresses = ConcurrentHashMap<String, InetSocketAddress>()
    // IP address → peerId for connected sockets
    private val addressToPeerId = ConcurrentHashMap<String, String>()
    /**
     * Keyed by the remote node ID from TXT records; onGroupFormed falls back to its first key when
     * it cannot map the owner's IP.
     */
    internal val discoveredDevices = ConcurrentHashMap<String, WifiP2pDevice>()
    /**
     * True once a connect task has been launched for that peer; the entry stays until
     * clearCooldown or stop removes it.
     */
    internal val connectAttempted = ConcurrentHashMap<String, Boolean>()
    private val _connectedPeers = ConcurrentHashMap<String, ConnectionStats>()
    /**
     * toMap returns a snapshot copy, so callers never see later updates.
     */
    override fun getConnectedPeers(): Map<String, ConnectionStats> = _connectedPeers.toMap()
    /** Prevent double read loops — one per socket */
    private val activeReaders = ConcurrentHashMap<Int, Boolean>()

    private var serverSocket: ServerSocket? = null

    /**
     * Stays empty until startAdvertising stores the local identity.
     */
    private var nodeId = ""
    private var nodeName = ""
    private var networkId = ""

    // P2P group state
    internal var _isGroupOwner = false
    /**
     * Both group fields come from the latest connection-changed broadcast and are reset when the
     * group dissolves.
     */
    val isGroupOwner get() = _isGroupOwner
    var groupOwnerAddress: InetAddress? = null
        internal set

    override suspend fun start() {
        if (isRunning) return
        try {
            manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
            // Passing the main looper makes the manager deliver its listener callbacks on the main
            // thread.
            channel = manager?.initialize(context, context.mainLooper, null)

            receiver = WiFiDirectReceiver()
            context.registerReceiver(receiver, IntentFilter().apply {
                addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
            })

            // Start P2P TCP server
            serverJob = scope.launch {
                try {
                    // Binds on all local interfaces, so any P2P group address of this device
                    // reaches the server.
                    serverSocket = ServerSocket().apply {
                        // reuseAddress lets the bind succeed again after a restart while earlier
                        // connections on the port are still closing.
                        reuseAddress = true
                        bind(InetSocketAddress(CHAZ_PORT))
                    }
                    Log.i(TAG, "P2P TCP server on port $CHAZ_PORT")
                    while (isActive) {
                        // accept blocks here; stop closes the server socket, which makes accept
                        // throw and ends the loop through the catch.
                        val client = serverSocket?.accept() ?: break
                        client.tcpNoDelay = true
                        // Zero timeout keeps reads blocking without limit; handleAcceptedSocket
                        // sets its own 10-second limit for the handshake.
                        client.soTimeout = 0 // blocking reads
                        Log.i(TAG, "Incoming P2P TCP from ${client.remoteSocketAddress}")
                        // Each client is handled in its own child coroutine, so the loop can
                        // accept the next connection at once.
                        launch(block = WiFiDirectAcceptedSocketTask(this@WiFiDirectTransport, client))
                    }
                    // A stop that came while the socket was being bound found none to close: it is closed here
                    serverSocket?.close()
                } catch (e: Exception) {
                    // After stop cancels the job, isActive is false, so the exception raised by
                    // closing the socket is not logged as an error.
                    if (isActive) Log.e(TAG, "Server error: ${e.message}")
                }
            }

            isRunning = true
            Log.i(TAG, "WiFi Direct transport started")
        } catch (e: Exception) {
            // On failure isRunning stays false, so a later start call tries the whole setup again.
            Log.e(TAG, "Start failed: ${e.message}")
        }
    }

    override suspend fun stop() {
        // The flag is cleared first; then jobs are cancelled, the P2P group and discovery are torn
        // down, and sockets are closed, followed by the maps.
        isRunning = false
        discoveryJob?.cancel()
        serverJob?.cancel()
        try {
            manager?.let { mgr ->
                channel?.let {
                    mgr.removeGroup(it, null)
                    mgr.stopPeerDiscovery(it, null)
                }
            }
            // The surrounding try also catches the exception unregisterReceiver throws if the
            // receiver was never registered.
            receiver?.let { context.unregisterReceiver(it) }
        } catch (e: Exception) { Log.d(TAG, "Stop cleanup: ${e.message}") }
        // Cancelling serverJob does not interrupt a blocking accept; closing the socket here is
        // what unblocks it.
        serverSocket?.close()
        // Closing each socket makes its read loop fail and end; runCatching lets one failing close
        // leave the rest to run.
        peerSockets.values.forEach { runCatching { it.close() } }
        peerSockets.clear()
        peerAddresses.clear()
        addressToPeerId.clear()
        discoveredDevices.clear()
        connectAttempted.clear()
        activeReaders.clear()
        _connectedPeers.clear()
        Log.i(TAG, "WiFi Direct transport stopped")
    }

    // ── mDNS / DNS-SD Discovery ──

    override suspend fun startDiscovery(networkId: String, callback: TransportCallback) {
        this.callback = callback
        this.networkId = networkId

        // Listen for discovered CHAZ services
        val txtListener = WifiP2pManager.DnsSdTxtRecordListener { fullDomain, txtRecord, device ->
            val remoteNodeId = txtRecord["nodeId"]
            // Records without a nodeId key are ignored completely.
            if (remoteNodeId == null) return@DnsSdTxtRecordListener
            val remoteName = txtRecord["nodeName"] ?: device.deviceName
            // A missing networkId becomes an empty string, which then matches only when the local
            // networkId is also empty.
            val remoteNetwork = txtRecord["networkId"] ?: ""

            // Skips this device's own advertisement and peers of other networks, then reports the
            // peer before any connect attempt.
            if (remoteNodeId != nodeId && remoteNetwork == networkId) {
                Log.i(TAG, "NSD: $remoteName ($remoteNodeId) @ ${device.deviceAddress}")
                discoveredDevices[remoteNodeId] = device
                callback.onPeerDiscovered(
                    DiscoveredPeer(
                        peerId = remoteNodeId,
                        peerIdBytes = remoteNodeId.toByteArray(),
                        nodeName = remoteName,
                        transportType = TransportType.WIFI_DIRECT,
                        address = device.deviceAddress,
                        port = txtRecord["port"]?.toIntOrNull() ?: CHAZ_PORT,
                        linkQuality = LinkQuality(0.7f, 10L, 50_000_000L, transportType = TransportType.WIFI_DIRECT),
                        networkId = remoteNetwork,
                    )
                )
                // Lower node ID initiates so both don't try
                if (connectAttempted[remoteNodeId] != true && nodeId < remoteNodeId) {
                    // Marked before the launch, so the same TXT record received again in the next
                    // discovery round does not start a second task. For example, with IDs "a1" and
                    // "b2", only "a1" gets past the string comparison.
                    connectAttempted[remoteNodeId] = true
                    scope.launch(block = WiFiDirectDiscoveredPeerConnectTask(this@WiFiDirectTransport, device, remoteNodeId))
                }
            }
        }

        // Matches only instances that carry the prefix used in startAdvertising; matching
        // instances are only logged.
        val serviceListener = WifiP2pManager.DnsSdServiceResponseListener { instance, type, device ->
            if (instance.startsWith("CHAZ-")) {
                Log.d(TAG, "NSD service: $instance from ${device.deviceName}")
            }
        }

        manager?.setDnsSdResponseListeners(channel, serviceListener, txtListener)

        // Add a service discovery request to find CHAZ peers
        val request = WifiP2pDnsSdServiceRequest.newInstance()
        manager?.addServiceRequest(channel, request, object : WifiP2pManager.ActionListener {
            override fun onSuccess() { Log.d(TAG, "Service request added") }
            override fun onFailure(reason: Int) { Log.w(TAG, "Add service request failed: $reason") }
        })

        // Continuously discover
        discoveryJob = scope.launch {
            while (isActive) {
                manager?.discoverServices(channel, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {}
                    override fun onFailure(reason: Int) { Log.d(TAG, "Service discovery failed: $reason") }
                })
                delay(3000)
            }
        }
    }

    override suspend fun stopDiscovery() {
        discoveryJob?.cancel()
        // The response listeners and connectAttempted entries are left as they are, so discovery
        // started again only reports peers.
        manager?.clearServiceRequests(channel, null)
    }

    // ── mDNS / DNS-SD Advertising ──

    override suspend fun startAdvertising(nodeId: String, nodeName: String, networkId: String) {
        // These three values feed the TXT record, every identity frame, and the self and ordering
        // checks in the discovery listener.
        this.nodeId = nodeId
        this.nodeName = nodeName
        this.networkId = networkId

        val txtMap = mapOf(
            "nodeId" to nodeId,
            "nodeName" to nodeName,
            "networkId" to networkId,
            "port" to CHAZ_PORT.toString(),
        )

        // For node "n1" named "tab", the instance name is "CHAZ-n1-tab", which passes the prefix
        // check in serviceListener.
        val serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(
            "CHAZ-${nodeId}-${nodeName}",
            "_chaz._tcp",
            txtMap
        )

        manager?.addLocalService(channel, serviceInfo, WiFiDirectAddLocalServiceListener())
    }

    override suspend fun stopAdvertising() {
        // Removes every local service registered on this channel, not just the one added by
        // startAdvertising.
        manager?.clearLocalServices(channel, null)
    }

    // ── Data Transfer ──

    override suspend fun sendData(peerId: String, data: ByteArray): Boolean {
        // Try existing socket first — but check if it's still alive
        val existingSocket = peerSockets[peerId]
        // A live socket is used first; if the write fails, this call returns false without
        // dialing, and the next call finds no socket and dials peerAddresses.
        if (existingSocket != null && !existingSocket.isClosed && existingSocket.isConnected) {
            return try {
                sendFramed(existingSocket, data)
                updateStats(peerId, bytesSent = data.size.toLong())
                Log.d(TAG, ">>> SENT ${data.size}B to $peerId")
                true
            } catch (e: Exception) {
                Log.d(TAG, "Socket to $peerId broken: ${e.message}")
                // The socket, its reader entry and the socket itself are all dropped here.
                peerSockets.remove(peerId)
                activeReaders.remove(existingSocket.hashCode())
                runCatching { existingSocket.close() }
                false
            }
        }
        val address = peerAddresses[peerId]
        if (address != null) {
            // Reached only when there is no usable socket; it needs an address learned from an
            // earlier registration.
            val socket = Socket()
            try {
                socket.tcpNoDelay = true
                socket.soTimeout = 0
                // Waits at most 5 seconds for the TCP connect.
                socket.connect(address, 5000)
                // The identity frame goes first so the acceptor's handshake can register this
                // socket under our node ID.
                val identifyMsg = "$P2P_IDENTIFY_PREFIX${this.nodeId}|${this.nodeName}"
                sendFramed(socket, identifyMsg.toByteArray())
                // Registered before the data is sent, so the read loop starts and takes the peer's
                // identity reply as an identity frame instead of passing it on as data.
                registerPeerSocket(peerId, socket)
                sendFramed(socket, data)
                updateStats(peerId, bytesSent = data.size.toLong())
                Log.i(TAG, ">>> New P2P connection to $peerId at $address")
                return true
            } catch (e: Exception) {
                Log.e(TAG, "Connect to $peerId failed: ${e.message}")
                runCatching { socket.close() }
                return false
            }
        }
        Log.w(TAG, "No address for peer $peerId — sendData failed")
        return false
    }

    override suspend fun broadcastData(data: ByteArray) {
        // The union lets peers known only by address be dialed as well; a set removes IDs present
        // in more than one map.
        val ids = (_connectedPeers.keys + peerSockets.keys + peerAddresses.keys).toSet()
        for (id in ids) {
            try { sendData(id, data) } catch (e: Exception) { Log.d(TAG, "Broadcast to $id: ${e.message}") }
        }
    }

    override fun getConnectionStats(peerId: String): ConnectionStats? = _connectedPeers[peerId]
    override fun getLinkQuality(peerId: String): LinkQuality? = _connectedPeers[peerId]?.linkQuality

    /** Get the network address (IP + port of CHAZ TCP server) for a peer */
    fun getPeerNetworkAddress(peerId: String): InetSocketAddress? = peerAddresses[peerId]

    /** Clear connection cooldown so a reconnect can be attempted immediately */
    fun clearCooldown(peerId: String) {
        // Only the connect mark is cleared; sockets and stats stay as they are.
        connectAttempted.remove(peerId)
    }

    // ── Internal ──

    private fun registerPeerSocket(nodeId: String, socket: Socket) {
        // Close old socket for same peer to prevent duplicates
        val old = peerSockets[nodeId]
        // Registering the same socket again keeps it open instead of closing it.
        if (old != null && old !== socket) {
            activeReaders.remove(old.hashCode())
            // Closing the old socket ends its read loop, whose finally sees that peerSockets now
            // holds this socket and leaves the peer's entries alone.
            runCatching { old.close() }
        }
        peerSockets[nodeId] = socket
        // CHAZ_PORT is stored instead of the remote port, because an accepted socket's remote port
        // is the peer's outgoing port, not its server port.
        peerAddresses[nodeId] = InetSocketAddress(socket.inetAddress, CHAZ_PORT)
        // IP → peerId mapping
        val ip = socket.inetAddress?.hostAddress ?: ""
        addressToPeerId[ip] = nodeId
        // Fresh stats replace any earlier counters for this peer.
        _connectedPeers[nodeId] = ConnectionStats(nodeId, TransportType.WIFI_DIRECT,
            linkQuality = LinkQuality(0.7f, 10L, 50_000_000L, transportType = TransportType.WIFI_DIRECT))
        callback?.onConnectionStateChanged(nodeId, true, TransportType.WIFI_DIRECT)
        // putIfAbsent returns null only for the first registration of this socket hash, so a
        // socket never gets two read loops.
        if (activeReaders.putIfAbsent(socket.hashCode(), true) == null) {
            scope.launch { readLoop(nodeId, socket) }
        }
    }

    /**
     * Reads frames until EOF, a bad length, an error or scope cancellation. Identity frames can
     * move the connection to a new peer ID; every other frame is counted and passed to the
     * callback.
     */
    private suspend fun readLoop(nodeId: String, socket: Socket) {
        // Starts as the ID given at registration and changes if the peer's identity frame names a
        // different one.
        var currentNodeId = nodeId
        val remoteIp = socket.inetAddress?.hostAddress ?: ""
        Log.i(TAG, "Read loop started for $currentNodeId ($remoteIp)")
        try {
            val input = socket.getInputStream()
            while (scope.isActive && socket.isConnected && !socket.isClosed) {
                // Read the 4-byte big-endian length prefix, then the frame body
                val lenBuf = ByteArray(4); var off = 0
                // read may return fewer bytes than asked, so it loops until all 4 arrive; EOF
                // breaks the inner loop, and the check below ends the outer one.
                while (off < 4) { val bytesRead = input.read(lenBuf, off, 4 - off); if (bytesRead < 0) { Log.d(TAG, "EOF from $currentNodeId"); break }; off += bytesRead }
                if (off < 4) break
                // ByteBuffer reads big-endian by default: bytes 00 00 01 00 give a length of 256.
                val len = ByteBuffer.wrap(lenBuf).int
                // Reject bad frame lengths and close the connection
                if (len <= 0 || len > 1_000_000) {
                    Log.w(TAG, "Bad frame $len from $currentNodeId — closing connection")
                    break
                }
                val pkt = ByteArray(len); off = 0
                // The body is filled the same way; EOF partway through ends the loop.
                while (off < len) { val bc = input.read(pkt, off, len - off); if (bc < 0) break; off += bc }
                if (off < len) break
                // Check if this is a post-connection identity frame
                val msgStr = try { String(pkt, Charsets.UTF_8) } catch (_: Exception) { "" }
                if (msgStr.startsWith(P2P_IDENTIFY_PREFIX)) {
                    // "CHAZ-P2P-ID|abc|tab" splits into three parts, so index 1 is the peer ID and
                    // index 2 is the name.
                    val parts = msgStr.split("|")
                    val realPeerId = parts.getOrNull(1)
                    val realName = parts.getOrNull(2) ?: ""
                    // Replaces a placeholder ID, such as one set in onGroupFormed, with the peer's
                    // real ID: the old entries are removed, new ones are added, and the connection
                    // is reported under the new ID.
                    if (realPeerId != null && realPeerId != currentNodeId) {
                        Log.i(TAG, "P2P-ID: $realPeerId ($realName) — was $currentNodeId")
                        peerSockets.remove(currentNodeId); _connectedPeers.remove(currentNodeId)
                        currentNodeId = realPeerId
                        peerSockets[currentNodeId] = socket
                        peerAddresses[currentNodeId] = InetSocketAddress(socket.inetAddress, CHAZ_PORT)
                        addressToPeerId[remoteIp] = currentNodeId
                        _connectedPeers[currentNodeId] = ConnectionStats(currentNodeId, TransportType.WIFI_DIRECT,
                            linkQuality = LinkQuality(0.7f, 10L, 50_000_000L, transportType = TransportType.WIFI_DIRECT))
                        callback?.onConnectionStateChanged(currentNodeId, true, TransportType.WIFI_DIRECT)
                    } else if (realPeerId != null) {
                        Log.i(TAG, "P2P-ID confirmed: $realPeerId ($realName)")
                    }
                } else {
                    // Only non-identity frames count toward received traffic.
                    updateStats(currentNodeId, bytesReceived = pkt.size.toLong())
                    Log.d(TAG, "<<< RECV ${pkt.size}B from $currentNodeId")
                    callback?.onDataReceived(currentNodeId, pkt, TransportType.WIFI_DIRECT)
                }
            }
        } catch (e: Exception) {
            // Failures after scope cancellation are not logged.
            if (scope.isActive) Log.d(TAG, "Read loop $currentNodeId ended: ${e.message}")
        } finally {
            activeReaders.remove(socket.hashCode())
            // A socket that a newer one for the same peer replaced leaves the peer's entries to that one
            val replaced = !peerSockets.remove(currentNodeId, socket) && peerSockets.containsKey(currentNodeId)
            if (!replaced) _connectedPeers.remove(currentNodeId)
            runCatching { socket.close() }
            // A disconnect is reported only for the socket that was the peer's current one.
            if (!replaced) callback?.onConnectionStateChanged(currentNodeId, false, TransportType.WIFI_DIRECT)
            Log.i(TAG, "Read loop ended for $currentNodeId")
        }
    }

    /** Handle an accepted socket — perform P2P-ID handshake, then register and read */
    internal suspend fun handleAcceptedSocket(socket: Socket) {
        val remoteIp = socket.inetAddress?.hostAddress ?: ""
        // The known ID is only logged; registration uses the ID from the handshake.
        val knownPeerId = addressToPeerId[remoteIp]
        Log.i(TAG, "Accepted socket from $remoteIp (known: $knownPeerId)")

        // Perform handshake: wait for their ID, reply with ours
        try {
            val input = socket.getInputStream()

            // Read their first frame — should be P2P-ID (10s timeout)
            val lenBuf = ByteArray(4); var off = 0
            // A SocketTimeoutException after 10 seconds of silence is caught below, and the socket
            // is closed.
            socket.soTimeout = 10000
            while (off < 4) { val bc = input.read(lenBuf, off, 4 - off); if (bc < 0) { Log.d(TAG, "EOF before handshake from $remoteIp"); socket.close(); return }; off += bc }
            val len = ByteBuffer.wrap(lenBuf).int
            // Handshake frames are capped at 10000 bytes, much lower than the 1,000,000-byte cap
            // on data frames.
            if (len <= 0 || len > 10000) { Log.w(TAG, "Bad handshake frame $len from $remoteIp"); socket.close(); return }
            val pkt = ByteArray(len); off = 0
            while (off < len) { val bc = input.read(pkt, off, len - off); if (bc < 0) { socket.close(); return }; off += bc }
            // Reads go back to blocking without limit once the handshake frame is in.
            socket.soTimeout = 0

            val msgStr = String(pkt, Charsets.UTF_8)
            if (msgStr.startsWith(P2P_IDENTIFY_PREFIX)) {
                val parts = msgStr.split("|")
                // Without an ID field the peer is registered as "unknown-" plus its IP.
                val remotePeerId = parts.getOrNull(1) ?: "unknown-$remoteIp"
                val remoteName = parts.getOrNull(2) ?: ""
                Log.i(TAG, "P2P-ID from $remoteIp: $remotePeerId ($remoteName)")

                // Reply with our ID
                val replyMsg = "$P2P_IDENTIFY_PREFIX$nodeId|$nodeName"
                // The reply is sent before registration, so it reaches the peer before any data
                // this side sends on the socket.
                sendFramed(socket, replyMsg.toByteArray())
                Log.i(TAG, "Sent P2P-ID reply to $remotePeerId")

                registerPeerSocket(remotePeerId, socket)
            } else {
                Log.w(TAG, "Expected P2P-ID, got: ${msgStr.take(50)} from $remoteIp")
                socket.close()
                return
            }

            // Wait while the read loop for this socket is active
            while (scope.isActive && activeReaders.containsKey(socket.hashCode())) { delay(1000) }
        } catch (e: Exception) {
            Log.d(TAG, "Accepted socket $remoteIp error: ${e.message}")
            runCatching { socket.close() }
        }
    }

    /**
     * The result of removeGroup goes to WiFiDirectRemoveGroupListener, which is given the peer ID,
     * this transport and the device.
     */
    internal fun connectToDevice(device: WifiP2pDevice, peerId: String) {
        // Remove any existing P2P group before connecting
        manager?.removeGroup(channel, WiFiDirectRemoveGroupListener(peerId, this, device))
    }

    internal fun actuallyConnect(device: WifiP2pDevice, peerId: String) {
        val config = WifiP2pConfig().apply {
            deviceAddress = device.deviceAddress
            // Uses push-button WPS setup.
            wps.setup = WpsInfo.PBC
            // Intent 15 asks to be group owner and 0 asks not to be. The lower ID, which initiates
            // from discovery, gets 0, so the higher-ID peer becomes owner and the initiator dials
            // it in onGroupFormed.
            groupOwnerIntent = if (nodeId.compareTo(peerId) >= 0) 15 else 0
        }
        Log.i(TAG, "Connecting to ${device.deviceName} (${device.deviceAddress})")
        manager?.connect(channel, config, WiFiDirectConnectListener(peerId, this))
    }

    private fun onGroupFormed(info: WifiP2pInfo) {
        _isGroupOwner = info.isGroupOwner
        groupOwnerAddress = info.groupOwnerAddress
        val remoteHost = groupOwnerAddress?.hostAddress ?: "unknown"
        Log.i(TAG, "P2P group formed! Owner: $_isGroupOwner, ownerAddr: $remoteHost")

        // Group client: connect TCP to group owner
        if (!_isGroupOwner && groupOwnerAddress != null) {
            scope.launch {
                delay(300)
                val socket = Socket()
                try {
                    socket.tcpNoDelay = true
                    socket.soTimeout = 0
                    // Dials the owner's P2P address at CHAZ_PORT, with a 5-second limit.
                    socket.connect(InetSocketAddress(groupOwnerAddress, CHAZ_PORT), 5000)
                    Log.i(TAG, "TCP connected to group owner at $remoteHost")

                    // Auto-identify so group owner can map this connection to peerId
                    val identifyMsg = "$P2P_IDENTIFY_PREFIX$nodeId|$nodeName"
                    sendFramed(socket, identifyMsg.toByteArray())

                    // Use the owner's IP to find an approximate peerId
                    // The actual ID will come in the identify reply
                    val peerId = addressToPeerId[remoteHost] ?: discoveredDevices.keys.firstOrNull() ?: "p2p-owner-$remoteHost"
                    registerPeerSocket(peerId, socket)
                    Log.i(TAG, "Group client connected: $peerId at $remoteHost")
                } catch (e: Exception) {
                    Log.e(TAG, "Group client TCP failed: ${e.message}")
                    runCatching { socket.close() }
                }
            }
        } else {
            Log.i(TAG, "Group owner — waiting for client TCP on :$CHAZ_PORT")
        }
    }

    /**
     * Locks on the socket so concurrent senders cannot interleave one frame's prefix with another
     * frame's body. A 5-byte payload goes out as 00 00 00 05 followed by the 5 bytes.
     */
    private fun sendFramed(socket: Socket, data: ByteArray) {
        synchronized(socket) {
            val out = socket.getOutputStream()
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(data); out.flush()
        }
    }

    /**
     * Creates stats for an unknown peer, adds the byte counts, and counts a packet only for a
     * non-zero byte count; for example, updateStats(id, bytesSent = 12) adds 12 bytes and one sent
     * packet.
     */
    private fun updateStats(nodeId: String, bytesSent: Long = 0, bytesReceived: Long = 0) {
        val s = _connectedPeers[nodeId] ?: ConnectionStats(nodeId, TransportType.WIFI_DIRECT)
        _connectedPeers[nodeId] = s.copy(
            bytesSent = s.bytesSent + bytesSent, bytesReceived = s.bytesReceived + bytesReceived,
            packetsSent = s.packetsSent + if (bytesSent > 0) 1 else 0,
            packetsReceived = s.packetsReceived + if (bytesReceived > 0) 1 else 0,
            lastActivityMs = System.currentTimeMillis(),
        )
    }

    /**
     * Runs on the main thread, where registerReceiver delivers broadcasts by default.
     */
    private inner class WiFiDirectReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    val enabled = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                    Log.i(TAG, "P2P: ${if (enabled) "enabled" else "disabled"}")
                }
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                    Log.d(TAG, "P2P peers changed")
                }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    val info = intent.getParcelableExtra<WifiP2pInfo>(WifiP2pManager.EXTRA_WIFI_P2P_INFO)
                    // A missing info extra is treated the same as a dissolved group.
                    if (info?.groupFormed == true) {
                        onGroupFormed(info)
                    } else {
                        Log.i(TAG, "P2P group dissolved")
                        // Only the group fields are reset; sockets stay until their read loops end
                        // on their own.
                        _isGroupOwner = false; groupOwnerAddress = null
                    }
                }
                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {}
            }
        }
    }

    companion object {
        private const val TAG = "CHAZ-WiFiDirect"
        /**
         * Used both for the server bind and for every outbound dial and stored peer address.
         */
        const val CHAZ_PORT = 19732
        /**
         * Identity frames are this prefix followed by nodeId, "|" and nodeName.
         */
        private const val P2P_IDENTIFY_PREFIX = "CHAZ-P2P-ID|"
    }
}
