package net.almelix.mesh.transport.bluetooth

import android.bluetooth.BluetoothSocket
import kotlinx.coroutines.CoroutineScope

/**
 * Hands a socket accepted by the server loop to the transport.
 */
internal class BluetoothAcceptedSocketHandoff(
  private val transport: BluetoothTransport,
  private val socket: BluetoothSocket,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    transport.handleAcceptedSocket(socket)
  }
}
