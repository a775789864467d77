package net.almelix.mesh.transport

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import net.almelix.mesh.transport.lan.LanTransport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanTransportTest {
    private class Sink : TransportCallback {
        val discovered = LinkedBlockingQueue<String>()
        val received = LinkedBlockingQueue<Pair<String, String>>()
        override fun onPeerDiscovered(peer: DiscoveredPeer) { discovered.add(peer.peerId) }
        override fun onConnectionStateChanged(peerId: String, connected: Boolean, transport: TransportType) {}
        override fun onDataReceived(peerId: String, data: ByteArray, transport: TransportType) { received.add(peerId to String(data)) }
        override fun onLinkQualityChanged(peerId: String, quality: LinkQuality, transport: TransportType) {}
    }

    @Test
    fun twoNodesOnLoopbackFindEachOtherAndExchangeData() = runBlocking {
        val loopback = listOf("127.255.255.255")
        val a = LanTransport(29730, 29731, loopback)
        val b = LanTransport(29730, 29732, loopback)
        val sinkA = Sink()
        val sinkB = Sink()
        try {
            for ((transport, id, sink) in listOf(Triple(a, "node-a", sinkA), Triple(b, "node-b", sinkB))) {
                transport.start()
                transport.startDiscovery("TEST-16-1", sink)
                transport.startAdvertising(id, id.uppercase(), "TEST-16-1")
            }
            assertEquals("node-b", sinkA.discovered.poll(10, SECONDS))
            assertEquals("node-a", sinkB.discovered.poll(10, SECONDS))

            assertTrue(a.sendData("node-b", "CHAZ-CHAT|node-a|hello".toByteArray()))
            assertEquals("node-a" to "CHAZ-CHAT|node-a|hello", sinkB.received.poll(10, SECONDS))
            assertTrue(b.sendData("node-a", "CHAZ-CHAT|node-b|hi".toByteArray()))
            assertEquals("node-b" to "CHAZ-CHAT|node-b|hi", sinkA.received.poll(10, SECONDS))
        } finally {
            a.stop()
            b.stop()
        }
    }
}
