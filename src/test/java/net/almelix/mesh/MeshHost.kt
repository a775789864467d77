package net.almelix.mesh

import android.content.Intent
import net.almelix.mesh.service.ChazMeshService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts CHAZ in its host here (Robolectric): the application, then the mesh service with START,
 * printing its state, node id, mesh IP and peer count as they change, for -Dchaz.seconds (30).
 * -Dchaz.lastOctet and -Dchaz.dataPort let a second host on this machine join as another node;
 * -Dchaz.jcan=http://127.0.0.1:PORT registers it with a JCAN server (the stand-in in stubs/).
 * Run: mvn -B test -Dtest=MeshHost -Dchaz.seconds=30
 */
@RunWith(RobolectricTestRunner::class)
class MeshHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as ChazApplication
        app.configManager.update {
            copy(discoveryBeaconAddresses = "127.255.255.255", connectivityCheckHost = "127.0.0.1", cloudRelayUrl = "127.0.0.1:19751",
                dhcpReplyAddress = "127.255.255.255", gatewayDnsServer = "127.0.0.1",
                nodeLastOctet = Integer.getInteger("chaz.lastOctet", nodeLastOctet),
                dataPort = Integer.getInteger("chaz.dataPort", dataPort),
                jcanServerUrl = System.getProperty("chaz.jcan", ""))
        }
        val controller = Robolectric.buildService(ChazMeshService::class.java, Intent(ChazMeshService.ACTION_START))
            .create().startCommand(0, 1)
        val service = controller.get()
        val end = System.currentTimeMillis() + 1000L * Integer.getInteger("chaz.seconds", 30)
        var last = ""
        while (System.currentTimeMillis() < end) {
            val router = service.router
            val line = "state=${service.state.value} node=${app.nodeId} meshIp=${router?.getMeshIp() ?: "-"} " +
                "peers=${router?.getDirectPeers()?.size ?: 0}"
            if (line != last) println(line)
            last = line
            Thread.sleep(200)
        }
        controller.withIntent(Intent(ChazMeshService.ACTION_STOP)).startCommand(0, 2)
        println("state=${service.state.value}")
    }
}
