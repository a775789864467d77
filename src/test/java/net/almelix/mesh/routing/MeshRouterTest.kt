package net.almelix.mesh.routing

import app.router.AnnouncedRoute
import app.router.RouteAnnouncement
import net.almelix.mesh.config.ChazConfig
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeshRouterTest {
    private val perfect = LinkQuality(signalStrength = 1f, latencyMs = 5)

    private val fromB = RouteAnnouncement("node-b", "B", "172.16.201.20",
        listOf(AnnouncedRoute("node-c", "C", "172.16.201.30", 1, 0.8f, true, setOf(1))),
        false, System.currentTimeMillis(), 0.0, 0.0, 0f, "")

    private fun routerWithPeerB(config: ChazConfig = ChazConfig()): MeshRouter {
        val router = MeshRouter("node-a", "A", config)
        router.addDirectPeer("node-b", "B", "172.16.201.20", TransportType.LAN, perfect.copy(signalStrength = 0.5f))
        router.processRouteAnnouncement("node-b", router.deserializeAnnouncement(router.serializeAnnouncement(fromB))!!)
        return router
    }

    @Test
    fun learnsAPeersRoutesAndAnnouncesItsOwn() {
        val router = routerWithPeerB()
        val route = router.getRoute("node-c")!!
        assertEquals(2, route.hopCount)
        assertEquals("node-b", route.nextHopId)
        assertEquals(0.8f * 0.85f * perfect.copy(signalStrength = 0.5f).qualityScore(), route.qualityScore, 1e-4f)
        assertEquals(route, router.getBestGateway())

        val own = router.deserializeAnnouncement(router.serializeAnnouncement(router.buildRouteAnnouncement()))!!
        assertEquals("node-a", own.sourceId)
        assertEquals(mapOf("node-b" to 1, "node-c" to 2), own.routes.associate { it.destinationId to it.hopCount })
    }

    @Test
    fun namesWithTheFieldSeparatorsComeThroughWhole() {
        val router = MeshRouter("node-a", "A", ChazConfig())
        router.addDirectPeer("node-b", "B", "172.16.201.20", TransportType.LAN, perfect)
        val named = RouteAnnouncement("node-b", "B|2", "172.16.201.20",
            listOf(AnnouncedRoute("node-c", "Charlie, 3|4", "172.16.201.30", 1, 0.8f, true, setOf(1))),
            false, System.currentTimeMillis(), 0.0, 0.0, 0f, "")
        val read = router.deserializeAnnouncement(router.serializeAnnouncement(named))!!
        assertEquals("B|2" to "172.16.201.20", read.sourceName to read.sourceIp)
        router.processRouteAnnouncement("node-b", read)
        val route = router.getRoute("node-c")!!
        assertEquals(listOf("Charlie, 3|4", "172.16.201.30", 2), listOf(route.destinationName, route.meshIp, route.hopCount))
    }

    @Test
    fun aNodeWhoseIdHashEndsIn255GetsHost254NotTheBroadcastAddress() {
        val config = ChazConfig()
        assertEquals("${config.meshIpPrefix}.254", MeshRouter("CHAZ-16-201-101", "K", config).getMeshIp())
    }

    @Test
    fun anAnnouncementCopiedForANewPositionKeepsItsKey() {
        val signed = RouteAnnouncement("node-b", "B", "172.16.201.20", emptyList(), false, 1L, 0.0, 0.0, 0f, "key-b")
        val moved = RouteAnnouncement.`copy$default`(signed, 1.5, 2.5, 3f, null, 512)
        assertEquals("key-b", moved.e2ePublicKey)
        assertEquals(2.5, moved.longitude, 0.0)
    }

    @Test
    fun ignoresAnnouncementsFromUnknownPeersAndRoutesPastMaxHops() {
        val router = routerWithPeerB(ChazConfig(maxHops = 1))
        assertNull(router.getRoute("node-c"))
        router.processRouteAnnouncement("node-x", router.buildRouteAnnouncement())
        assertEquals(setOf("node-b"), router.getRoutes().keys)
    }

    @Test
    fun aRouteStaysWhileItsNextHopKeepsAnnouncingIt() {
        val router = routerWithPeerB(ChazConfig(routeTimeoutMs = 200, routeEvalIntervalMs = 20))
        router.start()
        val until = System.currentTimeMillis() + 800
        while (System.currentTimeMillis() < until) {
            router.updateLinkQuality("node-b", perfect.copy(signalStrength = 0.5f))
            router.processRouteAnnouncement("node-b", fromB)
            Thread.sleep(50)
            assertEquals("node-b", router.getRoute("node-c")?.nextHopId)
        }
        router.stop()
    }

    @Test
    fun dropsAStalePeerWithTheRoutesThroughIt() {
        val router = routerWithPeerB(ChazConfig(routeTimeoutMs = 100, routeEvalIntervalMs = 20))
        router.start()
        val deadline = System.currentTimeMillis() + 5_000
        while (router.getRoutes().isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(router.getDirectPeers().isEmpty())
        assertTrue(router.getRoutes().isEmpty())
        router.stop()
    }
}
