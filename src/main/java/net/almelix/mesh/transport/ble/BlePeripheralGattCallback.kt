/*
 * Handles one GATT client link to the peer at addr and feeds what it learns into the shared
 * BleTransport. The steps run in order: connect, a 512-byte MTU request, service discovery started
 * in onMtuChanged, and a read of the identity characteristic whose value goes to
 * handleIdentityRead with the rssi fixed at construction. Updates on the notify characteristic go
 * to handleIncomingChunk. A disconnect clears the stored client, counts a failure in failureCounts
 * and frees addr in connectAttempted after a delay that grows with each failure.
 */
package net.almelix.mesh.transport.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.util.Log
import kotlinx.coroutines.launch

class BlePeripheralGattCallback(
    private val addr: String,
    private val transport: BleTransport,
    private val rssi: Int
) : BluetoothGattCallback() {
    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(
        gatt: BluetoothGatt,
        status: Int,
        newState: Int
    ) {
        try {
            // Only the connected and disconnected states are handled; any other state passes
            // through the when with no action.
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.i(
                        "CHAZ-BLE",
                        "BLE GATT connected to $addr, discovering services..."
                    )
                    transport.peerGattClients[addr] = gatt
                    // Service discovery waits for onMtuChanged, so it runs only after this MTU
                    // request is answered.
                    gatt.requestMtu(512) // Request larger MTU
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.i("CHAZ-BLE", "BLE GATT disconnected from $addr")
                    transport.peerGattClients.remove(addr)
                    transport.handleDisconnection(addr)
                    gatt.close() // Close GATT to free resources
                    // Safely extract current failure count
                    val currentFailures = transport.failureCounts.merge(addr, 1) { old, _ -> old + 1 } ?: 1
                    // Exponential backoff: 2^(failures-1) seconds, bounded to ~16s max
                    val backoffExponent = (currentFailures - 1).coerceAtMost(4)
                    // Worked values: 1 failure gives exponent 0 and 1000 ms, 3 failures give 4000
                    // ms, and 5 or more failures stay at exponent 4, which is 16000 ms.
                    val backoffMs = (1L shl backoffExponent) * 1000L
                    val cappedBackoffMs =
                        if (backoffMs > 20_000L) 20_000L else backoffMs
                    Log.d(
                        "CHAZ-BLE",
                        "BLE backoff $addr: ${cappedBackoffMs}ms (attempt $currentFailures)"
                    )
                    // Allow retry after backoff
                    transport.scope.launch {
                        // Runs on transport.scope so the callback thread is not held; addr stays
                        // in connectAttempted until the delay ends.
                        kotlinx.coroutines.delay(cappedBackoffMs)
                        transport.connectAttempted.remove(addr)
                    }
                }
            }
        } catch (se: SecurityException) {
            // A SecurityException from any call in either branch ends that branch early, so later
            // steps such as the failure count and the backoff may not run.
            Log.e("CHAZ-BLE", "GATT conn state permission: ${se.message}")
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMtuChanged(
        gatt: BluetoothGatt,
        mtu: Int,
        status: Int
    ) {
        transport.peerMtu[addr] = mtu
        Log.i("CHAZ-BLE", "BLE MTU negotiated: $mtu for $addr")
        try {
            // Discovery starts here rather than on connect, which keeps it after the MTU exchange.
            gatt.discoverServices()
        } catch (se: SecurityException) {
            Log.e("CHAZ-BLE", "GATT discover services permission: ${se.message}")
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(
        gatt: BluetoothGatt,
        status: Int
    ) {
        // After a failed discovery nothing is read, so no identity reaches the transport for this
        // connection.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w("CHAZ-BLE", "BLE service discovery failed for $addr, status=$status")
            return
        }
        val service = gatt.getService(CHAZ_SERVICE_UUID)
        if (service == null) {
            Log.d("CHAZ-BLE", "CHAZ service not found on $addr")
            return
        }
        Log.i("CHAZ-BLE", "CHAZ GATT service found on $addr")
        val identityChar =
            service.getCharacteristic(CHAZ_IDENTITY_CHAR_UUID)
        // If the identity characteristic is absent, the service is still logged as found but no
        // read is issued.
        if (identityChar != null) {
            try {
                gatt.readCharacteristic(identityChar)
            } catch (se: SecurityException) {
                Log.e("CHAZ-BLE", "GATT read identity permission: ${se.message}")
            }
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        // Only successful reads of the identity characteristic are forwarded; reads of any other
        // characteristic are ignored.
        if (status == BluetoothGatt.GATT_SUCCESS && characteristic.uuid == CHAZ_IDENTITY_CHAR_UUID) {
            transport.handleIdentityRead( gatt, addr, value, rssi)
        }
    }

    @Deprecated("Moved to new signature")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        // For older Android versions
        if (status == BluetoothGatt.GATT_SUCCESS && characteristic.uuid == CHAZ_IDENTITY_CHAR_UUID) {
            // The older callback does not receive the value, so it is taken from the
            // characteristic itself.
            val value = characteristic.value
            transport.handleIdentityRead(gatt, addr, value, rssi)
        }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        // Only notifications on the notify characteristic are passed on as incoming data chunks
        // for addr.
        if (characteristic.uuid == CHAZ_NOTIFY_CHAR_UUID) {
            transport.handleIncomingChunk(addr, value)
        }
    }

    @Deprecated("Moved to new signature")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        if (characteristic.uuid == CHAZ_NOTIFY_CHAR_UUID) {
            // A null value on the older callback is skipped rather than forwarded.
            characteristic.value?.let { value ->
                transport.handleIncomingChunk(addr, value)
            }
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        // Failed writes are only logged here; nothing is retried or reported to the transport.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d("CHAZ-BLE", "BLE characteristic write failed for $addr, status=$status")
        }
    }
}
