package net.almelix.mesh.transport.bluetooth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits out the backoff, then clears the in-flight connect claim for [addr]
 * so the address can be tried again.
 */
internal class BluetoothConnectBackoff(
  private val backoffMs: Long,
  private val transport: BluetoothTransport,
  private val addr: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    delay(backoffMs)
    transport.connectAttempted.remove(addr)
  }
}
