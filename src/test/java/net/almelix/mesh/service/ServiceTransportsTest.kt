package net.almelix.mesh.service

import android.Manifest
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.net.wifi.aware.WifiAwareManager
import android.os.Binder
import app.mesh.call.CallBinding
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import app.mesh.MeshEventHandler
import android.util.Base64
import java.net.Inet6Address
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.ReceivedFrames
import net.almelix.mesh.nextFrame
import net.almelix.mesh.sendFrame
import net.almelix.mesh.StandIn
import net.almelix.mesh.config.ChazConfig
import net.almelix.mesh.provisioning.VirtualSimProfile
import net.almelix.mesh.startMesh
import net.almelix.mesh.stopMesh
import net.almelix.mesh.transport.TransportType
import net.almelix.mesh.transport.cell.CellD2DTransport
import net.almelix.mesh.transport.cell.VirtualCarrierProvider
import net.almelix.mesh.transport.cell.WifiAwareD2DProvider
import net.almelix.mesh.transport.cellular.CellularRelayClient
import net.almelix.mesh.transport.cellular.CellularTransport
import net.almelix.mesh.transport.cloud.CloudRelayTransport
import net.almelix.mesh.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiAwareManager

/** The service meets other nodes only through the relay stand-in (stubs/mesh_relay.py), or by SMS over cell D2D. */
@RunWith(RobolectricTestRunner::class)
class ServiceTransportsTest {
    private val relay = StandIn("mesh_relay.py", "40800")
    private val app = RuntimeEnvironment.getApplication() as ChazApplication
    private var controller: ServiceController<ChazMeshService>? = null
    private val service get() = controller!!.get()

    /** Starts the service with only the transports [change] turns on. */
    private fun startService(change: ChazConfig.() -> ChazConfig) {
        controller = startMesh(40802, 40803) {
            copy(wifiEnabled = false, wifiDirectEnabled = false, bluetoothRfcommEnabled = false, bluetoothLeEnabled = false,
                usbEthernetEnabled = false, cellD2dEnabled = false, cellularEnabled = false, loraEnabled = false,
                locationSharingEnabled = false, connectivityCheckPort = 40801).change()
        }
    }

    @After
    fun stop() {
        controller?.stopMesh()
        relay.close()
    }

    @Test
    fun twoNodesMeetThroughTheCellularRelay() = runBlocking {
        startService {
            copy(cellularEnabled = true, cellularSmsEnabled = false, cellularRelayHost = "127.0.0.1", cellularRelayPort = 40800,
                usbEthernetEnabled = true, discoveryPort = 40802, dataPort = 40803, cellularPeerPhones = "+15550100070, +15550100071")
        }
        // The SMS peers from the settings are known peers
        assertEquals(listOf("+15550100070", "+15550100071"), service.cellularTransport!!.getKnownPeers().map { it.phoneNumber }.sorted())
        // Their first SMS beacon already names this node
        assertTrue(shadowOf(SmsManager.getDefault()).lastSentTextMessageParams.text.startsWith("CHAZ|${app.nodeId}|${app.nodeName}|"))
        // No Ethernet network here: the USB Ethernet transport stays down and the mesh runs without it
        assertFalse(service.transports[TransportType.USB_ETHERNET]!!.isRunning())
        waitFor { service.cellularTransport!!.relayClient.state.name == "REGISTERED" }
        val networkId = app.configManager.config.networkId
        val peer = CellularTransport()
        val received = ReceivedFrames()
        peer.startDiscovery(networkId, received)
        peer.startAdvertising("CHAZ-16-201-77", "Bravo", networkId)
        peer.connectToRelay("127.0.0.1", 40800)
        try {
            val hello = received.expect("CHAZ-HELLO|${app.nodeId}|").split("|")
            received.crypto.establishSession(app.nodeId, Base64.decode(hello.last().removePrefix("e2e:"), Base64.NO_WRAP))
            val key = Base64.encodeToString(received.crypto.getPublicKeyBytes(), Base64.NO_WRAP)
            assertTrue(peer.sendData(app.nodeId, "CHAZ-HELLO|CHAZ-16-201-77|172.16.201.77:0|:0|Bravo|e2e:$key".toByteArray()))
            waitFor { service.router?.getDirectPeers()?.containsKey("CHAZ-16-201-77") == true }
            assertEquals(TransportType.CELLULAR, service.router!!.getDirectPeers()["CHAZ-16-201-77"]!!.transportType)

            assertTrue(service.sendToPeer("CHAZ-16-201-77", "CHAZ-CHAT|${app.nodeId}|CHAZ|m-1|over the relay"))
            assertEquals("CHAZ-CHAT|${app.nodeId}|CHAZ|m-1|over the relay", received.expect("CHAZ-CHAT|"))
        } finally {
            peer.stop()
        }
    }

    private fun dialCellular(): Socket {
        var socket: Socket? = null
        waitFor { socket = runCatching { Socket("127.0.0.1", CellularTransport.DATA_PORT) }.getOrNull(); socket != null }
        return socket!!
    }

    @Test
    fun aCellularTunnelComesFromABeaconedNodeOfThisNetworkAndItsNewerTunnelTakesOver() {
        startService { copy(cellularEnabled = true) }
        val cellular = service.cellularTransport!!
        val networkId = app.configManager.config.networkId
        // A node of another network that reaches the port gets no tunnel
        dialCellular().use {
            it.soTimeout = 10_000
            it.sendFrame("CHAZ-P2P-ID|CHAZ-16-201-73|Golf|OTHER-NET|172.16.201.73")
            assertEquals(-1, it.getInputStream().read())
        }
        assertFalse(cellular.getConnectedPeers().containsKey("CHAZ-16-201-73"))

        // A node whose SMS beacon named this address: this node dials it, then it dials back, more than once
        ServerSocket(40804, 5, InetAddress.getLoopbackAddress()).use { server ->
            cellular.handleIncomingSms("+15550100072", "CHAZ|CHAZ-16-201-72|Foxtrot|$networkId|172.16.201.72|127.0.0.1|40804|0")
            var older = server.accept().apply { soTimeout = 10_000 }
            waitFor { cellular.getConnectedPeers().containsKey("CHAZ-16-201-72") }
            repeat(3) { n ->
                val newer = dialCellular().apply { soTimeout = 10_000 }
                newer.sendFrame("CHAZ-P2P-ID|CHAZ-16-201-72|Foxtrot|$networkId|172.16.201.72")
                // The older tunnel is closed, and once its reader has ended the newer one carries the data
                while (older.getInputStream().read() >= 0) continue
                Thread.sleep(500)
                assertTrue(runBlocking { cellular.sendData("CHAZ-16-201-72", "CHAZ-TEST|newer $n".toByteArray()) })
                while (newer.nextFrame() != "CHAZ-TEST|newer $n") continue
                older.close()
                older = newer
            }
            older.close()
        }
    }

    @Test
    fun theCloudRelayCarriesDataAndFollowsTheLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        startService { copy(cloudRelayEnabled = true, cloudRelayUrl = "127.0.0.1:40800", locationSharingEnabled = true) }
        val cloud = service.cloudRelayTransport!!
        waitFor { cloud.connectionState == CloudRelayTransport.ConnectionState.CONNECTED }
        val other = CellularRelayClient()
        val received = LinkedBlockingQueue<String>()
        other.onDataReceived = { _, data -> received.add(String(data)) }
        runBlocking { other.connect("127.0.0.1", 40800, "CHAZ-16-201-78", "Charlie", app.configManager.config.networkId) }
        try {
            assertTrue(received.poll(15, SECONDS)!!.startsWith("CHAZ-HELLO|${app.nodeId}|"))
        } finally {
            other.disconnect()
        }

        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 38.9; longitude = -77.03; accuracy = 5f }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(38.9, service.lastLocation!!.latitude, 1e-9)
        assertEquals(-77.03, cloud.lastLocation!!.longitude, 1e-9)
    }

    @Test
    fun cellD2DTextsLongerThanOneSmsAreJoinedOnTheOtherSide() = runBlocking {
        startService { copy(cellD2dEnabled = true) }
        val networkId = app.configManager.config.networkId
        val d2d = service.cellD2DTransport!!
        val sms = shadowOf(SmsManager.getDefault())
        val texts = mutableListOf<String>()
        val serviceSender = d2d.getSmsSender()!!
        d2d.setSmsSender { phone, text -> serviceSender(phone, text); texts += sms.lastSentTextMessageParams.text }
        d2d.registerPeer("+15550100060", "CHAZ-16-201-60", "Echo")
        val other = CellD2DTransport(app)
        val received = ReceivedFrames()
        other.startDiscovery(networkId, received)
        other.startAdvertising("CHAZ-16-201-60", "Echo", networkId)

        val long = "CHAZ-TEST|" + "over cell d2d ".repeat(30)
        assertTrue(d2d.sendData("CHAZ-16-201-60", long.toByteArray()))
        assertTrue(texts.size > 1)
        texts.forEach { other.onSmsReceived("+15550100009", it) }
        assertEquals(long, String(received.frames.poll(5, SECONDS)!!))

        val heard = LinkedBlockingQueue<String>()
        service.listeners.add(object : MessageListener {
            override fun onMessageReceived(peerId: String, message: String, transport: TransportType) { heard.add("$peerId $message") }
            override fun onMessageSent(peerId: String, message: String, transport: TransportType) {}
            override fun onLogMessage(level: String, tag: String, message: String) {}
        })
        other.setSmsSender { _, text -> MeshEventHandler(service, 1).invoke("+15550100060", text) }
        other.registerPeer("+15550100009", app.nodeId)
        assertTrue(other.sendData(app.nodeId, "CHAZ-TEST|back".toByteArray()))
        assertEquals("CHAZ-16-201-60 CHAZ-TEST|back", heard.poll(5, SECONDS))
    }

    @Test
    fun cellD2DBroadcastsToItsVirtualPeersAndComesBackToItsVirtualCarrierWhenAPrivateCellIsGone() = runBlocking {
        val d2d = CellD2DTransport(app)
        val vsim = VirtualSimProfile("vs-1", "001010000000001", assignedTo = app.nodeId)
        val carried = LinkedBlockingQueue<String>()
        val carrier = VirtualCarrierProvider(vsim, listOf(VirtualSimProfile("vs-2", "001010000000002", assignedTo = "CHAZ-16-201-61")))
        d2d.enableVirtualMode(vsim, carrier) { peerId, data -> carried.add("$peerId ${String(data)}") }
        val texted = mutableListOf<String>()
        d2d.setSmsSender { phone, _ -> texted += phone }
        d2d.broadcastData("CHAZ-TEST|all".toByteArray())
        assertEquals("CHAZ-16-201-61 CHAZ-TEST|all", carried.poll())
        assertEquals(emptyList<String>(), texted)

        // A private cell (PLMN 00101) takes over from the virtual carrier while it is there
        val modem = shadowOf(app.getSystemService(TelephonyManager::class.java))
        modem.setNetworkOperator("00101")
        modem.setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(7).setTac(1).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build()).build()))
        d2d.start()
        try {
            waitFor { !d2d.isVirtualMode() }
            d2d.broadcastData("CHAZ-TEST|all".toByteArray())
            assertEquals(emptyList<String>(), texted)
            modem.setAllCellInfo(emptyList())
            waitFor { d2d.isVirtualMode() }
        } finally {
            d2d.stop()
        }
    }

    @Test
    fun anActivatedVsimPutsCellD2DOnItsVirtualCarrierAndWifiAwareSupersedesIt() {
        // As provisioning activates a vSIM: its profile and the other nodes' vSIMs in the store, its id as the active one
        val store = CallBinding(app)
        store.vsims["vs-1"] = VirtualSimProfile("vs-1", "001010000000001", assignedTo = app.nodeId)
        store.vsims["vs-2"] = VirtualSimProfile("vs-2", "001010000000002", assignedTo = "CHAZ-16-201-61")
        store.vsims["vs-3"] = VirtualSimProfile("vs-3", "001010000000003", assignedTo = app.nodeId)
        store.save()
        store.prefs.edit().putString("active_vsim_id", "vs-1").apply()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, false)
        startService { copy(cellD2dEnabled = true) }
        val d2d = service.cellD2DTransport!!
        assertTrue(d2d.isVirtualMode())
        assertEquals(listOf("CHAZ-16-201-61"), d2d.getVirtualCarrier()!!.getVirtualD2DPeers().map { it.peerId })
        waitFor { d2d.getConnectedPeers().containsKey("CHAZ-16-201-61") }
        controller!!.stopMesh()

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, true)
        val aware = app.getSystemService(WifiAwareManager::class.java)
        shadowOf(aware).setAvailable(true)
        shadowOf(aware).setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(aware, Binder(), 1))
        shadowOf(aware).setDiscoverySessionToPublish(ShadowWifiAwareManager.newPublishDiscoverySession(aware, 1, 1))
        shadowOf(aware).setDiscoverySessionToSubscribe(ShadowWifiAwareManager.newSubscribeDiscoverySession(aware, 1, 2))
        startService { copy(cellD2dEnabled = true) }
        val radio = service.cellD2DTransport!!
        assertTrue(radio.isAwareMode())
        assertFalse(radio.isVirtualMode())
        waitFor { shadowOf(Looper.getMainLooper()).idle(); radio.getAwareProvider()!!.isActive() }
    }

    @Test
    fun aWifiAwarePeerWithTwoDataPathsKeepsTheOtherWhenOneCloses() {
        val aware = app.getSystemService(WifiAwareManager::class.java)
        shadowOf(aware).setAvailable(true)
        shadowOf(aware).setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(aware, Binder(), 1))
        shadowOf(aware).setDiscoverySessionToPublish(ShadowWifiAwareManager.newPublishDiscoverySession(aware, 1, 1))
        shadowOf(aware).setDiscoverySessionToSubscribe(ShadowWifiAwareManager.newSubscribeDiscoverySession(aware, 1, 2))
        val radio = WifiAwareD2DProvider(app, app.nodeId, app.nodeName)
        radio.activate()
        waitFor { shadowOf(Looper.getMainLooper()).idle(); radio.isActive() }
        val peer = WifiAwareD2DProvider.AwarePeerState("CHAZ-16-201-62", "Golf", PeerHandle(1))
        val loopback = InetAddress.getByName("::1") as Inet6Address
        try {
            ServerSocket(40805, 5, loopback).use { server ->
                // Each data path the peer's network gives is one connection to its server socket
                fun dataPath(netId: Int): Socket {
                    val network = ShadowNetwork.newInstance(netId)
                    val capabilities = ShadowNetworkCapabilities.newInstance()
                    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                    shadowOf(capabilities).setTransportInfo(WifiAwareNetworkInfo(loopback, 40805, 6, emptyList()))
                    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkCapabilities(network, capabilities)
                    radio.scope.launch { radio.connectDataSocket(peer, network) }
                    return server.accept().also { assertEquals(app.nodeId, it.nextFrame()) }
                }
                fun holds(path: Socket) = radio.dataPaths[peer.peerId]?.socket?.localPort == path.port
                dataPath(101).use { first ->
                    waitFor { holds(first) }
                    dataPath(102).use { second ->
                        waitFor { holds(second) }
                        first.close()
                        Thread.sleep(500)
                        assertTrue(radio.sendData(peer.peerId, "CHAZ-TEST|still here".toByteArray()))
                        assertEquals("CHAZ-TEST|still here", second.nextFrame())
                    }
                }
            }
        } finally {
            radio.deactivate()
        }
    }
}
