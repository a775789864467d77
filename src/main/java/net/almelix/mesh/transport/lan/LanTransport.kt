/*
 * Runs a local-network peer transport: UDP beacons announce this node and are parsed into known
 * peers, and TCP connections carry length-prefixed frames. startAdvertising sends a beacon every
 * two seconds to each beacon address. startDiscovery receives beacons and records each peer's
 * address in peerAddresses and addressToPeerId. sendData reuses or opens an outgoing socket to
 * that recorded address and writes through sendFramed. start runs a TCP server whose accepted
 * sockets go to LanIncomingConnectionTask; handleIncomingConnection reads frames, resolves the
 * sender and passes data to the callback. The maps are concurrent because IO coroutines read and
 * write them at the same time, and discovery filters on nodeId and networkId, which are empty
 * until startAdvertising or startDiscovery sets them.
 */
package net.almelix.mesh.transport.lan

import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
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
 * LAN transport layer for local network mesh networking.
 *
 * Uses UDP broadcast for discovery and TCP sockets for reliable local connections.
 * Implements automatic peer discovery via broadcast and multicast and keeps
 * persistent outgoing connections per peer.
 */
class LanTransport(
    private val discoveryPort: Int = 19730,
    private val dataPort: Int = 19731,
    private val beaconAddresses: List<String> = listOf("255.255.255.255", "224.0.0.167")
) : TransportProvider {

    override val type: TransportType = TransportType.LAN

    /**
     * start reads this flag so that a second call does nothing; stop clears it, and because scope
     * is never cancelled, start can launch its listener again afterwards.
     */
    private var isRunning: Boolean = false
    override fun isRunning(): Boolean = isRunning

    /**
     * Either setCallback or startDiscovery sets this, and the later call wins; while it is null,
     * events are dropped through the safe calls.
     */
    private var callback: TransportCallback? = null
    private var discoveryJob: Job? = null
    private var listenerJob: Job? = null
    private var broadcastJob: Job? = null

    /**
     * Blocking accept and receive calls do not respond to coroutine cancellation, so these sockets
     * are kept in fields to be closed. Closing them makes the blocked call throw and ends its
     * loop.
     */
    private var serverSocket: ServerSocket? = null
    private var discoverySocket: DatagramSocket? = null

    /**
     * Discovery fills this map when a beacon arrives, and updateStats fills it on traffic. It
     * therefore also lists peers with no open socket. getConnectedPeers returns a copy made by
     * toMap.
     */
    private val _connectedPeers = ConcurrentHashMap<String, ConnectionStats>()
    override fun getConnectedPeers(): Map<String, ConnectionStats> = _connectedPeers.toMap()

    /**
     * SupervisorJob keeps a failing child, such as one incoming connection, from cancelling the
     * listener or discovery. Dispatchers.IO suits the blocking socket calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Active sockets keyed by peerId — persistent outgoing connections
    private val outgoingSockets = ConcurrentHashMap<String, Socket>()

    // Discovered peer addresses keyed by peerId
    private val peerAddresses = ConcurrentHashMap<String, InetSocketAddress>()

    // Reverse map: IP address string -> peerId (for resolving incoming connections)
    private val addressToPeerId = ConcurrentHashMap<String, String>()

    /**
     * These identity fields go into every beacon and are compared with incoming beacons. Until
     * set, they hold empty strings.
     */
    private var nodeId: String = ""
    private var nodeName: String = ""
    private var networkId: String = ""

    override fun setCallback(callback: TransportCallback) {
        this.callback = callback
    }

    override suspend fun start() {
        if (isRunning) return
        isRunning = true

        // Start TCP server for incoming connections
        Log.i("CHAZ-LAN", "LAN transport starting on discovery=$discoveryPort, data=$dataPort")

        // Start TCP listener
        listenerJob = scope.launch {
            try {
                // The socket is created unbound so that reuseAddress can be set before bind, since
                // the option only takes effect when set before binding.
                serverSocket = ServerSocket()
                serverSocket?.reuseAddress = true
                serverSocket?.bind(InetSocketAddress(dataPort))
                Log.i("CHAZ-LAN", "TCP server listening on port $dataPort")

                while (isActive) {
                    try {
                        val client = serverSocket?.accept() ?: break
                        // Each client runs in its own child coroutine of the listener, so one slow
                        // connection does not hold up accept.
                        launch(block = LanIncomingConnectionTask(this@LanTransport, client))
                    } catch (e: IOException) {
                        // stop cancels the job before it closes the socket, so the accept failure
                        // caused by closing finds isActive false and logs nothing. The loop then
                        // ends.
                        if (isActive) Log.e("CHAZ-LAN", "Accept error: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                // A bind failure, such as the port already being in use, ends up here and ends the
                // listener.
                Log.e("CHAZ-LAN", "TCP server failed: ${e.message}")
            }
        }
    }

    override suspend fun stop() {
        // Jobs are cancelled before sockets are closed so that the resulting socket exceptions are
        // seen while inactive and are not logged. peerAddresses is not cleared, so sendData can
        // still reach peers discovered before stop.
        isRunning = false
        discoveryJob?.cancel()
        listenerJob?.cancel()
        broadcastJob?.cancel()

        discoverySocket?.close()
        serverSocket?.close()

        // runCatching lets the loop close every remaining socket even if one close throws.
        outgoingSockets.values.forEach { runCatching { it.close() } }
        outgoingSockets.clear()
        addressToPeerId.clear()
        _connectedPeers.clear()
        Log.i("CHAZ-LAN", "LAN transport stopped")
    }

    override suspend fun startDiscovery(networkId: String, callback: TransportCallback) {
        this.callback = callback
        // handleDiscoveryPacket filters against whichever networkId was set last, by this call or
        // by startAdvertising.
        this.networkId = networkId

        discoveryJob = scope.launch {
            try {
                // MulticastSocket(null) is unbound, so reuseAddress can be set before bind; the
                // multicast type is needed for joinGroup.
                discoverySocket = MulticastSocket(null)
                discoverySocket?.reuseAddress = true
                discoverySocket?.bind(InetSocketAddress(discoveryPort))
                discoverySocket?.broadcast = true
                // Join the multicast beacon addresses (224.0.0.167 by default), so their beacons arrive too
                for (beacon in beaconAddresses) runCatching {
                    val group = InetAddress.getByName(beacon)
                    if (group.isMulticastAddress) (discoverySocket as MulticastSocket).joinGroup(group)
                }

                Log.i("CHAZ-LAN", "Discovery listening on UDP $discoveryPort")

                // The buffer is reused for every packet; a datagram longer than 1024 bytes is cut
                // to that size. handleDiscoveryPacket copies the bytes into a String before the
                // next receive.
                val buffer = ByteArray(1024)
                while (isActive) {
                    try {
                        val packet = DatagramPacket(buffer, buffer.size)
                        // This call blocks; stopDiscovery cancels the job and then closes the
                        // socket, so receive throws and the loop exits.
                        discoverySocket?.receive(packet)
                        handleDiscoveryPacket(packet)
                    } catch (e: Exception) {
                        if (isActive) Log.d("CHAZ-LAN", "Discovery receive: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                Log.e("CHAZ-LAN", "Discovery failed: ${e.message}")
            }
        }
    }

    override suspend fun stopDiscovery() {
        discoveryJob?.cancel()
        discoverySocket?.close()
    }

    override suspend fun startAdvertising(nodeId: String, nodeName: String, networkId: String) {
        this.nodeId = nodeId
        this.nodeName = nodeName
        this.networkId = networkId

        broadcastJob = scope.launch {
            while (isActive) {
                try {
                    broadcastDiscovery()
                } catch (e: Exception) {
                    Log.d("CHAZ-LAN", "Broadcast error: ${e.message}")
                }
                // delay is the cancellation point where stopAdvertising ends this loop.
                delay(2000)
            }
        }
    }

    override suspend fun stopAdvertising() {
        broadcastJob?.cancel()
    }

    override suspend fun sendData(peerId: String, data: ByteArray): Boolean {
        // Try persistent outgoing socket first
        val existing = outgoingSockets[peerId]
        // An existing socket is used first. If the write fails, it is dropped and the method falls
        // through to one reconnect attempt within the same call.
        if (existing != null && !existing.isClosed && existing.isConnected) {
            try {
                sendFramed(existing, data)
                updateStats(peerId, bytesSent = data.size.toLong())
                return true
            } catch (e: Exception) {
                Log.d("CHAZ-LAN", "Outgoing socket to $peerId broken: ${e.message}")
                outgoingSockets.remove(peerId)
                runCatching { existing.close() }
            }
        }

        // If no outgoing socket or it broke, try to connect via discovered address
        val address = peerAddresses[peerId]
        if (address != null) {
            return try {
                // The 5000 ms connect timeout bounds connecting, and soTimeout bounds reads.
                // tcpNoDelay sends small frames without waiting to batch them.
                val socket = Socket().apply {
                    tcpNoDelay = true
                    soTimeout = 10_000
                    connect(address, 5_000)
                }
                // The socket is stored so that the next sendData to this peer reuses it.
                outgoingSockets[peerId] = socket
                sendFramed(socket, data)
                updateStats(peerId, bytesSent = data.size.toLong())
                Log.d("CHAZ-LAN", "New outgoing connection to $peerId at $address")
                true
            } catch (e: Exception) {
                Log.e("CHAZ-LAN", "Send to $peerId failed: ${e.message}")
                false
            }
        }

        // Reached when the peer has neither a usable socket nor a beacon address.
        Log.w("CHAZ-LAN", "No address for peer $peerId — not yet discovered")
        return false
    }

    override suspend fun broadcastData(data: ByteArray) {
        // The keys include peers known only from beacons, so each send may open a new connection.
        // The Boolean results are ignored.
        for (peerId in _connectedPeers.keys) {
            sendData(peerId, data)
        }
    }

    override fun getConnectionStats(peerId: String): ConnectionStats? {
        return _connectedPeers[peerId]
    }

    override fun getLinkQuality(peerId: String): LinkQuality? {
        return _connectedPeers[peerId]?.linkQuality
    }

    /**
     * Get the discovered network address for a peer.
     */
    fun getPeerNetworkAddress(peerId: String): InetSocketAddress? {
        return peerAddresses[peerId]
    }

    private fun broadcastDiscovery() {
        // The beacon has five pipe-separated fields. For example, nodeId "a1", name "Tab",
        // networkId "n" and port 19731 give "CHAZ-DISC|a1|Tab|n|19731". toByteArray encodes the
        // text as UTF-8.
        val msg = "CHAZ-DISC|$nodeId|$nodeName|$networkId|$dataPort"
        val data = msg.toByteArray()

        // Limited broadcast and multicast by default (config.discoveryBeaconAddresses)
        for (beacon in beaconAddresses) {
            try {
                // A fresh socket is used for each address and each beacon; use closes it even on
                // failure. The broadcast flag is required to send to the broadcast address. The
                // per-address try lets one failure leave the other addresses unaffected.
                DatagramSocket().use { it.apply {
                    broadcast = true
                    send(DatagramPacket(data, data.size, InetAddress.getByName(beacon), discoveryPort))
                    close()
                } }
            } catch (e: Exception) {
                Log.d("CHAZ-LAN", "Broadcast to $beacon failed: ${e.message}")
            }
        }
    }

    private fun handleDiscoveryPacket(packet: DatagramPacket) {
        // Only packet.length bytes are decoded as UTF-8, which ignores leftover bytes from
        // earlier, longer packets in the shared buffer.
        val data = String(packet.data, 0, packet.length)
        if (!data.startsWith("CHAZ-DISC|")) return

        val parts = data.split("|")
        // Fields after the fifth are ignored, and packets with fewer than five fields are dropped.
        if (parts.size < 5) return

        val peerId = parts[1]
        val peerName = parts[2]
        val peerNetworkId = parts[3]
        val dataPortStr = parts[4]
        // A port that is not a number falls back to this node's own dataPort. For example,
        // "CHAZ-DISC|b2|Phone|n|x" gives 19731 with the defaults.
        val peerPort = dataPortStr.toIntOrNull() ?: dataPort

        // Don't discover ourselves
        if (peerId == nodeId) return

        // Only discover peers on same network
        if (peerNetworkId != networkId) return

        val address = packet.address
        // Each beacon overwrites the address, so a peer that changes IP is followed. Entries for
        // its old IP stay in addressToPeerId.
        peerAddresses[peerId] = InetSocketAddress(address, peerPort)
        addressToPeerId[address.hostAddress ?: address.toString()] = peerId

        // The link quality here is a fixed value set in code, not a measurement.
        val discovered = DiscoveredPeer(
            peerId,
            peerId.toByteArray(),
            nodeName = peerName,
            transportType = TransportType.LAN,
            address = address.hostAddress ?: "",
            port = peerPort,
            linkQuality = LinkQuality(signalStrength = 0.8f, latencyMs = 5L,
                    bandwidthBps = 100_000_000L,
                    transportType = TransportType.LAN
                ),
            networkId = peerNetworkId
        )

        // This entry makes the peer appear in getConnectedPeers and in broadcastData.
        _connectedPeers[peerId] = ConnectionStats(
            peerId = peerId,
            transportType = TransportType.LAN,
            linkQuality = discovered.linkQuality
        )

        // This fires for every beacon received, so a peer is reported again about every two
        // seconds while it keeps advertising.
        callback?.onPeerDiscovered(discovered)
    }

    /**
     * Handle an incoming TCP connection — read framed messages until socket closes.
     * Resolves the peerId from the first message received if it is not known yet.
     */
    internal suspend fun handleIncomingConnection(socket: Socket) {
        val remoteIp = socket.inetAddress?.hostAddress ?: ""
        Log.i("CHAZ-LAN", "Incoming TCP from $remoteIp:${socket.port}")
        // This first guess comes from the reverse map that discovery fills, keyed by the sender's
        // IP.
        var resolvedPeerId = addressToPeerId[remoteIp]

        try {
            val input = socket.getInputStream()
            while (socket.isConnected && !socket.isClosed) {
                // Read 4-byte length prefix
                val lenBuf = ByteArray(4)
                var read = 0
                // InputStream.read may return fewer bytes than asked for, so the read loops until
                // all four header bytes arrive. A result below zero means end of stream.
                while (read < 4) {
                    val n = input.read(lenBuf, read, 4 - read)
                    if (n < 0) {
                        Log.d("CHAZ-LAN", "Incoming connection from $remoteIp closed (EOF on length)")
                        return
                    }
                    read += n
                }
                // ByteBuffer is big-endian by default, which matches sendFramed. For example, the
                // bytes 00 00 01 00 give 256.
                val length = ByteBuffer.wrap(lenBuf).int

                // The length is read as a signed int, so a header with the high bit set is
                // negative and rejected. The upper bound caps the size of the buffer allocated
                // next.
                if (length <= 0 || length > 1_000_000) {
                    Log.w("CHAZ-LAN", "Invalid frame length $length from $remoteIp — closing connection")
                    return
                }

                // Read the payload
                val data = ByteArray(length)
                read = 0
                while (read < length) {
                    val n = input.read(data, read, length - read)
                    if (n < 0) {
                        Log.d("CHAZ-LAN", "Incoming connection from $remoteIp closed (EOF on data)")
                        return
                    }
                    read += n
                }

                // Resolve peerId on first message if not yet known
                if (resolvedPeerId == null) {
                    // The payload is decoded as UTF-8 only to look for a peer id.
                    val msg = String(data)
                    // From its CHAZ- header, or else by the address its beacon came from (a frame that is no CHAZ- text: VLAN-tagged, encrypted)
                    resolvedPeerId = extractPeerId(msg) ?: addressToPeerId[remoteIp]
                    if (resolvedPeerId != null) {
                        // The resolved id is cached by IP, so later connections from this address
                        // are known from their first frame.
                        addressToPeerId[remoteIp] = resolvedPeerId
                        Log.i("CHAZ-LAN", "Resolved incoming peer: $resolvedPeerId at $remoteIp")
                    }
                }

                if (resolvedPeerId != null) {
                    updateStats(resolvedPeerId, bytesReceived = data.size.toLong())
                    Log.d("CHAZ-LAN", "<<< INCOMING ${data.size} bytes from $resolvedPeerId")
                    callback?.onDataReceived(resolvedPeerId, data, TransportType.LAN)
                } else {
                    Log.w("CHAZ-LAN", "Received ${data.size} bytes from unknown peer at $remoteIp — dropping")
                }
            }
        } catch (e: Exception) {
            Log.d("CHAZ-LAN", "Incoming connection from $remoteIp ended: ${e.message}")
        } finally {
            // The peer is reported as disconnected only if it was resolved. Its entry in
            // _connectedPeers is kept.
            runCatching { socket.close() }
            resolvedPeerId?.let {
                callback?.onConnectionStateChanged(it, false, TransportType.LAN)
            }
        }
    }

    // --- Length-prefixed framing ---

    /**
     * Write a length-prefixed message to the socket.
     * Format: [4-byte big-endian length][payload bytes]
     */
    private fun sendFramed(socket: Socket, data: ByteArray) {
        // Synchronize on the socket to prevent interleaved writes from concurrent coroutines
        synchronized(socket) {
            // For example, a 5-byte payload is written as 00 00 00 05 followed by the five bytes,
            // then flushed.
            val output = socket.getOutputStream()
            val lenBuf = ByteBuffer.allocate(4).putInt(data.size).array()
            output.write(lenBuf)
            output.write(data)
            output.flush()
        }
    }

    private fun extractPeerId(message: String): String? {
        // Take the second field of messages whose first field starts with "CHAZ-"
        val parts = message.split("|")
        // This matches beacon text and any other message whose first field starts with "CHAZ-".
        // Payloads that are not such text give null.
        if (parts.size >= 2 && parts[0].startsWith("CHAZ-")) {
            return parts[1]
        }
        return null
    }

    private fun updateStats(peerId: String, bytesSent: Long = 0, bytesReceived: Long = 0) {
        // A missing entry is created with default stats. Packet counters go up by one only when
        // that direction carried bytes. For example, bytesSent 100 with packetsSent 2, plus a
        // 50-byte send, gives 150 and 3.
        val current = _connectedPeers[peerId] ?: ConnectionStats(
            peerId = peerId, transportType = TransportType.LAN
        )
        _connectedPeers[peerId] = current.copy(
            bytesSent = current.bytesSent + bytesSent,
            bytesReceived = current.bytesReceived + bytesReceived,
            packetsSent = current.packetsSent + if (bytesSent > 0) 1 else 0,
            packetsReceived = current.packetsReceived + if (bytesReceived > 0) 1 else 0,
            lastActivityMs = System.currentTimeMillis()
        )
    }
}
