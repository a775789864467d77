package net.almelix.mesh.transport.cell

/** Buffer for reassembling fragmented messages. */
internal data class ReassemblyBuffer(
  val parts: MutableMap<Int, String> = mutableMapOf(),
  val totalParts: Int,
  val createdMs: Long = System.currentTimeMillis(),
)
