/*
 * Captures one link from fromId to toId with its transport, quality score, latency and hop count.
 */
package net.almelix.mesh.analytics

import net.almelix.mesh.transport.TransportType

data class LinkSnapshot(
    val fromId: String,
    val toId: String,
    val transportType: TransportType,
    val qualityScore: Float,
    val latencyMs: Long,
    val hopCount: Int
)
