package net.almelix.mesh.transport.lora

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.io.PipedOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import net.almelix.mesh.config.ChazConfig
import net.almelix.mesh.transport.DiscoveredPeer
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportCallback
import net.almelix.mesh.transport.TransportType
import net.almelix.mesh.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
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

    // Protobuf fields as Meshtastic's mesh.proto numbers them
    private fun varint(value: Long): ByteArray {
        var v = value
        val out = mutableListOf<Byte>()
        while (v !in 0L..0x7FL) { out += (v and 0x7F or 0x80).toByte(); v = v ushr 7 }
        return (out + v.toByte()).toByteArray()
    }
    private fun varintField(number: Int, value: Int) = varint((number shl 3).toLong()) + varint(value.toLong())
    private fun fixed32Field(number: Int, value: Int) = varint((number shl 3 or 5).toLong()) + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
    private fun bytesField(number: Int, bytes: ByteArray) = varint((number shl 3 or 2).toLong()) + varint(bytes.size.toLong()) + bytes

    /** FromRadio.packet: a MeshPacket from [node] whose decoded Data carries [payload] on port 256 (PRIVATE_APP). */
    private fun packetFrom(node: Int, payload: ByteArray) = bytesField(2, fixed32Field(1, node) + bytesField(4, varintField(1, 256) + bytesField(2, payload)))

    /** Bytes the radio sends up, padded to whole 64-byte bulk packets. */
    private fun fromRadio(vararg messages: ByteArray): ByteArray {
        val frames = messages.fold(ByteArray(0)) { all, m -> all + MeshtasticCodec.framePacket(m) }
        return frames + ByteArray((64 - frames.size % 64) % 64)
    }

    private val app = RuntimeEnvironment.getApplication()
    private val network = "CHAZ-16-201"
    private val delta = "CHAZ-16-201-50"

    /** Plugs in a Meshtastic radio: a CDC data interface with a bulk IN and a bulk OUT endpoint. */
    private fun plugInRadio() {
        val bulkIn = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val bulkOut = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val data = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply { setEndpoints(arrayOf(bulkIn, bulkOut)) }
        val configuration = UsbConfiguration(1, "radio", 0, 50).apply { setInterfaces(arrayOf(data)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x239A, 0x8029, 0, 0, 0, "RAKwireless", "Meshtastic",
            "1.0", arrayOf(configuration), null, false, false, false, false, false).build(IUsbSerialReader.Default())
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    }

    /** The radio's end of LoRa's USB link. */
    private fun radioOf(lora: LoRaTransport) = shadowOf(ReflectionHelpers.getField<UsbDeviceConnection>(lora.radio, "connection"))

    /** What LoRa has sent to the radio since the last call. */
    private fun sent(radio: ShadowUsbDeviceConnection) = radio.outgoingDataStream.let { stream -> ByteArray(stream.available()).also { stream.read(it) } }

    /** The radio reports the CHAZ node Delta (node number 0x1234), which LoRa then knows. */
    private fun meetDelta(lora: LoRaTransport, sink: Sink) {
        val user = bytesField(2, "CHAZ|$delta|Delta|$network".toByteArray())
        radioOf(lora).writeIncomingData(fromRadio(bytesField(4, varintField(1, 0x1234) + bytesField(2, user))))
        assertEquals(delta, sink.discovered.poll(5, SECONDS))
    }

    private suspend fun startLoRa(sink: Sink) = LoRaTransport(app, ChazConfig()).also { lora ->
        plugInRadio()
        lora.start()
        lora.startAdvertising("CHAZ-16-201-9", "CHAZ", network)
        lora.startDiscovery(network, sink)
        assertTrue(lora.isRunning())
        meetDelta(lora, sink)
    }

    @Test
    fun aChazNodeIsFoundDataGoesOutFramedAndFragmentsAreJoined() = runBlocking {
        val sink = Sink()
        val lora = startLoRa(sink)
        try {
            val radio = radioOf(lora)
            val hello = "CHAZ-HELLO|CHAZ-16-201-9".toByteArray()
            assertTrue(lora.sendData(delta, hello))
            val out = sent(radio)
            // ToRadio.packet: a MeshPacket with to (fixed32), decoded (port 256, payload), want_ack and hop_limit 3
            val packet = fixed32Field(2, 0x1234) + bytesField(4, varintField(1, 256) + bytesField(2, hello)) + varintField(10, 1) + varintField(9, 3)
            val expected = MeshtasticCodec.framePacket(bytesField(1, packet))
            assertArrayEquals(expected, out.copyOfRange(out.size - expected.size, out.size))

            val long = "0123456789".repeat(50)
            val chunks = long.toByteArray().toList().chunked(226)
            val fragments = chunks.mapIndexed { i, chunk ->
                packetFrom(0x1234, byteArrayOf(0xCF.toByte(), i.toByte(), chunks.size.toByte(), 7) + chunk.toByteArray())
            }
            radio.writeIncomingData(fromRadio(*fragments.toTypedArray()))
            assertEquals("$delta:$long", sink.received.poll(5, SECONDS))
        } finally {
            lora.stop()
        }
    }

    @Test
    fun heartbeatHopLimitAndSignalStrengthAreMeshProtoFields() {
        // ToRadio.heartbeat is field 7 (an empty Heartbeat)
        assertArrayEquals(MeshtasticCodec.framePacket(bytesField(7, ByteArray(0))), MeshtasticCodec.encodeHeartbeat())
        // MeshPacket.hop_limit is field 9, rx_rssi field 12 (an int32: a negative one is a 10-byte varint)
        val packet = MeshtasticCodec.decodeFromRadio(bytesField(2, fixed32Field(1, 0x1234) + varintField(9, 2) + varintField(12, -70)))!!
        assertEquals(2, packet.hopLimit)
        assertEquals(-70, packet.rssi)
    }

    @Test
    fun eachPayloadArrivesWholeAndOnce() = runBlocking {
        val sink = Sink()
        val lora = startLoRa(sink)
        try {
            val radio = radioOf(lora)
            // "π…" begins with 0xCF, as a fragment does; Delta's radio passes up what LoRa sent it (one-byte lengths here)
            sent(radio)
            assertTrue(lora.sendData(delta, "π is 3.14159".toByteArray()))
            val passedUp = MeshtasticCodec.deframe(sent(radio)).first.map { toRadio -> bytesField(2, fixed32Field(1, 0x1234) + toRadio.copyOfRange(2, toRadio.size)) }
            radio.writeIncomingData(fromRadio(*passedUp.toTypedArray()))
            assertEquals("$delta:π is 3.14159", sink.received.poll(5, SECONDS))

            // Fragment counter 9 comes round again after a payload whose fragment 0 was lost
            fun fragment(index: Int, total: Int, text: String) = packetFrom(0x1234, byteArrayOf(0xCF.toByte(), index.toByte(), total.toByte(), 9) + text.toByteArray())
            radio.writeIncomingData(fromRadio(fragment(1, 3, "lost ")))
            radio.writeIncomingData(fromRadio(fragment(0, 2, "hello "), fragment(1, 2, "world")))
            assertEquals("$delta:hello world", sink.received.poll(5, SECONDS))
            // The mesh hands a payload's fragments up last to first
            radio.writeIncomingData(fromRadio(fragment(2, 3, "!"), fragment(1, 3, "world"), fragment(0, 3, "hello ")))
            assertEquals("$delta:hello world!", sink.received.poll(5, SECONDS))

            // Short payloads, each in its own reads (the rest of each read is no frame)
            for (word in listOf("one", "two", "three")) radio.writeIncomingData(fromRadio(packetFrom(0x1234, word.toByteArray())))
            assertEquals(listOf("one", "two", "three").map { "$delta:$it" }, List(3) { sink.received.poll(5, SECONDS) })
            assertNull(sink.received.poll(1, SECONDS))
        } finally {
            lora.stop()
        }
    }

    @Test
    fun loRaRunsAgainAfterARestartAndAnUnpluggedRadioTakesNoData() = runBlocking {
        val sink = Sink()
        val lora = startLoRa(sink)
        lora.stop()
        lora.start()
        lora.startDiscovery(network, sink)
        try {
            val radio = radioOf(lora)
            meetDelta(lora, sink)
            // Data from a node it does not know makes it ask the radio for node info (ToRadio.want_config_id, field 3)
            sent(radio)
            radio.writeIncomingData(fromRadio(packetFrom(0x5678, "hi".toByteArray())))
            var asked = ByteArray(0)
            waitFor(5_000) { asked += sent(radio); MeshtasticCodec.deframe(asked).first.isNotEmpty() }
            assertEquals(3 shl 3, MeshtasticCodec.deframe(asked).first.single()[0].toInt())

            // Unplugged: the radio's reads end, and sends fail
            val reads = Shadow.extract<Any>(ReflectionHelpers.getField<UsbRequest>(lora.radio, "readRequest"))
            ReflectionHelpers.getField<PipedOutputStream>(reads, "incomingDataPipedOutputStream").close()
            waitFor(5_000) { lora.radio?.isConnected() == false }
            assertFalse(lora.sendData(delta, "CHAZ-HELLO|CHAZ-16-201-9".toByteArray()))
        } finally {
            lora.stop()
        }
    }
}
