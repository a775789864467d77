package net.almelix.mesh.transport.wifidirect

import android.net.wifi.p2p.WifiP2pDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits briefly then connects if this node is not the group owner and no group owner is known.
 */
internal class WiFiDirectDiscoveredPeerConnectTask(
    private val transport: WiFiDirectTransport,
    private val device: WifiP2pDevice?,
    private val peerNodeId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(500)
        if (!transport._isGroupOwner && transport.groupOwnerAddress == null) {
            transport.connectToDevice(device!!, peerNodeId)
        }
    }
}
