/*
 * Holds one immutable routing-table row: a destination reached through a next-hop peer, with hop
 * count, link metrics, transport, mesh address, gateway flag and a timestamp taken at construction
 * by default.
 */
package net.almelix.mesh.routing

import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportType

data class RouteEntry(
    val destinationId: String,
    val destinationName: String = "",
    val nextHopId: String,
    val nextHopName: String = "",
    val hopCount: Int,
    val linkQuality: LinkQuality = LinkQuality(),
    val qualityScore: Float = 0f,
    val transportType: TransportType = TransportType.LAN,
    val meshIp: String = "",
    val lastUpdatedMs: Long = System.currentTimeMillis(),
    val isGateway: Boolean = false
)
