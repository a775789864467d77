package net.almelix.mesh.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.util.Base64
import android.view.Surface
import android.widget.TextView
import app.mesh.ui.CallState
import app.router.RouteAnnouncement
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import net.almelix.mesh.service.ChazVpnService
import net.almelix.mesh.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class MeshScreensTest : MeshWithPeer(41120, 41121, "PEER-D", "Delta", 41122) {

    private fun logLines(root: android.view.View) = findAll<TextView>(root).map { it.text.toString() }

    @Test
    fun aVoiceCallIsOfferedAcceptedAndEndedBothWays() {
        CallActivity.callState = CallState.IDLE
        val call = Robolectric.buildActivity(CallActivity::class.java).setup().get()
        idle()
        call.binding.buttonCall.tap()
        dialog().pick(0)
        assertEquals("CHAZ-CALL-REQ|${app.nodeId}", peer.expect("CHAZ-CALL-REQ|"))
        peer.send("CHAZ-CALL-ACCEPT|${peer.id}")
        waitFor { idle(100); call.callState == CallState.ACTIVE }
        call.binding.buttonHangup.tap()
        assertEquals("CHAZ-CALL-END|${app.nodeId}", peer.expect("CHAZ-CALL-END|"))
        assertEquals(CallState.IDLE, call.callState)

        peer.send("CHAZ-CALL-REQ|${peer.id}")
        // The incoming-call dialog rings in
        waitFor { idle(100); dialog().getButton(DialogInterface.BUTTON_POSITIVE)?.text?.toString() == "Accept" }
        assertEquals(CallState.RINGING_IN, call.callState)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("CHAZ-CALL-ACCEPT|${app.nodeId}", peer.expect("CHAZ-CALL-ACCEPT|"))
        assertEquals(CallState.ACTIVE, call.callState)
        peer.send("CHAZ-CALL-END|${peer.id}")
        waitFor { idle(100); call.callState == CallState.IDLE }
    }

    @Test
    fun aVideoCallIsRequestedAcceptedAndEnded() {
        val video = Robolectric.buildActivity(VideoCallActivity::class.java).setup().get()
        idle()
        video.binding!!.buttonCall.tap()
        dialog().pick(0)
        assertEquals("CHAZ-VCALL-REQ|${app.nodeId}|${app.nodeName}", peer.expect("CHAZ-VCALL-REQ|"))
        assertEquals(CallState.RINGING_OUT, video.callState)
        assertFalse(video.binding!!.buttonCall.isEnabled)
        assertTrue(video.binding!!.buttonHangup.isEnabled)
        peer.send("CHAZ-VCALL-ACCEPT|${peer.id}")
        waitFor { idle(100); video.callState == CallState.ACTIVE }
        assertTrue(peer.expect("CHAZ-VOICE|").startsWith("CHAZ-VOICE|${app.nodeId}|"))
        // The peer's voice (big-endian PCM16, as VideoCallSender sends it) is played
        val played = LinkedBlockingQueue<ByteArray>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.add(data) }
        peer.send("CHAZ-VOICE|${peer.id}|1|" + Base64.encodeToString(byteArrayOf(0, 1, 0, 2), Base64.NO_WRAP))
        assertArrayEquals(byteArrayOf(1, 0, 2, 0), played.poll(10, SECONDS))
        // Video from another node is not drawn; the peer's is
        val decoded = LinkedBlockingQueue<ByteArray>()
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(4096, 4096) { input, _ ->
            decoded.add(ByteArray(input.remaining()).also { input.get(it) })
        })
        video.attachSurface(Surface(SurfaceTexture(0)))
        peer.send("CHAZ-VIDEO|CHAZ-16-201-99|1|" + Base64.encodeToString(byteArrayOf(0, 0, 1, 9), Base64.NO_WRAP))
        peer.send("CHAZ-VIDEO|${peer.id}|2|" + Base64.encodeToString(byteArrayOf(0, 0, 1, 5), Base64.NO_WRAP))
        assertArrayEquals(byteArrayOf(0, 0, 1, 5), decoded.poll(10, SECONDS))
        video.binding!!.buttonHangup.tap()
        assertEquals("CHAZ-VCALL-END|${app.nodeId}", peer.expect("CHAZ-VCALL-END|"))
    }

    @Test
    fun theDebugTestMessageReachesThePeer() {
        val debug = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        idle()
        debug.binding.buttonSendTest.tap()
        assertTrue(peer.expect("CHAZ-TEST|").startsWith("CHAZ-TEST|${app.nodeId}|TEST MESSAGE from Debug Console|"))
    }

    @Test
    fun theTransportTestPingsTheLanPeer() {
        val test = Robolectric.buildActivity(TransportTestActivity::class.java).setup().get()
        idle()
        test.binding.buttonTestLan.tap()
        assertTrue(peer.expect("CHAZ-PING|").startsWith("CHAZ-PING|${app.nodeId}|"))
        waitFor { idle(50); logLines(test.binding.layoutTestLog).any { it.contains("Ping sent: YES") } }
    }

    @Test
    fun aCellularPeerIsAddedByPhoneNumber() {
        val cellular = Robolectric.buildActivity(CellularActivity::class.java).setup().get()
        idle()
        cellular.binding.editPeerPhone.setText("5551234567")
        cellular.binding.btnAddPeer.tap()
        assertTrue(service.get().cellularTransport!!.getKnownPeers().any { it.phoneNumber.endsWith("5551234567") })
        idle(2100)
        assertTrue(cellular.binding.textPeerList.text.contains("5551234567"))
    }

    @Test
    fun theEventLogFiltersByLevel() {
        val log = Robolectric.buildActivity(EventLogActivity::class.java).setup().get()
        idle()
        service.get().notifyListeners("WARN", "battery low")
        waitFor { idle(50); log.events.size >= 2 }
        log.binding.layoutFilters.getChildAt(2).performClick()
        val shown = logLines(log.binding.layoutEvents)
        assertTrue(shown.isNotEmpty())
        assertTrue(shown.all { it.contains(" WARN ") })
        log.binding.layoutFilters.getChildAt(2).performClick()
        assertTrue(logLines(log.binding.layoutEvents).any { it.contains("Connected to JC3 mesh service") })
    }

    @Test
    fun theGatewayIsSharedAndConnected() {
        val gateway = Robolectric.buildActivity(GatewayActivity::class.java).setup().get()
        idle()
        val b = gateway.binding!!
        b.buttonToggleGateway.tap()
        assertTrue(service.get().router!!.isGateway())
        b.buttonToggleGateway.tap()
        assertFalse(service.get().router!!.isGateway())
        b.editGatewayIp.setText("127.0.0.1")
        b.buttonConnectManual.tap()
        shadowOf(gateway).nextStartedActivityForResult?.let { shadowOf(gateway).receiveResult(it.intent, Activity.RESULT_OK, null) }
        assertEquals(ChazVpnService.ACTION_START, nextServiceAction())
        assertEquals("127.0.0.1", service.get().activeGatewayIp)
        // The status follows the VPN as it runs and stops
        val vpn = Robolectric.buildService(ChazVpnService::class.java, Intent(ChazVpnService.ACTION_START).putExtra("gateway_ip", "127.0.0.1"))
            .create().startCommand(0, 1)
        idle(1100)
        assertEquals("Connected via 127.0.0.1", b.textGatewayStatus.text.toString())
        b.buttonDisconnectGateway.tap()
        assertEquals(ChazVpnService.ACTION_STOP, nextServiceAction())
        vpn.withIntent(Intent(ChazVpnService.ACTION_STOP)).startCommand(0, 2)
        idle(1100)
        assertEquals("Not connected", b.textGatewayStatus.text.toString())

        // Automatic: the peer announces itself as a gateway; the screen connects to its LAN address
        app.configManager.update { copy(gatewayAutoConnect = false) }
        val router = service.get().router!!
        peer.send(String(router.serializeAnnouncement(RouteAnnouncement(peer.id, peer.name, "172.16.201.60", emptyList(), true,
            System.currentTimeMillis(), 0.0, 0.0, 0f, ""))))
        waitFor { router.getBestGateway() != null }
        b.buttonConnectGateway.tap()
        shadowOf(gateway).nextStartedActivityForResult?.let { shadowOf(gateway).receiveResult(it.intent, Activity.RESULT_OK, null) }
        assertEquals(ChazVpnService.ACTION_START, nextServiceAction())
        assertEquals("127.0.0.1", service.get().activeGatewayIp)
    }

    @Test
    fun aRemoteAccessTunnelIsOpenedFromTheScreen() {
        val screen = Robolectric.buildActivity(RemoteAccessActivity::class.java).setup()
        var remote = screen.get()
        idle()
        remote.requireViewById<TextView>(net.almelix.mesh.R.id.editPeer).text = peer.id
        remote.requireViewById<TextView>(net.almelix.mesh.R.id.editRemotePort).text = "22"
        remote.requireViewById<TextView>(net.almelix.mesh.R.id.editLocalPort).text = "41125"
        remote.requireViewById<android.widget.Button>(net.almelix.mesh.R.id.buttonOpenTunnel).tap()
        assertEquals(1, remote.activeTunnels.size)
        assertTrue(remote.prefs.getString("saved_tunnels", "")!!.startsWith("22,${peer.id},"))
        Socket("127.0.0.1", 41125).use { assertTrue(peer.expect("CHAZ-TNL|").isNotEmpty()) }
        // The tunnel outlives the screen; opened again, the screen lists it from its saved tunnels
        screen.destroy()
        remote = Robolectric.buildActivity(RemoteAccessActivity::class.java).setup().get()
        idle()
        assertEquals(1, remote.activeTunnels.size)
        remote.requireViewById<android.widget.LinearLayout>(net.almelix.mesh.R.id.layoutTunnels).getChildAt(0).performClick()
        assertTrue(remote.activeTunnels.isEmpty())
    }

    @Test
    fun theTestSuiteRunsAllItsTestsOnAutoRun() {
        val suite = Robolectric.buildActivity(TestSuiteActivity::class.java,
            Intent(app, TestSuiteActivity::class.java).putExtra("autoRun", true)).setup().get()
        waitFor(60_000) { idle(100); suite.binding.textStatus.text.endsWith("/7 passed") }
        assertEquals(7, suite.binding.layoutResults.childCount)
    }

    @Test
    fun theMapShowsAPeerMarker() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val map = main.supportFragmentManager.findFragmentById(main.binding.meshMapContainer.id) as app.mesh.ui.MeshMapFragment
        waitFor { idle(500); map.mapView?.overlays?.any { it is Marker && it.title == "Delta" } == true }
        // Map Type and Recenter side by side, each under its own finger
        val buttons = net.almelix.mesh.databinding.FragmentMeshMapBinding.bind(map.requireView())
        assertTrue(buttons.buttonMapType.width > 0 && buttons.buttonMapType.right <= buttons.buttonRecenter.left)
        // The fragment's view made again (detached and attached): the peer's marker is on the new map
        main.supportFragmentManager.beginTransaction().detach(map).commitNow()
        main.supportFragmentManager.beginTransaction().attach(map).commitNow()
        waitFor { idle(500); map.mapView?.overlays?.any { it is Marker && it.title == "Delta" } == true }
        val marker = map.mapView!!.overlays.first { it is Marker && it.title == "Delta" } as Marker
        assertTrue(marker.infoWindow.mapView === map.mapView)
    }

    @Test
    fun theDashboardCountsAPeerMetWhileItIsOpen() {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        idle()
        assertEquals("Peers: 1  Routes: 1", dashboard.binding.textPeerSummary.text.toString())
        ScreenPeer("PEER-E", "Echo", 41120, 41123).use { second ->
            second.meet(service.get())
            idle(1100)
            assertEquals("Peers: 2  Routes: 2", dashboard.binding.textPeerSummary.text.toString())
        }
    }
}
