package net.almelix.mesh.transport.cell

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.util.Log

import kotlinx.coroutines.launch

class WifiAwareD2DProviderInitiateDataPathClosure(
    private val peer: WifiAwareD2DProvider.AwarePeerState,
    private val provider: WifiAwareD2DProvider
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        Log.d("CHAZ-AwareD2D", "Data path established to ${peer.peerName}")
        peer.dataPathEstablished = true
        provider.awarePeers[peer.peerId] = peer

        // Connect the data socket over the Aware data path
        provider.scope.launch {
            provider.connectDataSocket(peer, network)
        }
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        val info = capabilities.transportInfo
        if (info is WifiAwareNetworkInfo) {
            val ipv6 = info.peerIpv6Addr
            val port = info.port
            Log.d("CHAZ-AwareD2D", "Peer ${peer.peerName} addr: $ipv6:$port")
        }
    }

    override fun onLost(network: Network) {
        Log.d("CHAZ-AwareD2D", "Data path lost to ${peer.peerName}")
        peer.dataPathEstablished = false
        provider.dataPaths.remove(peer.peerId)?.let {
            try { it.socket?.close() } catch (_: Exception) {}
        }
    }

    override fun onUnavailable() {
        Log.w("CHAZ-AwareD2D", "Data path unavailable for ${peer.peerName}")
    }
}
