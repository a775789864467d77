package net.almelix.mesh.analytics

import kotlinx.coroutines.runBlocking
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.LoopbackPeer
import net.almelix.mesh.startMesh
import net.almelix.mesh.stopMesh
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ManetTestSuiteTest {
    @Test
    fun runAllTestsReportsSevenResultsOnAMeshWithAPeer() {
        val app = RuntimeEnvironment.getApplication() as ChazApplication
        val controller = startMesh(41020, 41021)
        val service = controller.get()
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
                controller.stopMesh()
            }
        }
    }
}
