package net.almelix.mesh

import kotlinx.coroutines.runBlocking
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.transport.DiscoveredPeer
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportCallback
import net.almelix.mesh.transport.TransportType
import net.almelix.mesh.transport.lan.LanTransport

/**
 * A second node on loopback for tests of a running service: a LanTransport on the service's
 * discovery port and its own data port, which sends the service a CHAZ-HELLO.
 */
class LoopbackPeer(val id: String, private val discoveryPort: Int, private val dataPort: Int) : TransportCallback, AutoCloseable {
    private val lan = LanTransport(discoveryPort, dataPort, listOf("127.255.255.255"))

    /** Starts the peer and returns once the service lists it as a direct peer. */
    fun meet(service: ChazMeshService) {
        val app = service.application as ChazApplication
        val networkId = app.configManager.config.networkId
        runBlocking {
            lan.start()
            lan.startDiscovery(networkId, this@LoopbackPeer)
            lan.startAdvertising(id, "Bravo", networkId)
        }
        val hello = "CHAZ-HELLO|$id|127.0.0.1:$discoveryPort|127.0.0.1:$dataPort|Bravo".toByteArray()
        val deadline = System.currentTimeMillis() + 15_000
        while (service.router?.getDirectPeers()?.containsKey(id) != true) {
            check(System.currentTimeMillis() < deadline) { "the service did not meet $id" }
            runBlocking { lan.sendData(app.nodeId, hello) }
            Thread.sleep(200)
        }
    }

    override fun close() = runBlocking { lan.stop() }

    override fun onPeerDiscovered(peer: DiscoveredPeer) {}
    override fun onConnectionStateChanged(peerId: String, connected: Boolean, transport: TransportType) {}
    override fun onDataReceived(peerId: String, data: ByteArray, transport: TransportType) {}
    override fun onLinkQualityChanged(peerId: String, quality: LinkQuality, transport: TransportType) {}
}
