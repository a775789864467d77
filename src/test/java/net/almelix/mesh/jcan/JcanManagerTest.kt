package net.almelix.mesh.jcan

import java.net.URL
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.LoopbackPeer
import net.almelix.mesh.StandIn
import net.almelix.mesh.startMesh
import net.almelix.mesh.stopMesh
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JcanManagerTest {
    /** This node's record on the JCAN stand-in, once [ready] holds for it. */
    private fun awaitNode(nodeId: String, seconds: Int, ready: (JSONObject) -> Boolean): JSONObject {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            val nodes = JSONObject(URL("http://127.0.0.1:41039/api/nodes").readText()).getJSONArray("nodes")
            for (i in 0 until nodes.length()) {
                val node = nodes.getJSONObject(i)
                if (node.getString("nodeId") == nodeId && ready(node)) return node
            }
            Thread.sleep(500)
        }
        throw AssertionError("the JCAN stand-in did not get it from $nodeId")
    }

    @Test
    fun theNodeRegistersAndReportsHeartbeatAndTelemetry() = StandIn("jcan_server.py", "41039").use {
        val app = RuntimeEnvironment.getApplication() as ChazApplication
        val controller = startMesh(41030, 41031) { copy(jcanServerUrl = "http://127.0.0.1:41039", jcanAutoRegister = true) }
        val service = controller.get()
        LoopbackPeer("CHAZ-16-201-43", 41030, 41032).use { peer ->
            try {
                peer.meet(service)
                val registered = awaitNode(app.nodeId, 15) { true }
                assertEquals(app.configManager.config.networkId, registered.getString("networkId"))

                // Telemetry comes 15 s after the start, the heartbeat every 30 s
                val node = awaitNode(app.nodeId, 45) { it.getInt("heartbeats") > 0 && !it.isNull("telemetry") }
                val telemetry = node.getJSONObject("telemetry")
                assertEquals(1, telemetry.getInt("peerCount"))
                assertEquals(service.router!!.getRoutes().size, telemetry.getInt("routeCount"))
                assertEquals("RUNNING", telemetry.getString("meshState"))
            } finally {
                controller.stopMesh()
            }
        }
    }
}
