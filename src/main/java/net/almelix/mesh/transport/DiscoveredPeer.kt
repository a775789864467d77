package net.almelix.mesh.transport

/**
 * Returned by transports when discovering a peer
 */
data class DiscoveredPeer(
    val peerId: String,
    val peerIdBytes: ByteArray,
    val nodeName: String,
    val transportType: TransportType,
    val address: String,
    val port: Int = 0,
    val linkQuality: LinkQuality = LinkQuality(),
    val discoveredAtMs: Long = System.currentTimeMillis(),
    val networkId: String = "" // Logical network ID
) {
    /** Peers are identified by their id and transport only */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DiscoveredPeer) return false
        // Only id and transport are compared, so rediscovering a peer on the same transport gives
        // an equal entry despite new address or timestamp.
        return peerId == other.peerId && transportType == other.transportType
    }

    /**
     * Hashes the same two fields equals compares.
     */
    override fun hashCode(): Int = peerId.hashCode() * 31 + transportType.hashCode()
}
