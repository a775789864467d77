/*
 * Carries mesh traffic over Bluetooth RFCOMM by acting as both a listening server and an outgoing
 * client behind the TransportProvider interface. start() opens the accept loop and registers a
 * receiver for found devices. startDiscovery() then dials bonded devices every five seconds and
 * starts system discovery, and onDeviceFound dials each newly seen device. Every link opens with
 * an identity frame, after which registerPeerSocket records the socket in peerSockets and
 * _connectedPeers and starts one readLoop, which hands data frames to the callback. Frames are a
 * 4-byte big-endian length followed by the payload, and cleanup undoes a registration when its
 * loop ends unless a newer socket has taken over that peer id.
 */
package net.almelix.mesh.transport.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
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
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.almelix.mesh.transport.TransportType

/**
 * Bluetooth Transport Layer
 *
 * RFCOMM server + client for P2P data relay, using the TransportProvider interface.
 *
 * Architecture:
 * - RFCOMM server listens for incoming connections (acceptor)
 * - Each connection gets bidirectional streams
 * - Data is length-prefixed (4-byte int + data) for framing
 * - Multiple concurrent connections supported
 * - Auto-reconnect on disconnection
 */
@SuppressLint("MissingPermission")
class BluetoothTransport(
    private val context: Context
) : TransportProvider {

    companion object {
        private const val TAG = "CHAZ-Bluetooth"
        /**
         * Service UUID used both to listen and to connect, so both sides must carry the same value
         * for the RFCOMM service lookup to match.
         */
        private val CHAZ_UUID: UUID = UUID.fromString("c4a2e6b0-5d1f-4f3e-9a7c-3b8d2e1f0a6c")
    }

    override val type = TransportType.BLUETOOTH
    /**
     * Keyed by peer id, which is the remote node id for accepted links. For outgoing links it is
     * the device address until readLoop sees the peer's identity frame and rekeys the entry.
     */
    private val _connectedPeers = ConcurrentHashMap<String, ConnectionStats>()

    private var bluetoothAdapter: BluetoothAdapter? = null
    private var serverSocket: BluetoothServerSocket? = null
    private val scope = CoroutineScope(Dispatchers.IO)
    private var callback: TransportCallback? = null
    /**
     * Set true only after the server job and receiver are in place, so an early return for a
     * missing or disabled adapter leaves it false and a later start() tries again.
     */
    private var isRunning = false

    // Server job for advertising
    private var serverJob: Job? = null
    /**
     * Repeating dial-and-scan loop created by startDiscovery and cancelled by both stopDiscovery
     * and stop.
     */
    private var discoveryJob: Job? = null

    // Connected peer sockets
    private val peerSockets = ConcurrentHashMap<String, BluetoothSocket>()

    // Track active read loops to prevent duplicates per-socket
    private val activeReaders = ConcurrentHashMap<Int, Boolean>()

    // Dedup: prevent double-connecting to same device
    internal val connectAttempted = ConcurrentHashMap<String, Boolean>()

    // Exponential backoff tracking: attempt count per device address
    private val failureCounts = ConcurrentHashMap<String, Int>()

    // CHAZ identity for P2P-ID framing
    private var nodeId = ""
    /**
     * These fields, together with nodeId, fill every identity frame this side sends.
     * startAdvertising sets all three, and startDiscovery overwrites networkId.
     */
    private var nodeName = ""
    private var networkId = ""

    override suspend fun start() {
        if (isRunning) return

        try {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = manager?.adapter
            bluetoothAdapter = adapter

            // The adapter is stored before this check, but isRunning stays false, so nothing else
            // is started.
            if (adapter == null || !adapter.isEnabled) {
                Log.w(TAG, "Bluetooth not available or not enabled")
                return
            }

            // Start server to accept incoming connections
            serverJob = scope.launch {
                try {
                    // Use INSECURE RFCOMM
                    serverSocket = bluetoothAdapter?.listenUsingInsecureRfcommWithServiceRecord(
                        "CHAZ-Mesh", CHAZ_UUID
                    )
                    // The server socket is opened inside the coroutine, so start() returns before
                    // listening has begun, and a failure here is only logged.
                    Log.i(TAG, "BT RFCOMM server started (insecure, UUID: $CHAZ_UUID)")

                    while (isActive) {
                        try {
                            // accept() blocks until a client connects, and a null server socket
                            // ends the loop. When stop() closes the socket, accept throws, and the
                            // cancelled job's isActive check then exits the loop.
                            val socket = serverSocket?.accept() ?: break
                            Log.i(TAG, "Accepted BT connection from ${socket.remoteDevice?.address}")
                            // Each accepted socket is passed as a BluetoothAcceptedSocketHandoff
                            // block to its own child coroutine, so the loop goes straight back to
                            // accept() and the child is cancelled along with serverJob.
                            launch(block = BluetoothAcceptedSocketHandoff(this@BluetoothTransport, socket))
                        } catch (e: IOException) {
                            if (isActive) Log.d(TAG, "Accept: ${e.message}")
                        }
                    }
                } catch (e: SecurityException) {
                    Log.w(TAG, "BT permission denied: ${e.message}")
                } catch (e: Exception) {
                    Log.w(TAG, "BT server error: ${e.message}")
                }
            }

            // Register discovery receiver
            try {
                // The receiver reacts only to ACTION_FOUND broadcasts, which arrive while the
                // system discovery started by startDiscovery is running.
                discoveryReceiver = object : BroadcastReceiver() {
                    override fun onReceive(ctx: Context, intent: Intent) {
                        val action = intent.action
                        if (action == BluetoothDevice.ACTION_FOUND) {
                            val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                            device?.let { onDeviceFound(it) }
                        }
                    }
                }
                context.registerReceiver(discoveryReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
            } catch (e: Exception) {
                Log.d(TAG, "BT receiver registration: ${e.message}")
            }

            // A receiver registration failure is only logged, so the transport still counts as
            // running and can only take bonded and incoming links.
            isRunning = true
            Log.i(TAG, "Bluetooth transport started")

        } catch (e: SecurityException) {
            Log.w(TAG, "Bluetooth permission denied: ${e.message}")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to start BT: ${e.message}")
        }
    }

    /**
     * The order matters here: closing the server socket unblocks accept(), and closing each peer
     * socket makes its blocked readLoop fail and reach cleanup.
     */
    override suspend fun stop() {
        isRunning = false

        discoveryJob?.cancel()
        serverJob?.cancel()

        try { serverSocket?.close() } catch (e: Exception) {}
        try {
            discoveryReceiver?.let { context.unregisterReceiver(it) }
        } catch (e: Exception) {}

        // Close all peer connections
        peerSockets.values.forEach {
            runCatching { it.close() }
        }

        // Clearing connectAttempted and failureCounts makes a later discovery run dial every
        // device afresh with no backoff history.
        peerSockets.clear()
        activeReaders.clear()
        connectAttempted.clear()
        failureCounts.clear()
        _connectedPeers.clear()

        Log.i(TAG, "Bluetooth transport stopped")
    }

    /**
     * Only stores the identity used in outgoing and reply identity frames. Peers reach this side
     * through the RFCOMM server that start() opened.
     */
    override suspend fun startAdvertising(nodeId: String, nodeName: String, networkId: String) {
        this.nodeId = nodeId
        this.nodeName = nodeName
        this.networkId = networkId
        Log.i(TAG, "BT advertising via RFCOMM server (nodeId=$nodeId)")
    }

    /**
     * There is nothing to undo, because advertising here is only the stored identity plus the
     * server.
     */
    override suspend fun stopAdvertising() {}

    override suspend fun startDiscovery(networkId: String, callback: TransportCallback) {
        this.callback = callback
        this.networkId = networkId

        // Each pass dials bonded devices and then asks for a system scan whose results come back
        // through onDeviceFound.
        discoveryJob = scope.launch {
            while (isActive) {
                try {
                    // Connect to bonded devices that haven't been tried yet
                    val bonded = bluetoothAdapter?.bondedDevices ?: emptySet()
                    for (device in bonded) {
                        val addr = device.address
                        // The address is marked before the launch, so the next five-second pass
                        // skips it while this attempt is still in flight. The mark is cleared
                        // again by cleanup, clearCooldown, a permission failure or stop.
                        if (!peerSockets.containsKey(addr) && connectAttempted[addr] != true) {
                            connectAttempted[addr] = true
                            // Each dial runs in its own child of discoveryJob, so one slow connect
                            // does not hold up the loop.
                            launch(block = BluetoothDeviceConnect(this@BluetoothTransport, device))
                        }
                    }

                    // Periodic BT discovery for unpaired devices
                    try {
                        // A scan is only started when none is running, so the five-second loop
                        // does not restart a scan that is already in progress.
                        if (bluetoothAdapter?.isDiscovering != true) {
                            bluetoothAdapter?.startDiscovery()
                        }
                    } catch (e: SecurityException) {
                        Log.d(TAG, "Discovery permission: ${e.message}")
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Discovery cycle: ${e.message}")
                }
                // delay is where cancellation from stopDiscovery or stop ends the loop.
                delay(5000)
            }
        }
    }

    /**
     * Existing links and connectAttempted marks are left as they are, so restarting discovery does
     * not redial addresses that are still marked.
     */
    override suspend fun stopDiscovery() {
        discoveryJob?.cancel()
        try { bluetoothAdapter?.cancelDiscovery() } catch (e: Exception) {}
    }

    override suspend fun sendData(peerId: String, data: ByteArray): Boolean {
        // peerId can be either a node id or a device address, depending on whether the link has
        // been rekeyed yet.
        val socket = peerSockets[peerId]
        if (socket != null && socket.isConnected) {
            return try {
                sendFramed(socket, data)
                updateStats(peerId, bytesSent = data.size.toLong())
                Log.d(TAG, ">>> BT SENT ${data.size}B to $peerId")
                true
            } catch (e: Exception) {
                Log.w(TAG, "BT send to $peerId failed: ${e.message}")
                // Removing the entry first means that when the closed socket ends its readLoop,
                // cleanup finds no newer mapping and goes on to drop the stats and report the peer
                // as disconnected.
                peerSockets.remove(peerId)
                activeReaders.remove(socket.hashCode())
                runCatching { socket.close() }
                false
            }
        }

        // Also reached when a socket is present but no longer connected. That socket stays in the
        // map until its read loop ends.
        Log.w(TAG, "No BT socket for $peerId")
        return false
    }

    override suspend fun broadcastData(data: ByteArray) {
        // The union of both key sets reaches a peer listed in only one map, and toSet removes
        // duplicates. sendData's false results are ignored.
        val peerIds = (_connectedPeers.keys + peerSockets.keys).toSet()
        for (peerId in peerIds) {
            try {
                sendData(peerId, data)
            } catch (e: Exception) {
                Log.d(TAG, "BT broadcast to $peerId: ${e.message}")
            }
        }
    }

    override fun getConnectedPeers(): Map<String, ConnectionStats> {
        // Returns a snapshot, so later changes to the live map do not show through to callers.
        return _connectedPeers.toMap()
    }

    override fun getConnectionStats(peerId: String): ConnectionStats? {
        return _connectedPeers[peerId]
    }

    override fun getLinkQuality(peerId: String): LinkQuality? {
        return _connectedPeers[peerId]?.linkQuality
    }

    override fun isRunning(): Boolean = isRunning

    override fun setCallback(callback: TransportCallback) {
        this.callback = callback
    }

    suspend fun connectToPeer(device: BluetoothDevice) {
        // Devices without an address are skipped without clearing any connectAttempted mark.
        val addr = device.address ?: return
        // Cancel discovery before connecting
        try { bluetoothAdapter?.cancelDiscovery() } catch (_: Exception) {}

        var socket: BluetoothSocket? = null
        try {
            // Use INSECURE to match server
            socket = device.createInsecureRfcommSocketToServiceRecord(CHAZ_UUID)
            // connect() blocks this coroutine until the link is up or fails, and failure goes to
            // the catch blocks below.
            socket.connect()
            Log.i(TAG, "BT connected to ${device.name} ($addr)")

            // Send P2P-ID frame immediately
            val p2pIdMsg = "CHAZ-P2P-ID|$nodeId|$nodeName|$networkId"
            // The identity frame goes out before registration, so it is the first frame the
            // acceptor reads. Its fields are prefix, node id, name and network id, separated by
            // the pipe character.
            sendFramed(socket, p2pIdMsg.toByteArray(Charsets.UTF_8))

            // Registered under the device address. readLoop rekeys it to the node id once the
            // acceptor's reply identity frame arrives.
            registerPeerSocket(addr, socket)
        } catch (e: SecurityException) {
            Log.w(TAG, "BT connect permission $addr: ${e.message}")
            runCatching { socket?.close() }
            // A permission failure clears the mark without any backoff, so the next discovery pass
            // tries this address again.
            connectAttempted.remove(addr)
        } catch (e: Exception) {
            Log.w(TAG, "BT connect failed $addr: ${e.message}")
            runCatching { socket?.close() }
            // Exponential backoff: 1s, 2s, 4s, 8s, 16s (capped at 16s)
            val attempts = failureCounts.merge(addr, 1) { old, _ -> old + 1 } ?: 1
            // The shift is capped at 4: attempt 1 gives 1000 ms, attempt 3 gives 4000 ms, and
            // attempt 7 gives 1000·2^4 = 16000 ms.
            val backoffMs = minOf(1000L * (1L shl minOf(attempts - 1, 4)), 20000L)
            Log.d(TAG, "BT backoff $addr: ${backoffMs}ms (attempt $attempts)")
            // Launches BluetoothConnectBackoff with the delay, this transport and the address.
            // connectAttempted stays set for the address meanwhile, so discovery passes skip it.
            scope.launch(block = BluetoothConnectBackoff(backoffMs, this, addr))
        }
    }

    /** Clear connect-attempt cooldown for a peer */
    fun clearCooldown(peerId: String) {
        // The marks are keyed by address, so passing a node id only clears them through the socket
        // lookup below.
        connectAttempted.remove(peerId)
        failureCounts.remove(peerId)
        // Also clear by address if we know the socket
        peerSockets.entries.firstOrNull { it.key == peerId }?.let {
            // When peerId is a rekeyed node id, its socket's device address gives the key under
            // which the connect mark and failure count are actually stored.
            val addr = it.value.remoteDevice?.address
            if (addr != null) {
                connectAttempted.remove(addr)
                failureCounts.remove(addr)
            }
        }
    }

    // ========== SOCKET MANAGEMENT ==========

    /** Handle socket from RFCOMM server — wait for P2P-ID frame before registering */
    internal suspend fun handleAcceptedSocket(socket: BluetoothSocket) {
        // Unlike readLoop, this reads exactly one frame and does not register the socket unless
        // that frame is a valid identity.
        val remoteAddr = socket.remoteDevice?.address ?: "unknown"
        Log.i(TAG, "Handling accepted BT from $remoteAddr")

        try {
            val input = socket.inputStream
            // Read the P2P-ID frame (first DATA message after connection)
            val lenBytes = ByteArray(4)
            var bytesRead = 0
            // read() may return fewer bytes than asked for, so it loops until all four length
            // bytes arrive, and -1 means the peer closed the link.
            while (bytesRead < 4) {
                val n = input.read(lenBytes, bytesRead, 4 - bytesRead)
                if (n < 0) { socket.close(); return }
                bytesRead += n
            }
            val dataLen = ByteBuffer.wrap(lenBytes).int
            // The first frame is capped at 10000 bytes, far below readLoop's limit, and a zero or
            // negative length also closes the socket.
            if (dataLen <= 0 || dataLen > 10000) { socket.close(); return }

            val payload = ByteArray(dataLen)
            bytesRead = 0
            while (bytesRead < dataLen) {
                val n = input.read(payload, bytesRead, dataLen - bytesRead)
                if (n < 0) { socket.close(); return }
                bytesRead += n
            }

            val msg = String(payload, Charsets.UTF_8)
            if (msg.startsWith("CHAZ-P2P-ID|")) {
                // With limit 6, a frame of prefix, n1, Phone and net gives parts[1] = n1, parts[2]
                // = Phone and parts[3] = net. Missing fields fall back to the device address or an
                // empty name or network.
                val parts = msg.split("|", limit = 6)
                val remoteNodeId = parts.getOrNull(1) ?: remoteAddr
                val remoteName = parts.getOrNull(2) ?: ""
                val remoteNetworkId = parts.getOrNull(3) ?: ""
                Log.i(TAG, "BT P2P-ID: $remoteNodeId ($remoteName) net=$remoteNetworkId")
                // A node id held by a live link from another device stays with that device
                if (heldByAnotherDevice(remoteNodeId, socket)) { socket.close(); return }

                // Send our P2P-ID back through the accepted socket
                val ourP2pId = "CHAZ-P2P-ID|$nodeId|$nodeName|$networkId"
                // The reply identity lets the dialer's readLoop rekey its address entry to this
                // node's id.
                sendFramed(socket, ourP2pId.toByteArray(Charsets.UTF_8))

                // Register in discovered peers
                callback?.onPeerDiscovered(
                    DiscoveredPeer(
                        peerId = remoteNodeId,
                        peerIdBytes = remoteNodeId.toByteArray(Charsets.UTF_8),
                        nodeName = remoteName,
                        transportType = TransportType.BLUETOOTH,
                        address = remoteAddr,
                        linkQuality = LinkQuality(
                            latencyMs = 30,
                            bandwidthBps = 3_000_000,
                            signalStrength = 0.6f,
                            transportType = TransportType.BLUETOOTH
                        ),
                        networkId = remoteNetworkId
                    )
                )
                // Registered directly under the node id, so this side of the link never needs a
                // rekey. Note that the discovery callback fires before the connection callback.
                registerPeerSocket(remoteNodeId, socket)
            } else {
                // A first frame that is not an identity frame rejects the link before anything is
                // registered.
                Log.w(TAG, "BT: Expected P2P-ID, got: ${msg.take(50)}")
                socket.close()
            }
        } catch (e: Exception) {
            Log.d(TAG, "BT accepted socket error: ${e.message}")
            runCatching { socket.close() }
        }
    }

    /** Register a connected socket and start its read loop */
    private fun registerPeerSocket(peerId: String, socket: BluetoothSocket) {
        // An older, different socket under the same id is closed. Its readLoop then ends, and
        // cleanup sees the new socket mapped, so it leaves this registration intact.
        val old = peerSockets[peerId]
        if (old != null && old != socket) {
            activeReaders.remove(old.hashCode())
            runCatching { old.close() }
        }
        peerSockets[peerId] = socket
        // A successful link resets the backoff count for the device address.
        socket.remoteDevice?.address?.let { failureCounts.remove(it) }

        // Register in connected peers map
        _connectedPeers[peerId] = ConnectionStats(
            peerId = peerId,
            transportType = TransportType.BLUETOOTH,
            linkQuality = LinkQuality(
                latencyMs = 30,
                bandwidthBps = 3_000_000,
                signalStrength = 0.6f,
                transportType = TransportType.BLUETOOTH
            )
        )

        // Fires on every registration, including one that replaces an existing socket for the same
        // peer.
        callback?.onConnectionStateChanged(peerId, true, TransportType.BLUETOOTH)

        // Start read loop (prevent duplicates per socket)
        if (activeReaders.putIfAbsent(socket.hashCode(), true) == null) {
            // The loop runs on the transport scope, not under serverJob or discoveryJob, so
            // cancelling those jobs leaves existing links open.
            scope.launch { readLoop(peerId, socket) }
        }
    }

    /** Read length-prefixed frames from socket */
    private suspend fun readLoop(initialPeerId: String, socket: BluetoothSocket) {
        // This is a var because an identity frame can rekey the link partway through its life.
        var peerId = initialPeerId
        Log.i(TAG, "BT read loop started: $peerId")
        try {
            val input = socket.inputStream
            // Every exit, whether EOF, a bad length, an exception or the loop condition, passes
            // through the finally block and so through cleanup.
            while (scope.isActive && socket.isConnected) {
                // Read 4-byte length prefix
                val lenBytes = ByteArray(4)
                var bytesRead = 0
                while (bytesRead < 4) {
                    val n = input.read(lenBytes, bytesRead, 4 - bytesRead)
                    if (n < 0) {
                        Log.d(TAG, "BT EOF from $peerId")
                        return
                    }
                    bytesRead += n
                }

                val dataLen = ByteBuffer.wrap(lenBytes).int
                // Frames may be up to 1000000 bytes. A larger or non-positive length ends the
                // link, because the stream can no longer be framed.
                if (dataLen <= 0 || dataLen > 1000000) {
                    Log.w(TAG, "Invalid frame length $dataLen from $peerId \u2014 closing connection")
                    return
                }

                // Read payload
                val payload = ByteArray(dataLen)
                bytesRead = 0
                while (bytesRead < dataLen) {
                    val n = input.read(payload, bytesRead, dataLen - bytesRead)
                    if (n < 0) {
                        return
                    }
                    bytesRead += n
                }

                // Check for P2P-ID frame (updates the peer ID to actual node ID)
                val msgStr = try { String(payload, Charsets.UTF_8) } catch (e: Exception) { "" }
                // On outgoing links this is the acceptor's reply, which carries the real node id
                // for a link registered under the device address.
                if (msgStr.startsWith("CHAZ-P2P-ID|")) {
                    val parts = msgStr.split("|", limit = 6)
                    val newPeerId = parts.getOrNull(1)
                    val remoteName = parts.getOrNull(2) ?: ""
                    // An identity frame repeating the current id changes nothing and is simply
                    // dropped.
                    if (newPeerId != null && newPeerId != peerId) {
                        Log.i(TAG, "BT P2P-ID update: $peerId → $newPeerId ($remoteName)")
                        // A node id held by a live link from another device stays with that device: this link ends
                        if (heldByAnotherDevice(newPeerId, socket)) return

                        // Update peer mapping
                        peerSockets.remove(peerId)
                        // Rekeying discards the old entry's counters, so stats start again from
                        // zero under the new id.
                        _connectedPeers.remove(peerId)
                        peerId = newPeerId
                        peerSockets[newPeerId] = socket
                        _connectedPeers[newPeerId] = ConnectionStats(
                            peerId = newPeerId,
                            transportType = TransportType.BLUETOOTH,
                            linkQuality = LinkQuality(
                                latencyMs = 30,
                                bandwidthBps = 3_000_000,
                                signalStrength = 0.6f,
                                transportType = TransportType.BLUETOOTH
                            )
                        )

                        // Register in discovered peers
                        callback?.onPeerDiscovered(
                            DiscoveredPeer(
                                peerId = newPeerId,
                                peerIdBytes = newPeerId.toByteArray(),
                                nodeName = remoteName,
                                transportType = TransportType.BLUETOOTH,
                                address = socket.remoteDevice?.address ?: "",
                                linkQuality = LinkQuality(
                                    latencyMs = 30,
                                    bandwidthBps = 3_000_000,
                                    signalStrength = 0.6f,
                                    transportType = TransportType.BLUETOOTH
                                ),
                                networkId = parts.getOrNull(3) ?: ""
                            )
                        )
                        // The peer is reported as connected a second time, now under its node id,
                        // while the address key gets no disconnect report.
                        callback?.onConnectionStateChanged(newPeerId, true, TransportType.BLUETOOTH)
                    }
                    // Identity frames are never delivered as data
                    continue
                }

                // Regular data frame
                updateStats(peerId, bytesReceived = dataLen.toLong())
                Log.d(TAG, "<<< BT RECV ${dataLen}B from $peerId")
                // A data frame that arrives before the rekey is delivered under the device
                // address.
                callback?.onDataReceived(peerId, payload, TransportType.BLUETOOTH)
            }
        } catch (e: Exception) {
            if (scope.isActive) Log.d(TAG, "BT read loop $peerId ended: ${e.message}")
        } finally {
            // cleanup receives the latest peerId, so a rekeyed link is removed under its node id.
            cleanup(peerId, socket)
        }
    }

    /** Whether [nodeId] is held by a live link from another device than [socket]'s */
    private fun heldByAnotherDevice(nodeId: String, socket: BluetoothSocket): Boolean {
        // True only when a different, still-connected socket from another device address holds the
        // id. The same device reconnecting gets false, so its new link replaces the old one.
        val held = peerSockets[nodeId]
        return held != null && held.isConnected && held.remoteDevice?.address != socket.remoteDevice?.address
    }

    private fun cleanup(peerId: String, socket: BluetoothSocket) {
        // The reader marker is removed first, so a later registration of an equal-hash socket can
        // start a new loop.
        activeReaders.remove(socket.hashCode())
        // A link that a newer one replaced leaves the peer's mapping, stats and state to the newer link
        peerSockets[peerId]?.let { if (it != socket) { runCatching { socket.close() }; return } }
        // This point is reached only when the map holds this socket or nothing for the peer.
        peerSockets.remove(peerId)
        _connectedPeers.remove(peerId)
        runCatching { socket.close() }
        callback?.onConnectionStateChanged(peerId, false, TransportType.BLUETOOTH)
        // Clearing the address mark lets the next discovery pass or found-device event redial.
        // failureCounts is kept, so the backoff history survives.
        connectAttempted.remove(socket.remoteDevice?.address ?: "")
        Log.i(TAG, "BT read loop ended: $peerId")
    }

    /** Send length-prefixed frame */
    private fun sendFramed(socket: BluetoothSocket, data: ByteArray) {
        // Locking on the socket stops concurrent senders, such as sendData, broadcasts and
        // identity replies, from interleaving one frame's length with another frame's bytes.
        synchronized(socket) {
            val out = socket.outputStream
            // ByteBuffer writes big-endian by default, so a 300-byte payload gets the prefix 00 00
            // 01 2C, which readLoop decodes back to 300.
            val len = ByteBuffer.allocate(4).putInt(data.size).array()
            out.write(len)
            out.write(data)
            out.flush()
        }
    }

    private fun updateStats(peerId: String, bytesSent: Long = 0, bytesReceived: Long = 0) {
        // A missing entry is created with default counters. A packet is counted only for a nonzero
        // byte count: sending 120 bytes adds 120 to bytesSent and 1 to packetsSent.
        val stats = _connectedPeers[peerId] ?: ConnectionStats(peerId, TransportType.BLUETOOTH)
        _connectedPeers[peerId] = stats.copy(
            bytesSent = stats.bytesSent + bytesSent,
            bytesReceived = stats.bytesReceived + bytesReceived,
            packetsSent = stats.packetsSent + if (bytesSent > 0) 1 else 0,
            packetsReceived = stats.packetsReceived + if (bytesReceived > 0) 1 else 0,
            lastActivityMs = System.currentTimeMillis()
        )
    }

    /**
     * Assigned in start() and unregistered in stop(). It stays null if start() returned before
     * reaching the registration.
     */
    private var discoveryReceiver: BroadcastReceiver? = null

    private fun onDeviceFound(device: BluetoothDevice) {
        try {
            val addr = device.address ?: return
            // The address lookup only finds links still keyed by address, meaning outgoing links
            // that have not been rekeyed yet.
            if (peerSockets.containsKey(addr)) return
            if (connectAttempted[addr] == true) return
            Log.i(TAG, "BT discovered: ${device.name} ($addr)")
            // The mark is set before launching, so repeated ACTION_FOUND broadcasts for the same
            // device start only one connect.
            connectAttempted[addr] = true
            scope.launch { connectToPeer(device) }
        } catch (e: SecurityException) {
            Log.d(TAG, "Device found permission: ${e.message}")
        }
    }
}
