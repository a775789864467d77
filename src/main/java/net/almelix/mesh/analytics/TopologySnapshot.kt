package net.almelix.mesh.analytics

/** Snapshot of the mesh topology at a point in time */
data class TopologySnapshot(
    val nodes: List<NodeSnapshot>,
    val links: List<LinkSnapshot>,
    val timestamp: Long = System.currentTimeMillis()
)
