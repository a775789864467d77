package net.almelix.mesh.service

import android.content.Intent
import android.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.ReceivedFrames
import net.almelix.mesh.config.ChazConfig
import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.routing.MeshRouter
import net.almelix.mesh.security.ChazCrypto
import net.almelix.mesh.startMesh
import net.almelix.mesh.stopMesh
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportType
import net.almelix.mesh.transport.lan.LanTransport
import net.almelix.mesh.vlan.VlanConfig
import net.almelix.mesh.vlan.VlanManager
import net.almelix.mesh.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ChazMeshServiceTest {
    private lateinit var app: ChazApplication
    private lateinit var controller: ServiceController<ChazMeshService>
    private val service get() = controller.get()

    /** A second node on loopback: a LanTransport with its own router and crypto, driven by the test. */
    private inner class Peer(val id: String) {
        val lan = LanTransport(39730, 39732, listOf("127.255.255.255"))
        val received = ReceivedFrames()
        val crypto = received.crypto
        val router = MeshRouter(id, "Bravo", ChazConfig())

        fun start() = runBlocking {
            lan.start()
            lan.startDiscovery(app.configManager.config.networkId, received)
            lan.startAdvertising(id, "Bravo", app.configManager.config.networkId)
        }

        fun send(message: String) = waitFor { runBlocking { lan.sendData(app.nodeId, message.toByteArray()) } }

        fun expect(prefix: String) = received.expect(prefix)
    }

    private lateinit var peer: Peer

    @Before
    fun startService() {
        app = RuntimeEnvironment.getApplication() as ChazApplication
        controller = startMesh(39730, 39731) { copy(nodeLastOctet = 9, cloudRelayEnabled = true, cloudRelayUrl = "127.0.0.1:40899") }
        peer = Peer("CHAZ-16-201-42")
    }

    @After
    fun stop() {
        runBlocking { peer.lan.stop() }
        controller.stopMesh()
    }

    /** HELLO both ways; returns once the service lists the peer as a direct peer. */
    private fun meetPeer() {
        peer.start()
        val hello = peer.expect("CHAZ-HELLO|${app.nodeId}|").split("|")
        peer.crypto.establishSession(app.nodeId, Base64.decode(hello.last().removePrefix("e2e:"), Base64.NO_WRAP))
        val key = Base64.encodeToString(peer.crypto.getPublicKeyBytes(), Base64.NO_WRAP)
        peer.send("CHAZ-HELLO|${peer.id}|127.0.0.1:39730|127.0.0.1:39732|Bravo|e2e:$key")
        waitFor { service.router?.getDirectPeers()?.containsKey(peer.id) == true }
    }

    /** The peer announces a node two hops from the service. */
    private fun announceNodeBehindPeer() {
        peer.router.addDirectPeer(app.nodeId, "CHAZ", "172.16.201.9", TransportType.LAN, LinkQuality(1f, 5))
        peer.router.addDirectPeer("node-c", "Charlie", "172.16.201.30", TransportType.LAN, LinkQuality(1f, 5))
        peer.send(String(peer.router.serializeAnnouncement(peer.router.buildRouteAnnouncement())))
        waitFor { service.router?.getRoute("node-c")?.hopCount == 2 }
    }

    @Test
    fun startRunsTheLanTransportAndStopStopsIt() {
        assertTrue(service.transports[TransportType.LAN]!!.isRunning())
        assertNotNull(service.router)
        controller.withIntent(Intent(ChazMeshService.ACTION_STOP)).startCommand(0, 2)
        assertEquals(MeshState.STOPPED, service.state.value)
        assertTrue(service.transports.isEmpty())
    }

    @Test
    fun aSecondNodeIsFoundAndRoutesAreExchanged() {
        service.lastLocation = android.location.Location("gps").apply { latitude = 38.9; longitude = -77.03 }
        meetPeer()
        assertEquals(TransportType.LAN, service.router!!.getDirectPeers()[peer.id]!!.transportType)
        val announcement = peer.router.deserializeAnnouncement(peer.expect("CHAZ-ROUTE|${app.nodeId}|").toByteArray())!!
        assertTrue(announcement.routes.any { it.destinationId == peer.id && it.hopCount == 1 })
        // The node's position travels with its routes
        assertEquals(38.9, announcement.latitude, 1e-9)
        announceNodeBehindPeer()
        assertEquals(peer.id, service.router!!.getRoute("node-c")!!.nextHopId)
    }

    @Test
    fun aPeerThatComesBackWithANewKeyIsGreetedAgain() {
        meetPeer()
        peer.received.frames.clear()
        val restarted = Base64.encodeToString(ChazCrypto("chaz-mesh-default").getPublicKeyBytes(), Base64.NO_WRAP)
        peer.send("CHAZ-HELLO|${peer.id}|127.0.0.1:39730|127.0.0.1:39732|Bravo|e2e:$restarted")
        assertTrue(peer.expect("CHAZ-HELLO|${app.nodeId}|").isNotEmpty())
    }

    @Test
    fun chatGoesOutAndIncomingChatIsStoredAndAcknowledged() = runBlocking {
        meetPeer()
        assertTrue(service.sendToPeer(peer.id, "CHAZ-CHAT|${app.nodeId}|CHAZ|m-out|hello bravo"))
        assertEquals("CHAZ-CHAT|${app.nodeId}|CHAZ|m-out|hello bravo", peer.expect("CHAZ-CHAT|"))

        peer.send("CHAZ-CHAT|${peer.id}|Bravo|m-in|hi | there")
        assertEquals("CHAZ-DELIVERED|m-in|${app.nodeId}", peer.expect("CHAZ-DELIVERED|"))
        val dao = ChatDatabase.getInstance(app).chatDao()
        val conversation = dao.getConversation(peer.id)!!
        assertEquals(1, conversation.unreadCount)
        assertEquals("Bravo", conversation.displayName)
        val stored = dao.getMessagesForConversation(peer.id).first().single { it.msgId == "m-in" }
        assertEquals("hi | there", stored.text)
        assertEquals(peer.id, stored.senderId)

        // Two chats in quick succession from a node with no conversation yet: the second waits for the first
        repeat(2) { service.onDataReceived("CHAZ-16-201-43", "CHAZ-CHAT|CHAZ-16-201-43|Charlie|m-$it|quick".toByteArray(), TransportType.LAN) }
        waitFor { runBlocking { dao.getMessagesForConversation("CHAZ-16-201-43").first().size == 2 } }
        assertEquals(2, dao.getConversation("CHAZ-16-201-43")!!.unreadCount)
    }

    @Test
    fun framesWithBadBase64AreDroppedAndTheNextIsHandled() {
        meetPeer()
        val heard = LinkedBlockingQueue<String>()
        service.listeners.add(object : MessageListener {
            override fun onMessageReceived(peerId: String, message: String, transport: TransportType) { heard.add(message) }
            override fun onMessageSent(peerId: String, message: String, transport: TransportType) {}
            override fun onLogMessage(level: String, tag: String, message: String) {}
        })
        val uncaught = LinkedBlockingQueue<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            peer.send("CHAZ-FLOOD|node-c|bad1|1|not base64!")
            peer.send("CHAZ-RELAY|${app.nodeId}|node-c|1|not base64!")
            peer.send("CHAZ-TEST|after")
            waitFor { "CHAZ-TEST|after" in heard }
            assertEquals(null, uncaught.poll(1, SECONDS))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun withVlanOnFramesAreTaggedAndOtherVlansAreDropped() {
        controller.stopMesh()
        controller = startMesh(39730, 39731) { copy(nodeLastOctet = 9, vlanEnabled = true, vlanId = 42) }
        val vlans = VlanManager().apply { addVlan(VlanConfig(42)); addVlan(VlanConfig(7)) }
        peer.start()
        // Once the peer knows the service's address, the service's HELLO reaches it with the 802.1Q tag of VLAN 42
        waitFor { peer.lan.getConnectedPeers().containsKey(app.nodeId) }
        val hello = vlans.untagFrame(peer.received.frames.poll(15, SECONDS)!!)!!
        assertEquals(42, hello.vlanId)
        assertTrue(String(hello.payload).startsWith("CHAZ-HELLO|${app.nodeId}|"))

        val heard = LinkedBlockingQueue<String>()
        service.listeners.add(object : MessageListener {
            override fun onMessageReceived(peerId: String, message: String, transport: TransportType) { heard.add(message) }
            override fun onMessageSent(peerId: String, message: String, transport: TransportType) {}
            override fun onLogMessage(level: String, tag: String, message: String) {}
        })
        runBlocking {
            peer.lan.sendData(app.nodeId, vlans.tagFrame("CHAZ-TEST|vlan 7".toByteArray(), 7))
            peer.lan.sendData(app.nodeId, vlans.tagFrame("CHAZ-TEST|vlan 42".toByteArray(), 42))
        }
        assertEquals("CHAZ-TEST|vlan 42", heard.poll(15, SECONDS))
        assertEquals(null, heard.poll(1, SECONDS))
    }

    @Test
    fun floodsReachPeersOnceAndFarNodesGoThroughTheNextHop() = runBlocking {
        meetPeer()
        announceNodeBehindPeer()

        service.postMessage("CHAZ-BLAST|x|y|ALL_CALL|g|PTT_ON|s|")
        val flood = peer.expect("CHAZ-FLOOD|${app.nodeId}|").split("|")
        assertEquals("CHAZ-BLAST|x|y|ALL_CALL|g|PTT_ON|s|",
            String(peer.crypto.decryptNetwork(Base64.decode(flood[4], Base64.NO_WRAP))!!))

        val heard = LinkedBlockingQueue<String>()
        service.listeners.add(object : MessageListener {
            override fun onMessageReceived(peerId: String, message: String, transport: TransportType) { heard.add(message) }
            override fun onMessageSent(peerId: String, message: String, transport: TransportType) {}
            override fun onLogMessage(level: String, tag: String, message: String) {}
        })
        val inner = Base64.encodeToString(peer.crypto.encryptNetwork("CHAZ-TEST|flooded".toByteArray()), Base64.NO_WRAP)
        repeat(2) { peer.send("CHAZ-FLOOD|node-c|abcd1234|1|$inner") }
        waitFor { "CHAZ-TEST|flooded" in heard }
        Thread.sleep(1_000)
        assertEquals(1, heard.count { it == "CHAZ-TEST|flooded" })

        assertTrue(service.sendToPeer("node-c", "CHAZ-CHAT|${app.nodeId}|CHAZ|m-far|far away"))
        val relay = peer.expect("CHAZ-RELAY|node-c|${app.nodeId}|").split("|")
        assertEquals("CHAZ-CHAT|${app.nodeId}|CHAZ|m-far|far away",
            String(peer.crypto.decryptNetwork(Base64.decode(relay[4], Base64.NO_WRAP))!!))
    }
}
