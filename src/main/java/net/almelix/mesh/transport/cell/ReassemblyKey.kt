package net.almelix.mesh.transport.cell

/** Key for reassembly buffer. */
internal data class ReassemblyKey(val peerId: String, val totalParts: Int, val firstReceivedMs: Long)
