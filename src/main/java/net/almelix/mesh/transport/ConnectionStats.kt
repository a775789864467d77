package net.almelix.mesh.transport

/**
 * Connection statistics for a specific transport connection
 */
data class ConnectionStats(
    val peerId: String,
    val transportType: TransportType,
    val bytesSent: Long = 0,
    val bytesReceived: Long = 0,
    val packetsSent: Long = 0,
    val packetsReceived: Long = 0,
    val packetsDropped: Long = 0,
    val connectedSinceMs: Long = System.currentTimeMillis(),
    val lastActivityMs: Long = System.currentTimeMillis(),
    val linkQuality: LinkQuality = LinkQuality()
)
