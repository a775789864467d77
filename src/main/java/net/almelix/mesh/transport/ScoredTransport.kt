package net.almelix.mesh.transport

/**
 * A transport paired with its score
 */
data class ScoredTransport(
    val type: TransportType,
    val score: Float
)
