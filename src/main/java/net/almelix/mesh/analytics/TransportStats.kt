package net.almelix.mesh.analytics

import net.almelix.mesh.transport.TransportType

/** Per-transport performance statistics */
data class TransportStats(
    val type: TransportType,
    val activePeers: Int = 0,
    val totalBytesSent: Long = 0,
    val totalBytesReceived: Long = 0,
    val totalPacketsSent: Long = 0,
    val totalPacketsReceived: Long = 0,
    val totalPacketsDropped: Long = 0,
    val avgLatencyMs: Long = 0,
    val avgSignalStrength: Float = 0f,
    val avgPacketLoss: Float = 0f,
    val isActive: Boolean = false
)
