package net.almelix.mesh.transport.cell

/** Key for reassembly buffer. */
private data class ReassemblyKey(val peerId: String, val totalParts: Int, val firstReceivedMs: Long)
