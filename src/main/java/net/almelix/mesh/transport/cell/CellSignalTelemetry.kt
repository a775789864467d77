/*
 * Holds one cellular signal snapshot; unsupplied signal readings default to -999, identifiers to
 * -1, and timestamp to construction time.
 */
package net.almelix.mesh.transport.cell

data class CellSignalTelemetry(
  val rsrp: Int = -999,
  val rsrq: Int = -999,
  val sinr: Int = -999,
  val rssi: Int = -999,
  val cellId: Int = -1,
  val tac: Int = -1,
  val pci: Int = -1,
  val band: Int = -1,
  val technology: String = "Unknown",
  val operatorName: String = "",
  val timestamp: Long = System.currentTimeMillis(),
)
