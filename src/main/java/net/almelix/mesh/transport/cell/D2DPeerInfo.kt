/*
 * Describes a peer; only phoneNumber is required, and lastSeen defaults to construction time.
 */
package net.almelix.mesh.transport.cell

data class D2DPeerInfo(
  val phoneNumber: String,
  val peerId: String = "",
  val nodeName: String = "",
  val cellId: Int = -1,
  val tac: Int = -1,
  val lastSeen: Long = System.currentTimeMillis(),
)
