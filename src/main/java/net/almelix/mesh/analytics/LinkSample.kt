/*
 * Holds one observation of a peer's link quality on a transport, stamped with wall-clock epoch
 * milliseconds at construction unless a timestamp is given.
 */
package net.almelix.mesh.analytics

import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportType

data class LinkSample(
    val peerId: String,
    val peerName: String,
    val transportType: TransportType,
    val linkQuality: LinkQuality,
    val timestamp: Long = System.currentTimeMillis()
)
