package net.almelix.mesh.transport.cell

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.net.wifi.aware.WifiAwareSession
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Wi-Fi Aware (NAN) D2D radio: publishes and subscribes the CHAZ D2D service with "nodeId|nodeName",
 * opens a data path to each peer found (this side initiates, the publisher answers on its server
 * socket) and carries length-framed data over it.
 */
class WifiAwareD2DProvider(
    private val context: Context,
    private val nodeId: String,
    private val nodeName: String
) {
    class AwarePeerState(val peerId: String, val peerName: String, val handle: PeerHandle, var dataPathEstablished: Boolean = false)

    class DataPath(val socket: Socket?)

    val awarePeers = ConcurrentHashMap<String, AwarePeerState>()
    val dataPaths = ConcurrentHashMap<String, DataPath>()
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    val peerCount: Int get() = awarePeers.size
    val dataPathCount: Int get() = dataPaths.size

    private var onPeerDiscovered: ((String, String, Int) -> Unit)? = null
    private var onPeerLost: ((String) -> Unit)? = null
    private var onDataReceived: ((String, ByteArray) -> Unit)? = null

    @Volatile private var active = false
    private var session: WifiAwareSession? = null
    private var subscribeSession: SubscribeDiscoverySession? = null
    private var serverSocket: ServerSocket? = null
    private val networkCallbacks = mutableListOf<ConnectivityManager.NetworkCallback>()
    /** Node ids that asked this node for a data path over Aware, with that path's peer address: only that host may open one for them on the server socket */
    private val dataPathRequests = ConcurrentHashMap<String, InetAddress>()
    private val connectivity get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun setOnPeerDiscovered(callback: (String, String, Int) -> Unit) { onPeerDiscovered = callback }
    fun setOnPeerLost(callback: (String) -> Unit) { onPeerLost = callback }
    fun setOnDataReceived(callback: (String, ByteArray) -> Unit) { onDataReceived = callback }

    fun isActive(): Boolean = active

    fun activate() {
        val manager = context.getSystemService(WifiAwareManager::class.java)
        if (manager == null || !manager.isAvailable) {
            Log.w(TAG, "Wi-Fi Aware not available")
            return
        }
        manager.attach(object : AttachCallback() {
            override fun onAttached(attached: WifiAwareSession?) {
                session = attached ?: return onAttachFailed()
                active = true
                val server = ServerSocket(0).also { serverSocket = it }
                scope.launch {
                    while (active) {
                        val client = runCatching { server.accept() }.getOrNull() ?: break
                        launch { handleDataPathClient(client) }
                    }
                }
                val info = "$nodeId|$nodeName".toByteArray()
                attached.publish(PublishConfig.Builder().setServiceName(SERVICE).setServiceSpecificInfo(info).build(),
                    object : DiscoverySessionCallback() {
                        var publish: PublishDiscoverySession? = null
                        override fun onPublishStarted(started: PublishDiscoverySession) { publish = started }
                        // A subscriber asks for a data path: answer it on the server socket's port
                        override fun onMessageReceived(peer: PeerHandle, message: ByteArray) {
                            val requester = String(message)
                            val spec = WifiAwareNetworkSpecifier.Builder(publish ?: return, peer).setPort(server.localPort).build()
                            requestNetwork(spec, object : ConnectivityManager.NetworkCallback() {
                                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                                    (capabilities.transportInfo as? WifiAwareNetworkInfo)?.peerIpv6Addr?.let { dataPathRequests[requester] = it }
                                }
                            })
                        }
                    }, null)
                attached.subscribe(SubscribeConfig.Builder().setServiceName(SERVICE).build(),
                    object : DiscoverySessionCallback() {
                        override fun onSubscribeStarted(started: SubscribeDiscoverySession) { subscribeSession = started }
                        override fun onServiceDiscovered(peer: PeerHandle, serviceSpecificInfo: ByteArray, matchFilter: List<ByteArray>) {
                            val parts = String(serviceSpecificInfo).split("|", limit = 2)
                            if (parts[0].isEmpty() || parts[0] == nodeId || awarePeers.containsKey(parts[0])) return
                            val state = AwarePeerState(parts[0], parts.getOrElse(1) { parts[0] }, peer)
                            awarePeers[state.peerId] = state
                            onPeerDiscovered?.invoke(state.peerId, state.peerName, -60)
                            initiateDataPath(state)
                        }
                    }, null)
                Log.i(TAG, "Wi-Fi Aware attached: publishing and subscribing $SERVICE")
            }

            override fun onAttachFailed() {
                Log.w(TAG, "Wi-Fi Aware attach failed")
            }
        }, Handler(Looper.getMainLooper()))
    }

    fun deactivate() {
        active = false
        networkCallbacks.forEach { runCatching { connectivity.unregisterNetworkCallback(it) } }
        networkCallbacks.clear()
        dataPaths.values.forEach { runCatching { it.socket?.close() } }
        dataPaths.clear()
        runCatching { serverSocket?.close() }
        session?.close()
        session = null
        subscribeSession = null
        awarePeers.keys.forEach { onPeerLost?.invoke(it) }
        awarePeers.clear()
        dataPathRequests.clear()
        scope.coroutineContext.cancelChildren()
    }

    fun sendData(peerId: String, data: ByteArray): Boolean {
        val socket = dataPaths[peerId]?.socket ?: return false
        return try {
            synchronized(socket) { DataOutputStream(socket.getOutputStream()).apply { writeInt(data.size); write(data); flush() } }
            true
        } catch (e: Exception) {
            Log.w(TAG, "Aware send to $peerId failed: ${e.message}")
            false
        }
    }

    fun computeTelemetry(): CellSignalTelemetry =
        CellSignalTelemetry(technology = "Wi-Fi Aware", operatorName = "Aware D2D ($dataPathCount data paths)")

    private fun requestNetwork(spec: WifiAwareNetworkSpecifier, callback: ConnectivityManager.NetworkCallback) {
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
            .setNetworkSpecifier(spec).build()
        networkCallbacks += callback
        connectivity.requestNetwork(request, callback)
    }

    /** Asks the publishing peer for a data path and opens the data socket once the network is up. */
    private fun initiateDataPath(peer: AwarePeerState) {
        val subscribe = subscribeSession ?: return
        subscribe.sendMessage(peer.handle, 0, nodeId.toByteArray())
        requestNetwork(WifiAwareNetworkSpecifier.Builder(subscribe, peer.handle).build(), object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Data path established to ${peer.peerName}")
                peer.dataPathEstablished = true
                awarePeers[peer.peerId] = peer

                // Connect the data socket over the Aware data path
                scope.launch {
                    connectDataSocket(peer, network)
                }
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                val info = capabilities.transportInfo
                if (info is WifiAwareNetworkInfo) {
                    val ipv6 = info.peerIpv6Addr
                    val port = info.port
                    Log.d(TAG, "Peer ${peer.peerName} addr: $ipv6:$port")
                }
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "Data path lost to ${peer.peerName}")
                peer.dataPathEstablished = false
                dataPaths.remove(peer.peerId)?.let {
                    try { it.socket?.close() } catch (_: Exception) {}
                }
                // The peer is lost with its data path: it is reported, and found again when it is rediscovered
                if (awarePeers.remove(peer.peerId, peer)) onPeerLost?.invoke(peer.peerId)
            }

            override fun onUnavailable() {
                Log.w(TAG, "Data path unavailable for ${peer.peerName}")
            }
        })
    }

    /** Connects to the peer's server socket over [network] and reads what it sends. */
    suspend fun connectDataSocket(peer: AwarePeerState, network: Network) {
        val info = connectivity.getNetworkCapabilities(network)?.transportInfo as? WifiAwareNetworkInfo ?: return
        try {
            val socket = network.socketFactory.createSocket(info.peerIpv6Addr, info.port)
            DataOutputStream(socket.getOutputStream()).apply { writeInt(nodeId.length); write(nodeId.toByteArray()); flush() }
            readDataPath(peer.peerId, socket)
        } catch (e: Exception) {
            Log.w(TAG, "Data socket to ${peer.peerName} failed: ${e.message}")
        }
    }

    /** Serves one accepted data-path client: its first frame names the peer. */
    suspend fun handleDataPathClient(client: Socket) {
        try {
            val peerId = DataInputStream(client.getInputStream()).readFrame()?.let(::String) ?: return client.close()
            if (dataPathRequests[peerId] != client.inetAddress) return client.close()
            readDataPath(peerId, client)
        } catch (e: Exception) {
            Log.d(TAG, "Data path client: ${e.message}")
            runCatching { client.close() }
        }
    }

    private fun readDataPath(peerId: String, socket: Socket) {
        val path = DataPath(socket).also { dataPaths[peerId] = it }
        try {
            val input = DataInputStream(socket.getInputStream())
            while (active) {
                val data = input.readFrame() ?: break
                onDataReceived?.invoke(peerId, data)
            }
        } catch (e: Exception) {
            Log.d(TAG, "Data path to $peerId closed: ${e.message}")
        } finally {
            // Only this path's own entry: another, newer path to the same peer stays
            dataPaths.remove(peerId, path)
            runCatching { socket.close() }
        }
    }

    /** The next length-framed frame, or null when its length is one that no frame has */
    private fun DataInputStream.readFrame(): ByteArray? =
        readInt().takeIf { it in 0..MAX_FRAME }?.let { size -> ByteArray(size).also { readFully(it) } }

    companion object {
        private const val TAG = "CHAZ-AwareD2D"
        private const val SERVICE = "chaz-d2d"
        /** The longest frame a data path takes, as the other IP transports */
        private const val MAX_FRAME = 1_000_000
    }
}
