package net.almelix.mesh.transport.lora

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import net.almelix.mesh.config.ChazConfig
import net.almelix.mesh.transport.DiscoveredPeer
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportCallback
import net.almelix.mesh.transport.TransportType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** LoRaTransport on a Meshtastic radio played by Robolectric's USB shadows. */
@RunWith(RobolectricTestRunner::class)
class LoRaTransportTest {
    private class Sink : TransportCallback {
        val discovered = LinkedBlockingQueue<String>()
        val received = LinkedBlockingQueue<String>()
        override fun onPeerDiscovered(peer: DiscoveredPeer) { discovered.add(peer.peerId) }
        override fun onConnectionStateChanged(peerId: String, connected: Boolean, transport: TransportType) {}
        override fun onDataReceived(peerId: String, data: ByteArray, transport: TransportType) { received.add("$peerId:${String(data)}") }
        override fun onLinkQualityChanged(peerId: String, quality: LinkQuality, transport: TransportType) {}
    }

    // Protobuf fields as MeshtasticCodec reads them
    private fun varint(value: Int): ByteArray {
        var v = value
        val out = mutableListOf<Byte>()
        while (v >= 0x80) { out += (v and 0x7F or 0x80).toByte(); v = v ushr 7 }
        return (out + v.toByte()).toByteArray()
    }
    private fun varintField(number: Int, value: Int) = byteArrayOf((number shl 3).toByte()) + varint(value)
    private fun bytesField(number: Int, bytes: ByteArray) = byteArrayOf((number shl 3 or 2).toByte()) + varint(bytes.size) + bytes

    /** Bytes the radio sends up, padded to whole 64-byte bulk packets. */
    private fun fromRadio(vararg messages: ByteArray): ByteArray {
        val frames = messages.fold(ByteArray(0)) { all, m -> all + MeshtasticCodec.framePacket(m) }
        return frames + ByteArray((64 - frames.size % 64) % 64)
    }

    @Test
    fun aChazNodeIsFoundDataGoesOutFramedAndFragmentsAreJoined() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val bulkIn = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val bulkOut = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val data = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply { setEndpoints(arrayOf(bulkIn, bulkOut)) }
        val configuration = UsbConfiguration(1, "radio", 0, 50).apply { setInterfaces(arrayOf(data)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x239A, 0x8029, 0, 0, 0, "RAKwireless", "Meshtastic",
            "1.0", arrayOf(configuration), null, false, false, false, false, false).build(IUsbSerialReader.Default())
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)

        val network = "CHAZ-16-201"
        val lora = LoRaTransport(app, ChazConfig())
        val sink = Sink()
        lora.start()
        lora.startAdvertising("CHAZ-16-201-9", "CHAZ", network)
        lora.startDiscovery(network, sink)
        try {
            assertTrue(lora.isRunning())
            val radio = shadowOf(ReflectionHelpers.getField<UsbDeviceConnection>(lora.radio, "connection"))

            val user = bytesField(2, "CHAZ|CHAZ-16-201-50|Delta|$network".toByteArray())
            radio.writeIncomingData(fromRadio(bytesField(4, varintField(1, 0x1234) + bytesField(2, user))))
            assertEquals("CHAZ-16-201-50", sink.discovered.poll(5, SECONDS))

            val hello = "CHAZ-HELLO|CHAZ-16-201-9".toByteArray()
            assertTrue(lora.sendData("CHAZ-16-201-50", hello))
            val out = radio.outgoingDataStream.let { stream -> ByteArray(stream.available()).also { stream.read(it) } }
            val expected = MeshtasticCodec.encodeToRadio(0x1234, hello, wantAck = true)
            assertArrayEquals(expected, out.copyOfRange(out.size - expected.size, out.size))

            val long = "0123456789".repeat(50)
            val chunks = long.toByteArray().toList().chunked(226)
            val fragments = chunks.mapIndexed { i, chunk ->
                val fragment = byteArrayOf(0xCF.toByte(), i.toByte(), chunks.size.toByte(), 7) + chunk.toByteArray()
                bytesField(2, varintField(1, 0x1234) + bytesField(3, varintField(1, 256) + bytesField(2, fragment)))
            }
            radio.writeIncomingData(fromRadio(*fragments.toTypedArray()))
            assertEquals("CHAZ-16-201-50:$long", sink.received.poll(5, SECONDS))
        } finally {
            lora.stop()
        }
    }
}
