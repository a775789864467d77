package net.almelix.mesh.analytics

/**
 * Snapshot of a known node in the mesh.
 */
data class NodeSnapshot(
    val nodeId: String,
    val nodeName: String,
    val meshIp: String,
    val isGateway: Boolean,
    val directPeerCount: Int
)
