/*
 * Packages a discovered device as a suspend task; invoking it hands the device to the transport's
 * connectToPeer.
 */
package net.almelix.mesh.transport.bluetooth

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.CoroutineScope

/**
 * Connects to a device found during discovery.
 */
internal class BluetoothDeviceConnect(
  private val transport: BluetoothTransport,
  private val device: BluetoothDevice,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope argument is ignored.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    transport.connectToPeer(device)
  }
}
