package net.almelix.mesh.transport.lora

import android.content.Context
import android.hardware.usb.UsbManager
import android.util.Log

/**
 * Finds the Meshtastic radio to use: the USB device named by the saved address,
 * else the first attached USB serial bridge that Meshtastic boards use; none if absent.
 */
object LoRaRadioFactory {
    private const val TAG = "CHAZ-LoRa"

    // Espressif, Silicon Labs CP210x, WCH CH340, FTDI, Adafruit/RAK nRF52
    private val MESHTASTIC_USB_VENDORS = setOf(0x303A, 0x10C4, 0x1A86, 0x0403, 0x239A)

    fun detect(context: Context, mode: String, explicitAddress: String): LoRaRadioInterface? {
        if (mode.equals("ble", ignoreCase = true)) {
            Log.w(TAG, "BLE Meshtastic radios are not supported")
            return null
        }
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return null
        val devices = usbManager.deviceList.values
        val device = devices.firstOrNull { explicitAddress.isNotEmpty() && it.deviceName == explicitAddress }
            ?: devices.firstOrNull { it.vendorId in MESHTASTIC_USB_VENDORS }
            ?: return null
        Log.i(TAG, "Meshtastic radio on USB: ${device.deviceName}")
        return UsbLoRaRadio(context, device)
    }
}
