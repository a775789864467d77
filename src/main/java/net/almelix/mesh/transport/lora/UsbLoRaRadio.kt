/*
 * Drives a serial radio attached through Android USB host mode. After a permission check, connect
 * opens the device and claims a CDC data interface, or the last interface if there is none. If a
 * communications-class interface exists, it also sends it CDC-ACM line coding and DTR/RTS. It then
 * starts a coroutine that keeps queuing one UsbRequest on the bulk IN endpoint and passes each
 * packet's bytes to the registered callback. send looks up a bulk OUT endpoint and writes to it
 * with a blocking transfer. The connected flag is shared by the read loop, send and disconnect,
 * and the loop clears it when reading stops.
 */
package net.almelix.mesh.transport.lora

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * USB-Serial LoRa Radio implementation for Meshtastic devices.
 *
 * Connects to a Meshtastic device over USB serial using the
 * USB host mode API (android.hardware.usb).
 *
 * The serial line is configured as:
 *   - Baud rate: 115200
 *   - Data bits: 8
 *   - Stop bits: 1
 *   - Parity: None
 *
 * Raw byte arrays are passed through unchanged.
 */
class UsbLoRaRadio(
    private val context: Context,
    private val usbDevice: UsbDevice
) : LoRaRadioInterface {

    /**
     * Assigned in connect once openDevice succeeds; disconnect closes it and sets it back to null.
     */
    private var connection: UsbDeviceConnection? = null
    /**
     * Set true only after both bulk endpoints are found. Both disconnect and the read loop's exit
     * clear it, and the read loop's condition, its error logging and send all check it.
     */
    private var connected = false
    private val connectionType = "USB"
    private var deviceName = "Meshtastic USB"
    /**
     * Read again for every packet on the read coroutine's IO thread, so a replaced callback takes
     * effect from the next packet, and packets that arrive while it is null are dropped.
     */
    private var onDataReceived: ((ByteArray) -> Unit)? = null
    private var readJob: Job? = null
    /**
     * Held only so that disconnect can close the request the read loop queues.
     */
    private var readRequest: UsbRequest? = null

    // Buffer for accumulating complete frames
    private val accumulator = java.io.ByteArrayOutputStream()

    companion object {
        private const val TAG = "CHAZ-LoRa-USB"
        private const val BUFFER_SIZE = 1024
        private const val READ_TIMEOUT_MS = 100

        // USB control transfer constants for CDC-ACM
        private const val SET_LINE_CODING = 0x20
        // The wValue of 0x03 sent with this request sets bit 0 (DTR) and bit 1 (RTS).
        private const val SET_CONTROL_LINE_STATE = 0x22
        private const val USB_CLASS_CDC = 0x02
        // Packed little-endian into the first four line-coding bytes: 115200 is 0x0001C200, which
        // gives bytes 0x00, 0xC2, 0x01, 0x00.
        private const val BAUD_RATE = 115200
    }

    /**
     * Runs on the IO dispatcher and returns false on missing permission, a failed open, no
     * interfaces, missing bulk endpoints or any exception. It returns true only once the read
     * coroutine has been launched.
     */
    override suspend fun connect(): Boolean = withContext(Dispatchers.IO) {
        try {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

            // Check if we have permission
            if (!usbManager.hasPermission(usbDevice)) {
                Log.w(TAG, "No USB permission for ${usbDevice.deviceName}")
                return@withContext false
            }

            // Open the USB device
            val opened = usbManager.openDevice(usbDevice)
            if (opened == null) {
                Log.e(TAG, "Failed to open USB device")
                return@withContext false
            }
            connection = opened

            // productName can be null, in which case the system device path name is shown instead.
            deviceName = usbDevice.productName ?: usbDevice.deviceName

            // Find the CDC data interface
            var dataInterface: UsbInterface? = null
            // The first interface of class CDC data wins, and the loop stops there.
            for (i in 0 until usbDevice.interfaceCount) {
                val iface = usbDevice.getInterface(i)
                if (iface.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                    dataInterface = iface
                    break
                }
            }

            // For example, a device with interfaces 0 and 1, neither of class CDC data, falls back
            // to interface 1.
            if (dataInterface == null && usbDevice.interfaceCount > 0) {
                // Fall back to the last interface
                dataInterface = usbDevice.getInterface(usbDevice.interfaceCount - 1)
            }

            // Reached only when the device reports zero interfaces.
            if (dataInterface == null) {
                Log.e(TAG, "No suitable USB interface found")
                connection?.close()
                return@withContext false
            }

            // Claim the interface
            connection?.claimInterface(dataInterface, true)

            // Configure serial parameters for CDC-ACM
            // Line coding: baud_rate(4), stop_bits(1), parity(1), data_bits(1)
            val lineCoding = byteArrayOf(
                (BAUD_RATE and 0xFF).toByte(),
                ((BAUD_RATE shr 8) and 0xFF).toByte(),
                ((BAUD_RATE shr 16) and 0xFF).toByte(),
                ((BAUD_RATE shr 24) and 0xFF).toByte(),
                0,  // 1 stop bit
                0,  // No parity
                8   // 8 data bits
            )

            // Find CDC control interface
            var controlInterface: UsbInterface? = null
            // Searched separately from the data interface. When no communications interface is
            // found, no line coding or DTR/RTS is sent and the device's current settings are used.
            for (i in 0 until usbDevice.interfaceCount) {
                val iface = usbDevice.getInterface(i)
                if (iface.interfaceClass == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = iface
                    break
                }
            }
            // The request type works out to 0x21: class type 0x20, direction OUT 0x00 and
            // interface recipient 0x01.
            if (controlInterface != null) {
                connection?.claimInterface(controlInterface, true)
                // Class request, host to device, interface recipient (0x01)
                connection?.controlTransfer(
                    UsbConstants.USB_TYPE_CLASS or UsbConstants.USB_DIR_OUT or 0x01,
                    SET_LINE_CODING,
                    0, controlInterface.id,
                    lineCoding, lineCoding.size,
                    1000
                )
                // DTR + RTS to signal device that host is connected
                connection?.controlTransfer(
                    UsbConstants.USB_TYPE_CLASS or UsbConstants.USB_DIR_OUT or 0x01,
                    SET_CONTROL_LINE_STATE,
                    0x03, controlInterface.id,
                    null, 0, 1000
                )
            }

            // Find bulk endpoints
            var inEndpoint: UsbEndpoint? = null
            var outEndpoint: UsbEndpoint? = null
            // If several bulk endpoints share a direction, the last one scanned is kept.
            for (i in 0 until dataInterface.endpointCount) {
                val ep = dataInterface.getEndpoint(i)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.direction == UsbConstants.USB_DIR_IN) {
                        inEndpoint = ep
                    } else {
                        outEndpoint = ep
                    }
                }
            }

            if (inEndpoint == null || outEndpoint == null) {
                Log.e(TAG, "Missing bulk endpoints")
                connection?.close()
                return@withContext false
            }

            // Set before the loop launches so that its isConnected check passes on the first pass.
            connected = true
            Log.i(TAG, "LoRa radio connected via USB ($deviceName)")

            // Start reading from the device: one queued request per bulk IN packet
            val conn = connection!!
            // One request and one buffer are reused, and the buffer is sized to the endpoint's max
            // packet size. Each callback therefore gets at most one USB packet, and a larger frame
            // arrives split across several calls.
            val request = UsbRequest().also { it.initialize(conn, inEndpoint) }
            readRequest = request
            val packet = ByteBuffer.allocate(inEndpoint.maxPacketSize)
            // Launched in a new scope that is not tied to the caller. It stops only through
            // disconnect's cancel or through the loop exiting.
            readJob = kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
                while (kotlinx.coroutines.currentCoroutineContext().isActive && isConnected()) {
                    try {
                        packet.clear()
                        // requestWait returns whichever request completed on the connection. The
                        // identity check stops the loop on a failed queue, a null result or any
                        // other request.
                        if (!request.queue(packet) || conn.requestWait() !== request) break
                        // After completion, the buffer position equals the number of bytes the
                        // device delivered.
                        val bytesRead = packet.position()

                        if (bytesRead > 0) {
                            // The bytes are copied because the same buffer is cleared and refilled
                            // on the next pass.
                            val data = packet.array().copyOf(bytesRead)
                            onDataReceived?.invoke(data)
                        }
                    } catch (e: Exception) {
                        // Errors that arrive after disconnect has already cleared the flag end the
                        // loop without being logged.
                        if (isConnected()) {
                            Log.e(TAG, "USB read error: ${e.message}")
                            connected = false
                        }
                        break
                    }
                }
                // However the reads ended (unplugged, a failed request or disconnect), the radio is no longer connected
                connected = false
            }

            true
        } catch (e: Exception) {
            Log.e(TAG, "USB connect error: ${e.message}")
            connection?.close()
            false
        }
    }

    /**
     * The flag is cleared first, so the loop's condition fails on its next check and any exception
     * from the closed connection stays silent.
     */
    override suspend fun disconnect() {
        connected = false
        readJob?.cancel()
        readJob = null
        connection?.close()
        connection = null
        readRequest?.close()
        readRequest = null
    }

    override fun isConnected(): Boolean = connected

    /**
     * Fails at once when there is no open connection or the flag is cleared, before touching the
     * IO dispatcher.
     */
    override suspend fun send(data: ByteArray): Boolean {
        val conn = connection ?: return false
        if (!isConnected()) return false

        return withContext(Dispatchers.IO) {
            try {
                // Find the bulk OUT endpoint
                var outEndpoint: UsbEndpoint? = null
                // Searches every interface in order and takes the first bulk OUT endpoint, not
                // necessarily the one chosen in connect.
                for (i in 0 until usbDevice.interfaceCount) {
                    val iface = usbDevice.getInterface(i)
                    for (j in 0 until iface.endpointCount) {
                        val ep = iface.getEndpoint(j)
                        if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                            ep.direction == UsbConstants.USB_DIR_OUT) {
                            outEndpoint = ep
                            break
                        }
                    }
                    if (outEndpoint != null) break
                }

                if (outEndpoint == null) return@withContext false

                // bulkTransfer returns the byte count or a negative value on failure within 1000
                // ms. Success means the whole array went out in this single call.
                val sent = conn.bulkTransfer(outEndpoint, data, data.size, 1000)
                sent == data.size
            } catch (e: Exception) {
                Log.e(TAG, "USB send error: ${e.message}")
                false
            }
        }
    }

    override fun setOnDataReceived(callback: (ByteArray) -> Unit) {
        onDataReceived = callback
    }

    override fun getConnectionType(): String = connectionType

    /**
     * Until connect succeeds, this returns the default name; afterwards it returns the product or
     * device name.
     */
    override fun getDeviceName(): String = deviceName
}
