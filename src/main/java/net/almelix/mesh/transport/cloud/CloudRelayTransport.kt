package net.almelix.mesh.transport.cloud

import android.location.Location
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import net.almelix.mesh.transport.ConnectionStats
import net.almelix.mesh.transport.DiscoveredPeer
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportCallback
import net.almelix.mesh.transport.TransportProvider
import net.almelix.mesh.transport.TransportType
import net.almelix.mesh.transport.cellular.CellularRelayClient
import net.almelix.mesh.transport.cellular.CellularRelayClient.RelayState
import net.almelix.mesh.transport.cellular.CellularTransport

/**
 * The cloud relay: the mesh relay protocol ([CellularRelayClient]) to [relayUrl] (host:port),
 * whose other clients become peers of this transport. It also keeps the device's latest fix.
 */
class CloudRelayTransport(private val relayUrl: String) : TransportProvider {

    enum class ConnectionState { CONNECTED, CONNECTING, ERROR, DISCONNECTED }

    override val type = TransportType.CLOUD_RELAY

    val relayClient = CellularRelayClient()

    @Volatile var connectionState = ConnectionState.DISCONNECTED
        private set

    @Volatile var lastLocation: Location? = null
        private set

    private var callback: TransportCallback? = null
    private var running = false
    private var networkId = ""
    private val peers = ConcurrentHashMap<String, ConnectionStats>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val quality = LinkQuality(0.4f, 150L, 10_000_000L, transportType = TransportType.CLOUD_RELAY)

    override suspend fun start() {
        running = true
        relayClient.onStateChanged = { state ->
            connectionState = when (state) {
                RelayState.REGISTERED -> ConnectionState.CONNECTED
                RelayState.CONNECTING -> ConnectionState.CONNECTING
                RelayState.ERROR -> ConnectionState.ERROR
                RelayState.DISCONNECTED -> ConnectionState.DISCONNECTED
            }
        }
        relayClient.onPeerJoined = { peerId, peerName ->
            peers[peerId] = ConnectionStats(peerId, type, linkQuality = quality)
            callback?.onPeerDiscovered(DiscoveredPeer(peerId, peerId.toByteArray(), peerName, type, "relay:$relayUrl",
                linkQuality = quality, networkId = networkId))
            callback?.onConnectionStateChanged(peerId, true, type)
        }
        relayClient.onPeerLeft = { peerId -> peers.remove(peerId); callback?.onConnectionStateChanged(peerId, false, type) }
        relayClient.onDataReceived = { peerId, data -> callback?.onDataReceived(peerId, data, type) }
    }

    override suspend fun stop() {
        running = false
        scope.coroutineContext.cancelChildren()
        relayClient.disconnect()
        peers.clear()
    }

    /** Registers on the relay once the node's identity is known. */
    override suspend fun startAdvertising(nodeId: String, nodeName: String, networkId: String) {
        this.networkId = networkId
        val host = relayUrl.substringBeforeLast(":")
        val port = relayUrl.substringAfterLast(":").toIntOrNull() ?: CellularTransport.RELAY_PORT
        scope.launch { relayClient.connect(host, port, nodeId, nodeName, networkId) }
    }

    override suspend fun stopAdvertising() {}

    override suspend fun startDiscovery(networkId: String, callback: TransportCallback) {
        this.callback = callback
        this.networkId = networkId
    }

    override suspend fun stopDiscovery() {}

    override suspend fun sendData(peerId: String, data: ByteArray): Boolean = relayClient.sendToPeer(peerId, data)

    override suspend fun broadcastData(data: ByteArray) {
        relayClient.broadcastToPeers(data)
    }

    override fun getConnectedPeers(): Map<String, ConnectionStats> = peers.toMap()
    override fun getConnectionStats(peerId: String): ConnectionStats? = peers[peerId]
    override fun getLinkQuality(peerId: String): LinkQuality? = peers[peerId]?.linkQuality
    override fun isRunning(): Boolean = running
    override fun setCallback(callback: TransportCallback) { this.callback = callback }

    fun updateLocation(location: Location) {
        lastLocation = location
        Log.d("CHAZ-CloudRelay", "Location ${location.latitude},${location.longitude}")
    }

    companion object {
        /** The relay's own GPS listener (LocationCallback's default case). */
        @JvmStatic
        fun onGpsFix(transport: CloudRelayTransport, location: Location) = transport.updateLocation(location)
    }
}
