package net.almelix.mesh.transport

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import net.almelix.mesh.transport.lan.LanTransport
import net.almelix.mesh.transport.wifidirect.WiFiDirectTransport
import net.almelix.mesh.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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

    @Test
    fun aWifiDirectPeerThatConnectsAgainKeepsItsNewerConnection() = runBlocking {
        val wifiDirect = WiFiDirectTransport(RuntimeEnvironment.getApplication())
        val sink = Sink()
        wifiDirect.setCallback(sink)
        wifiDirect.start()
        fun Socket.sendFrame(text: String) = DataOutputStream(getOutputStream()).run { writeInt(text.length); writeBytes(text); flush() }
        fun Socket.nextFrame() = DataInputStream(getInputStream()).let { String(ByteArray(it.readInt()).also(it::readFully)) }
        fun identify(): Socket {
            var socket: Socket? = null
            waitFor { socket = runCatching { Socket("127.0.0.1", WiFiDirectTransport.CHAZ_PORT) }.getOrNull(); socket != null }
            return socket!!.apply { soTimeout = 10_000; sendFrame("CHAZ-P2P-ID|node-p|P"); nextFrame() }
        }
        var older = identify()
        try {
            waitFor { wifiDirect.getConnectedPeers().containsKey("node-p") }
            repeat(3) { n ->
                val newer = identify()
                // The older connection is closed, and once its reader has ended the newer one stays the peer's
                assertEquals(-1, older.getInputStream().read())
                Thread.sleep(500)
                assertTrue(wifiDirect.getConnectedPeers().containsKey("node-p"))
                assertTrue(wifiDirect.sendData("node-p", "CHAZ-CHAT|node-a|newer $n".toByteArray()))
                assertEquals("CHAZ-CHAT|node-a|newer $n", newer.nextFrame())
                older.close()
                older = newer
            }
        } finally {
            older.close()
            wifiDirect.stop()
        }
    }
}
