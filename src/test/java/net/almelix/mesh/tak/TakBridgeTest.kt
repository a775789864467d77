package net.almelix.mesh.tak

import java.net.Socket
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.StandIn
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.startMesh
import net.almelix.mesh.stopMesh
import net.almelix.mesh.transport.TransportType
import net.almelix.mesh.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

/** The service's TAK bridge against the stand-in TAK server (stubs/tak_server.py), with the test as another TAK client. */
@RunWith(RobolectricTestRunner::class)
class TakBridgeTest {
    private val app = RuntimeEnvironment.getApplication() as ChazApplication
    private lateinit var controller: ServiceController<ChazMeshService>
    private val service get() = controller.get()
    private var server: StandIn? = null
    private var client: Socket? = null

    @After
    fun stop() {
        controller.stopMesh()
        client?.close()
        server?.close()
    }

    private fun startService() {
        controller = startMesh(40702, 40703) { copy(takEnabled = true, takServerHost = "127.0.0.1", takServerPort = 40710) }
    }

    /** The stand-in and the test's own TAK client on it */
    private fun startTakServer() {
        server = StandIn("tak_server.py", "40710")
        client = Socket("127.0.0.1", 40710).apply { soTimeout = 15_000 }
    }

    private val events by lazy { client!!.getInputStream().bufferedReader() }

    private fun nextEventWith(uid: String): String {
        while (true) {
            val line = events.readLine() ?: throw AssertionError("no event $uid")
            if (line.contains("uid=\"$uid\"")) return line
        }
    }

    @Test
    fun theBridgeSendsItsOwnPliAndOneForEachPeerWithAPosition() {
        startService()
        // A route announcement whose L: part gives the peer's position
        service.onDataReceived("CHAZ-16-201-88", "CHAZ-ROUTE|CHAZ-16-201-88|Delta|172.16.201.88|0|L:48.1,11.5,5.0|".toByteArray(), TransportType.LAN)
        waitFor { service.peerLocations.containsKey("CHAZ-16-201-88") }
        startTakServer() // the bridge's first attempt found no server; it connects on its retry
        assertTrue(nextEventWith("CHAZ-${app.nodeId}").contains("callsign=\"CHAZ-${app.nodeName}\""))
        val peer = nextEventWith("CHAZ-CHAZ-16-201-88")
        assertTrue(peer.contains("lat=\"48.1\" lon=\"11.5\""))
        assertTrue(peer.contains("callsign=\"CHAZ-Delta\""))
    }

    @Test
    fun eventsFromOtherClientsBecomeMarkersButNotChazOnes() {
        startTakServer()
        startService()
        nextEventWith("CHAZ-${app.nodeId}")
        val out = client!!.getOutputStream()
        out.write("<event uid=\"CHAZ-16-201-99\" type=\"a-f-G-U-C\"><point lat=\"1.0\" lon=\"2.0\"/></event>\n".toByteArray())
        out.write(("<event uid=\"ATAK-7\" type=\"a-h-G\" how=\"h-e\"><point lat=\"48.2\" lon=\"11.6\" hae=\"0\"/>" +
            "<detail><contact callsign=\"Eagle\"/></detail></event>\n").toByteArray())
        out.flush()
        waitFor { service.takBridge!!.takMarkers.containsKey("ATAK-7") }
        val marker = service.takBridge!!.takMarkers.getValue("ATAK-7")
        assertEquals(listOf("Eagle", "a-h-G"), listOf(marker.callsign, marker.type))
        assertEquals(48.2, marker.latitude, 0.0)
        assertFalse(service.takBridge!!.takMarkers.containsKey("CHAZ-16-201-99"))
        assertTrue(service.isTakConnected())
    }

    @Test
    fun aServerThatSendsNothingKeepsTheLink() {
        startTakServer()
        startService()
        nextEventWith("CHAZ-${app.nodeId}")
        // The bridge's 60 s read timeout, shortened to half a second; an event ends the read under way
        val field = TakBridgeManager::class.java.getDeclaredField("socket").apply { isAccessible = true }
        val socket = field.get(service.takBridge) as Socket
        socket.soTimeout = 500
        client!!.getOutputStream().write("<event uid=\"ATAK-8\" type=\"a-h-G\"><point lat=\"1.0\" lon=\"2.0\"/></event>\n".toByteArray())
        waitFor { service.takBridge!!.takMarkers.containsKey("ATAK-8") }
        Thread.sleep(2_000) // quiet reads time out meanwhile
        assertTrue(service.isTakConnected())
        assertSame(socket, field.get(service.takBridge))
    }
}
