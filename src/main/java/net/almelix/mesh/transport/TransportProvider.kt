package net.almelix.mesh.transport

/**
 * One link layer (LAN, Wi-Fi Direct, Bluetooth, ...) as the mesh service drives it.
 */
interface TransportProvider {
    val type: TransportType

    suspend fun start()
    suspend fun stop()
    suspend fun startAdvertising(nodeId: String, nodeName: String, networkId: String)
    suspend fun stopAdvertising()
    suspend fun startDiscovery(networkId: String, callback: TransportCallback)
    suspend fun stopDiscovery()
    suspend fun sendData(peerId: String, data: ByteArray): Boolean
    suspend fun broadcastData(data: ByteArray)

    fun getConnectedPeers(): Map<String, ConnectionStats>
    fun getConnectionStats(peerId: String): ConnectionStats?
    fun getLinkQuality(peerId: String): LinkQuality?
    fun isRunning(): Boolean
    fun setCallback(callback: TransportCallback)
}
