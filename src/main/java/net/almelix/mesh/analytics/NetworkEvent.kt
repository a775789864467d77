package net.almelix.mesh.analytics

import net.almelix.mesh.transport.TransportType

/**
 * A discrete network event.
 */
data class NetworkEvent(
    val type: EventType,
    val peerId: String = "",
    val peerName: String = "",
    val transportType: TransportType = TransportType.LAN,
    val details: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
