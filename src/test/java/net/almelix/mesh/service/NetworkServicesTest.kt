package net.almelix.mesh.service

import android.content.Intent
import app.mesh.TcpTunnelManager
import app.router.RouteAnnouncement
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.network.GatewayRelayServer
import net.almelix.mesh.security.ChazCrypto
import net.almelix.mesh.startMesh
import net.almelix.mesh.stopMesh
import net.almelix.mesh.transport.DiscoveredPeer
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportCallback
import net.almelix.mesh.transport.TransportType
import net.almelix.mesh.transport.lan.LanTransport
import net.almelix.mesh.waitFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.android.controller.ServiceController
import stubs.TunStandIn

/** The network services the mesh service runs: DHCP, the gateway relays, tunnels and the VPN client. */
@RunWith(RobolectricTestRunner::class)
class NetworkServicesTest {
    private lateinit var app: ChazApplication
    private lateinit var controller: ServiceController<ChazMeshService>
    private val service get() = controller.get()
    private val loopback = InetAddress.getByName("127.0.0.1")

    @Before
    fun startService() {
        app = RuntimeEnvironment.getApplication() as ChazApplication
        controller = startMesh(40600, 40601) {
            copy(gatewayAutoDetect = false, nodeLastOctet = 9, gatewayDnsServer = "127.0.0.1", gatewayDnsPort = 40605)
        }
    }

    private var vpn: ServiceController<ChazVpnService>? = null
    private val closeables = mutableListOf<AutoCloseable>()

    @After
    fun stop() {
        vpn?.destroy()
        closeables.forEach { it.close() }
        controller.stopMesh()
    }

    private fun startVpn(): ServiceController<ChazVpnService> =
        Robolectric.buildService(ChazVpnService::class.java, Intent(ChazVpnService.ACTION_START).putExtra("gateway_ip", "127.0.0.1"))
            .create().startCommand(0, 1).also { vpn = it }

    /** A second node on loopback: a LanTransport with its own TcpTunnelManager, driven by the test. */
    private inner class Peer(val id: String) : TransportCallback {
        val lan = LanTransport(40600, 40602, listOf("127.255.255.255"))
        val tunnels = TcpTunnelManager(CoroutineScope(Dispatchers.IO)) { peerId, data -> lan.sendData(peerId, data) }
        val received = LinkedBlockingQueue<String>()
        val crypto = ChazCrypto(app.configManager.config.networkPassphrase)

        /** Both ends have met: the service's HELLO came and the peer's own HELLO made it a direct peer. */
        fun meet() = runBlocking {
            lan.start()
            lan.startDiscovery(app.configManager.config.networkId, this@Peer)
            lan.startAdvertising(id, "Bravo", app.configManager.config.networkId)
            closeables.add(AutoCloseable { tunnels.stop(); runBlocking { lan.stop() } })
            waitFor { received.any { it.startsWith("CHAZ-HELLO|${app.nodeId}|") } }
            waitFor { runBlocking { lan.sendData(app.nodeId, "CHAZ-HELLO|$id|127.0.0.1:40600|127.0.0.1:40602|Bravo".toByteArray()) } }
            waitFor { service.router?.getDirectPeers()?.containsKey(id) == true }
        }

        override fun onPeerDiscovered(peer: DiscoveredPeer) {}
        override fun onConnectionStateChanged(peerId: String, connected: Boolean, transport: TransportType) {}
        override fun onLinkQualityChanged(peerId: String, quality: LinkQuality, transport: TransportType) {}
        override fun onDataReceived(peerId: String, data: ByteArray, transport: TransportType) {
            val text = String(data).takeIf { it.startsWith("CHAZ-") } ?: crypto.decryptNetwork(data)?.let { String(it) } ?: return
            if (text.startsWith("CHAZ-TNL|")) tunnels.onMessage(peerId, text.split("|")) else received.add(text)
        }
    }

    /** A loopback server on [port] that sends back what it reads (TCP, or UDP when [udp]). */
    private fun echoServer(port: Int, udp: Boolean = false) {
        if (udp) {
            val socket = DatagramSocket(port).also { closeables.add(it) }
            thread(isDaemon = true) {
                val packet = DatagramPacket(ByteArray(1500), 1500)
                runCatching { while (true) { socket.receive(packet); socket.send(packet) } }
            }
        } else {
            val server = ServerSocket(port).also { closeables.add(it) }
            thread(isDaemon = true) {
                runCatching { while (true) server.accept().let { s -> thread { s.use { it.getInputStream().copyTo(it.getOutputStream()) } } } }
            }
        }
    }

    /** The next packet of [protocol] that comes out of the TUN and passes [match]. */
    private fun TunStandIn.next(protocol: Int, match: (ByteArray) -> Boolean = { true }): ByteArray {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            val packet = receive(500) ?: continue
            if (packet[9].toInt() == protocol && match(packet)) return packet
        }
        throw AssertionError("no packet of protocol $protocol out of the TUN")
    }

    private fun ByteArray.header() = (this[0].toInt() and 0x0F) * 4
    private fun ByteArray.sourcePort() = ByteBuffer.wrap(this).getShort(header()).toInt() and 0xFFFF
    private fun ByteArray.payload() = copyOfRange(header() + if (this[9].toInt() == 17) 8 else (this[header() + 12].toInt() shr 4) * 4, size)

    @Test
    fun aDhcpDiscoverToTheRunningServiceGetsAnOffer() {
        val discover = ByteBuffer.allocate(300).apply {
            put(1).put(1).put(6).put(0).putInt(0x2468).putShort(0).putShort(0).put(ByteArray(16))
            put(byteArrayOf(2, 0, 0, 0, 0, 7)).put(ByteArray(10)).put(ByteArray(192)).putInt(0x63825363)
            put(53).put(1).put(1).put(0xFF.toByte())
        }.array()
        DatagramSocket(6800).use { client ->
            client.soTimeout = 250
            val reply = DatagramPacket(ByteArray(576), 576)
            for (attempt in 1..20) {
                client.send(DatagramPacket(discover, discover.size, loopback, 6700))
                try { client.receive(reply); break } catch (_: SocketTimeoutException) {}
            }
            assertEquals(2, reply.data[242].toInt())
            val offered = InetAddress.getByAddress(reply.data.copyOfRange(16, 20)).hostAddress!!
            assertEquals(app.configManager.config.meshIpPrefix, offered.substringBeforeLast("."))
        }
    }

    @Test
    fun tcpUdpAndDnsFromTheTunComeBackThroughTheGatewayRelays() {
        service.enableGateway()
        echoServer(40630)
        echoServer(40631, udp = true)
        val resolver = DatagramSocket(40605).also { closeables.add(it) }
        thread(isDaemon = true) {
            val query = DatagramPacket(ByteArray(512), 512)
            runCatching { resolver.receive(query); query.data[2] = 0x81.toByte(); resolver.send(query) }
        }
        startVpn()
        val tun = TunStandIn.current!!
        val (phone, lo) = byteArrayOf(10, 0, 0, 2) to byteArrayOf(127, 0, 0, 1)

        tun.send(ChazVpnService.buildTcpPacket(phone, lo, 40650, 40630, 100, 0, 0x02, ByteArray(0)))
        val synAck = tun.next(6) { it[it.header() + 13].toInt() == 0x12 }
        val serverSeq = ByteBuffer.wrap(synAck).getInt(synAck.header() + 4).toLong()
        tun.send(ChazVpnService.buildTcpPacket(phone, lo, 40650, 40630, 101, serverSeq + 1, 0x18, "hello".toByteArray()))
        assertEquals("hello", String(tun.next(6) { it.payload().isNotEmpty() }.payload()))
        // A retransmitted segment goes upstream once: the next bytes echoed are those that follow it
        tun.send(ChazVpnService.buildTcpPacket(phone, lo, 40650, 40630, 101, serverSeq + 1, 0x18, "hello".toByteArray()))
        tun.send(ChazVpnService.buildTcpPacket(phone, lo, 40650, 40630, 106, serverSeq + 1, 0x18, "world".toByteArray()))
        assertEquals("world", String(tun.next(6) { it.payload().isNotEmpty() }.payload()))

        tun.send(ChazVpnService.buildUdpPacket(phone, lo, 40651, 40631, "ping".toByteArray()))
        val udpReply = tun.next(17)
        assertEquals(40631, udpReply.sourcePort())
        assertEquals("ping", String(udpReply.payload()))

        val query = byteArrayOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0)
        tun.send(ChazVpnService.buildUdpPacket(phone, lo, 40652, 53, query))
        val answer = tun.next(17) { it.sourcePort() == 53 }.payload()
        assertArrayEquals(query.copyOf().also { it[2] = 0x81.toByte() }, answer)
    }

    @Test
    fun aTunnelCarriesBytesBothWaysAndAPortNothingListensOnIsRefused() {
        val peer = Peer("CHAZ-16-201-42")
        peer.meet()
        echoServer(40640)
        service.tunnelManager!!.openTunnel(40640, 40641, peer.id)
        // Enough bytes for many D messages each way: they must come out in the order they went in
        val bytes = kotlin.random.Random(7).nextBytes(400_000)
        Socket("127.0.0.1", 40641).use { client ->
            client.soTimeout = 10_000
            thread { client.getOutputStream().write(bytes) }
            assertArrayEquals(bytes, client.getInputStream().readNBytes(bytes.size))
        }

        val heard = LinkedBlockingQueue<String>()
        service.listeners.add(object : MessageListener {
            override fun onMessageReceived(peerId: String, message: String, transport: TransportType) { heard.add(message) }
            override fun onMessageSent(peerId: String, message: String, transport: TransportType) {}
            override fun onLogMessage(level: String, tag: String, message: String) {}
        })
        service.tunnelManager!!.openTunnel(40649, 40642, peer.id)
        Socket("127.0.0.1", 40642).use { client ->
            client.soTimeout = 10_000
            assertEquals(-1, client.getInputStream().read())
        }
        waitFor { heard.any { it.startsWith("CHAZ-TNL|R|") && it.contains("|connect_failed|") } }
    }

    @Test
    fun aTunnelIsClosedOnceItsBytesNoLongerReachTheOtherNode() {
        val peer = Peer("CHAZ-16-201-43").apply { meet() }
        echoServer(40643)
        peer.tunnels.openTunnel(40643, 40644, app.nodeId)
        Socket("127.0.0.1", 40644).use { client ->
            client.soTimeout = 10_000
            client.getOutputStream().write(1)
            assertEquals(1, client.getInputStream().read())
            // The link between the nodes goes down: the peer can no longer send the tunnel's bytes
            runBlocking { service.transports[TransportType.LAN]!!.stop(); peer.lan.stop() }
            client.getOutputStream().write(2)
            assertEquals(-1, client.getInputStream().read())
        }
    }

    @Test
    fun theHealthCheckStopsTheVpnAfterTheSetNumberOfFailedChecks() = runBlocking {
        val vpn = startVpn()
        service.activeGatewayIp = "127.0.0.1"
        service.gatewayHealthMaxFailures = 2
        service.checkGatewayHealth()
        assertNull(shadowOf(app).nextStartedService)
        service.checkGatewayHealth()
        val stop = shadowOf(app).nextStartedService
        assertEquals(ChazVpnService.ACTION_STOP, stop.action)
        vpn.withIntent(stop).startCommand(0, 2)
        assertFalse(ChazVpnService.isRunning)
        assertNull(service.activeGatewayIp)
    }

    @Test
    fun aGatewayAnnouncedByAPeerGetsTheVpnWhenConsentIsGiven() {
        ShadowVpnService.setPrepareResult(null)
        GatewayRelayServer { "127.0.0.1" to 40605 }.also { it.start(); closeables.add(AutoCloseable { it.stop() }) }
        val peer = Peer("CHAZ-16-201-46").apply { meet() }
        val announcement = RouteAnnouncement(peer.id, "Bravo", "172.16.201.46", emptyList(), true, System.currentTimeMillis(), 0.0, 0.0, 0f, "")
        runBlocking { peer.lan.sendData(app.nodeId, service.router!!.serializeAnnouncement(announcement)) }
        waitFor { service.activeGatewayIp != null }
        val start = shadowOf(app).nextStartedService
        assertEquals(ChazVpnService.ACTION_START, start.action)
        assertEquals("127.0.0.1", start.getStringExtra("gateway_ip"))
    }
}
