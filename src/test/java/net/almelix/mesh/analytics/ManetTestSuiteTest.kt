package net.almelix.mesh.analytics

import android.content.Intent
import kotlinx.coroutines.runBlocking
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.LoopbackPeer
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.service.MeshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ManetTestSuiteTest {
    @Test
    fun runAllTestsReportsSevenResultsOnAMeshWithAPeer() {
        val app = RuntimeEnvironment.getApplication() as ChazApplication
        app.configManager.update {
            copy(discoveryPort = 41020, dataPort = 41021, discoveryBeaconAddresses = "127.255.255.255",
                connectivityCheckHost = "127.0.0.1", cloudRelayEnabled = false, jcanServerUrl = "",
                dhcpReplyAddress = "127.0.0.1")
        }
        val controller = Robolectric.buildService(ChazMeshService::class.java, Intent(ChazMeshService.ACTION_START))
            .create().startCommand(0, 1)
        val service = controller.get()
        val deadline = System.currentTimeMillis() + 15_000
        while (service.state.value != MeshState.RUNNING && System.currentTimeMillis() < deadline) Thread.sleep(50)
        LoopbackPeer("CHAZ-16-201-44", 41020, 41022).use { peer ->
            try {
                peer.meet(service)
                val analytics = ManetAnalytics()
                val reported = mutableListOf<TestResult>()
                val suite = ManetTestSuite(service, analytics).apply { listener = ManetTestSuite.Listener { reported.add(it) } }
                val results = runBlocking { suite.runAllTests() }

                assertEquals(listOf("Ping Sweep", "Link Stress", "Transport Comparison", "Route Analysis",
                    "Signal Analysis", "Tethering Check", "Encryption Verification"), reported.map { it.testName })
                assertEquals(results, reported)
                assertEquals(7, analytics.getRecentEvents().count { it.type == EventType.TEST_RESULT })
                assertTrue(reported[0].details, reported[0].passed)
                assertTrue(reported.last().passed)
                val routes = reported[3]
                assertTrue(routes.passed)
                assertEquals("1", routes.metrics["Direct Peers"])
            } finally {
                controller.withIntent(Intent(ChazMeshService.ACTION_STOP)).startCommand(0, 2)
            }
        }
    }
}
