package net.almelix.mesh.transport.usb

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.net.InetSocketAddress
import java.net.NetworkInterface
import net.almelix.mesh.transport.ConnectionStats
import net.almelix.mesh.transport.DiscoveredPeer
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportCallback
import net.almelix.mesh.transport.TransportProvider
import net.almelix.mesh.transport.TransportType
import net.almelix.mesh.transport.lan.LanTransport

/**
 * The LAN protocol ([LanTransport]) on a USB Ethernet adapter's interface, as the USB_ETHERNET
 * transport: its beacons go to that interface's broadcast address. Without an Ethernet network
 * it does not start.
 */
class UsbEthernetTransport(
    private val context: Context,
    private val discoveryPort: Int,
    private val dataPort: Int
) : TransportProvider {

    override val type = TransportType.USB_ETHERNET

    private var lan: LanTransport? = null
    private var callback: TransportCallback? = null

    /** The LAN transport's events, passed on as USB Ethernet ones */
    private val relabel = object : TransportCallback {
        override fun onPeerDiscovered(peer: DiscoveredPeer) {
            callback?.onPeerDiscovered(peer.copy(transportType = type, linkQuality = peer.linkQuality.copy(transportType = type)))
        }
        override fun onConnectionStateChanged(peerId: String, connected: Boolean, transport: TransportType) {
            callback?.onConnectionStateChanged(peerId, connected, type)
        }
        override fun onDataReceived(peerId: String, data: ByteArray, transport: TransportType) {
            callback?.onDataReceived(peerId, data, type)
        }
        override fun onLinkQualityChanged(peerId: String, quality: LinkQuality, transport: TransportType) {
            callback?.onLinkQualityChanged(peerId, quality.copy(transportType = type), type)
        }
    }

    override suspend fun start() {
        val broadcast = ethernetBroadcastAddress()
        if (broadcast == null) {
            Log.w(TAG, "No USB Ethernet adapter — transport not started")
            return
        }
        Log.i(TAG, "USB Ethernet beacons to $broadcast")
        lan = LanTransport(discoveryPort, dataPort, listOf(broadcast)).also {
            it.setCallback(relabel)
            it.start()
        }
    }

    override suspend fun stop() {
        lan?.stop()
        lan = null
    }

    override suspend fun startAdvertising(nodeId: String, nodeName: String, networkId: String) {
        lan?.startAdvertising(nodeId, nodeName, networkId)
    }

    override suspend fun stopAdvertising() { lan?.stopAdvertising() }

    override suspend fun startDiscovery(networkId: String, callback: TransportCallback) {
        this.callback = callback
        lan?.startDiscovery(networkId, relabel)
    }

    override suspend fun stopDiscovery() { lan?.stopDiscovery() }

    override suspend fun sendData(peerId: String, data: ByteArray): Boolean = lan?.sendData(peerId, data) ?: false

    override suspend fun broadcastData(data: ByteArray) { lan?.broadcastData(data) }

    override fun getConnectedPeers(): Map<String, ConnectionStats> = lan?.getConnectedPeers() ?: emptyMap()
    override fun getConnectionStats(peerId: String): ConnectionStats? = lan?.getConnectionStats(peerId)
    override fun getLinkQuality(peerId: String): LinkQuality? = lan?.getLinkQuality(peerId)
    override fun isRunning(): Boolean = lan?.isRunning() == true
    override fun setCallback(callback: TransportCallback) { this.callback = callback }

    /** The peer's address on the adapter's network, for the gateway resolver. */
    fun getPeerNetworkAddress(peerId: String): InetSocketAddress? = lan?.getPeerNetworkAddress(peerId)

    /** The IPv4 broadcast address of the interface of a network with Ethernet transport, if any. */
    private fun ethernetBroadcastAddress(): String? {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        for (network in connectivity.allNetworks) {
            if (connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) != true) continue
            val name = connectivity.getLinkProperties(network)?.interfaceName ?: continue
            NetworkInterface.getByName(name)?.interfaceAddresses?.firstNotNullOfOrNull { it.broadcast?.hostAddress }?.let { return it }
        }
        return null
    }

    companion object {
        private const val TAG = "CHAZ-UsbEth"
    }
}
