package net.almelix.mesh.transport

import net.almelix.mesh.transport.lan.LanTransport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransportFailoverManagerTest {
    @Test
    fun threeSendFailuresMoveThePeerToTheNextTransport() {
        val transports = mapOf(TransportType.LAN to LanTransport(), TransportType.WIFI_DIRECT to LanTransport())
        val failover = TransportFailoverManager { transports }
        val good = LinkQuality(signalStrength = 1f, latencyMs = 5)
        failover.updateLinkQuality("peer", good, TransportType.LAN)
        failover.updateLinkQuality("peer", good, TransportType.WIFI_DIRECT)

        assertEquals(TransportType.LAN, failover.selectBestTransport("peer", transports.keys))
        repeat(2) { failover.recordSendFailure("peer", TransportType.LAN) }
        assertEquals(TransportType.LAN, failover.getCurrentTransport("peer"))
        failover.recordSendFailure("peer", TransportType.LAN)
        assertEquals(TransportType.WIFI_DIRECT, failover.getCurrentTransport("peer"))
    }

    @Test
    fun aPeerWhoseTransportWentDownMovesToOneThatIsUpThoughItHasNotYetBeenStableLong() {
        val transports = mapOf(TransportType.LAN to LanTransport(), TransportType.WIFI_DIRECT to LanTransport())
        val failover = TransportFailoverManager { transports }
        val good = LinkQuality(signalStrength = 1f, latencyMs = 5)
        failover.updateLinkQuality("peer", good, TransportType.WIFI_DIRECT)
        assertEquals(TransportType.WIFI_DIRECT, failover.selectBestTransport("peer", setOf(TransportType.WIFI_DIRECT)))

        failover.markTransportUnavailable(TransportType.WIFI_DIRECT)
        failover.updateLinkQuality("peer", good, TransportType.LAN)
        assertEquals(TransportType.LAN, failover.selectBestTransport("peer", transports.keys))
        // Likewise a peer no longer reached on its bound transport
        failover.updateLinkQuality("other", good, TransportType.WIFI_DIRECT)
        failover.forceTransport("other", TransportType.WIFI_DIRECT)
        assertEquals(TransportType.LAN, failover.selectBestTransport("other", setOf(TransportType.LAN)))
    }
}
