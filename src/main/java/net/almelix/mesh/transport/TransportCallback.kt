package net.almelix.mesh.transport

/**
 * What a transport reports to its owner; called from radio, binder and IO threads.
 */
interface TransportCallback {
    fun onPeerDiscovered(peer: DiscoveredPeer)
    fun onConnectionStateChanged(peerId: String, connected: Boolean, transport: TransportType)
    fun onDataReceived(peerId: String, data: ByteArray, transport: TransportType)
    fun onLinkQualityChanged(peerId: String, quality: LinkQuality, transport: TransportType)
    fun onPeerLost(peerId: String, transport: TransportType) {}
}
