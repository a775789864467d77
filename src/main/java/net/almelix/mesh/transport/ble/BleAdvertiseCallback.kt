/*
 * Logs the outcome of starting BLE advertising under the CHAZ-BLE tag, success at info level and
 * failure with its error code.
 */
package net.almelix.mesh.transport.ble

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.util.Log

class BleAdvertiseCallback : AdvertiseCallback() {
    override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
        Log.i("CHAZ-BLE", "BLE advertise started successfully")
    }
    override fun onStartFailure(errorCode: Int) {
        Log.e("CHAZ-BLE", "BLE advertise start failed: errorCode=$errorCode")
    }
}
