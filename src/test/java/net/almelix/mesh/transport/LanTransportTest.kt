package net.almelix.mesh.transport

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import net.almelix.mesh.transport.ble.BleTransport
import net.almelix.mesh.transport.ble.CHAZ_IDENTITY_CHAR_UUID
import net.almelix.mesh.transport.ble.CHAZ_NOTIFY_CHAR_UUID
import net.almelix.mesh.transport.ble.CHAZ_SERVICE_UUID
import net.almelix.mesh.transport.ble.CHAZ_WRITE_CHAR_UUID
import net.almelix.mesh.transport.bluetooth.BluetoothTransport
import net.almelix.mesh.transport.lan.LanTransport
import net.almelix.mesh.transport.wifidirect.WiFiDirectTransport
import net.almelix.mesh.nextFrame
import net.almelix.mesh.sendFrame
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
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LanTransportTest {
    private class Sink : TransportCallback {
        val discovered = LinkedBlockingQueue<String>()
        val received = LinkedBlockingQueue<Pair<String, String>>()
        val states = LinkedBlockingQueue<String>()
        override fun onPeerDiscovered(peer: DiscoveredPeer) { discovered.add(peer.peerId) }
        override fun onConnectionStateChanged(peerId: String, connected: Boolean, transport: TransportType) { states.add("$peerId:$connected") }
        override fun onDataReceived(peerId: String, data: ByteArray, transport: TransportType) { received.add(peerId to String(data)) }
        override fun onLinkQualityChanged(peerId: String, quality: LinkQuality, transport: TransportType) {}
    }

    @Test
    fun twoNodesOnLoopbackFindEachOtherAndExchangeData() = runBlocking {
        val loopback = listOf("127.255.255.255")
        val a = LanTransport(29730, 29731, loopback)
        val b = LanTransport(29730, 29732, loopback)
        val sinkA = Sink()
        val sinkB = Sink()
        try {
            for ((transport, id, sink) in listOf(Triple(a, "node-a", sinkA), Triple(b, "node-b", sinkB))) {
                transport.start()
                transport.startDiscovery("TEST-16-1", sink)
                transport.startAdvertising(id, id.uppercase(), "TEST-16-1")
            }
            assertEquals("node-b", sinkA.discovered.poll(10, SECONDS))
            assertEquals("node-a", sinkB.discovered.poll(10, SECONDS))

            assertTrue(a.sendData("node-b", "CHAZ-CHAT|node-a|hello".toByteArray()))
            assertEquals("node-a" to "CHAZ-CHAT|node-a|hello", sinkB.received.poll(10, SECONDS))
            assertTrue(b.sendData("node-a", "CHAZ-CHAT|node-b|hi".toByteArray()))
            assertEquals("node-b" to "CHAZ-CHAT|node-b|hi", sinkA.received.poll(10, SECONDS))
        } finally {
            a.stop()
            b.stop()
        }
    }

    @Test
    fun aWifiDirectPeerThatConnectsAgainKeepsItsNewerConnection() = runBlocking {
        // One stopped as soon as it started (as the service stops it when its discovery fails) leaves the port free
        WiFiDirectTransport(RuntimeEnvironment.getApplication()).run { start(); stop() }
        Thread.sleep(100)
        val wifiDirect = WiFiDirectTransport(RuntimeEnvironment.getApplication())
        val sink = Sink()
        wifiDirect.setCallback(sink)
        wifiDirect.start()
        fun identify(): Socket {
            var socket: Socket? = null
            waitFor { socket = runCatching { Socket("127.0.0.1", WiFiDirectTransport.CHAZ_PORT) }.getOrNull(); socket != null }
            return socket!!.apply { soTimeout = 10_000; sendFrame("CHAZ-P2P-ID|node-p|P"); nextFrame() }
        }
        var older = identify()
        try {
            waitFor { wifiDirect.getConnectedPeers().containsKey("node-p") }
            repeat(3) { n ->
                val newer = identify()
                // The older connection is closed, and once its reader has ended the newer one stays the peer's
                assertEquals(-1, older.getInputStream().read())
                Thread.sleep(500)
                assertTrue(wifiDirect.getConnectedPeers().containsKey("node-p"))
                assertTrue(wifiDirect.sendData("node-p", "CHAZ-CHAT|node-a|newer $n".toByteArray()))
                assertEquals("CHAZ-CHAT|node-a|newer $n", newer.nextFrame())
                older.close()
                older = newer
            }
        } finally {
            older.close()
            wifiDirect.stop()
        }
    }

    // Bluetooth and BLE, played by Robolectric's Bluetooth shadows
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }

    /** [text] as BluetoothTransport frames it: a 4-byte length, then the bytes. */
    private fun rfcommFrame(text: String) = ByteBuffer.allocate(4).putInt(text.toByteArray().size).array() + text.toByteArray()

    @Test
    fun aBluetoothPeerThatConnectsAgainKeepsItsNewLink() = runBlocking {
        val bt = BluetoothTransport(app)
        val sink = Sink()
        bt.setCallback(sink)
        bt.start()
        bt.startAdvertising("CHAZ-16-201-9", "Nine", "CHAZ-16-201")
        try {
            waitFor(5_000) { ReflectionHelpers.getField<BluetoothServerSocket?>(bt, "serverSocket") != null }
            val server = shadowOf(ReflectionHelpers.getField<BluetoothServerSocket>(bt, "serverSocket"))
            val phone = adapter.getRemoteDevice("00:11:22:33:44:55")
            // The phone connects, then connects again before its first link has ended
            val links = List(2) {
                server.deviceConnected(phone).also { link ->
                    link.connect()
                    shadowOf(link).inputStreamFeeder.write(rfcommFrame("CHAZ-P2P-ID|CHAZ-16-201-50|Delta|CHAZ-16-201"))
                    assertEquals("CHAZ-16-201-50:true", sink.states.poll(5, SECONDS))
                }
            }
            // The first link ends: Delta stays connected over the second
            shadowOf(links[0]).inputStreamFeeder.close()
            assertNull(sink.states.poll(1, SECONDS))
            assertTrue(bt.sendData("CHAZ-16-201-50", "CHAZ-CHAT|node-9|hello".toByteArray()))
            val expected = rfcommFrame("CHAZ-CHAT|node-9|hello")
            val out = shadowOf(links[1]).outputStreamSink.let { sinkStream -> ByteArray(sinkStream.available()).also { sinkStream.read(it) } }
            assertArrayEquals(expected, out.copyOfRange(out.size - expected.size, out.size))
        } finally {
            bt.stop()
        }
    }

    @Test
    fun bleScansAgainAfterARestartAndSendsEachMessageWhole() = runBlocking {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val ble = BleTransport(app)
        val sink = Sink()
        ble.start()
        ble.startDiscovery("CHAZ-16-201", sink)
        waitFor(5_000) { scanner.activeScans.isNotEmpty() }
        ble.stop()

        // A phone advertises the CHAZ service (advertising data: the complete list of 128-bit service UUIDs)
        val phone = adapter.getRemoteDevice("00:11:22:33:44:66")
        val uuid = ByteBuffer.allocate(16).putLong(CHAZ_SERVICE_UUID.mostSignificantBits).putLong(CHAZ_SERVICE_UUID.leastSignificantBits).array()
        val advertised = ReflectionHelpers.callStaticMethod<ScanRecord>(ScanRecord::class.java, "parseFromBytes",
            ReflectionHelpers.ClassParameter.from(ByteArray::class.java, byteArrayOf(17, 0x07) + uuid.reversedArray()))
        scanner.addScanResult(ScanResult(phone, advertised, -50, 0))
        ble.start()
        ble.startAdvertising("CHAZ-16-201-9", "Nine", "CHAZ-16-201")
        ble.startDiscovery("CHAZ-16-201", sink)
        try {
            // Started again, it scans, finds the phone and connects to its CHAZ service, whose identity is Delta's
            waitFor(5_000) { shadowOf(phone).bluetoothGatts.isNotEmpty() }
            val gatt = shadowOf(shadowOf(phone).bluetoothGatts.single())
            gatt.addDiscoverableService(BluetoothGattService(CHAZ_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(CHAZ_WRITE_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
                addCharacteristic(BluetoothGattCharacteristic(CHAZ_NOTIFY_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ))
                addCharacteristic(BluetoothGattCharacteristic(CHAZ_IDENTITY_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
                    .apply { value = "CHAZ-16-201-50|Delta|CHAZ-16-201".toByteArray() })
            })
            gatt.notifyConnection(phone.address)
            assertEquals("CHAZ-16-201-50", sink.discovered.poll(5, SECONDS))

            // The phone's BleTransport takes each chunk written to it, as its GATT server does
            val phoneSink = Sink()
            val phoneSide = BleTransport(app).also { it.setCallback(phoneSink) }
            gatt.setGattCallback(object : BluetoothGattCallback() {
                override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                    phoneSide.handleIncomingChunk("central", characteristic.value.copyOf())
                }
            })
            // A long message goes out while this node's identity goes out too: each arrives whole
            val long = "0123456789".repeat(1000)
            assertTrue(ble.sendData("CHAZ-16-201-50", long.toByteArray()))
            assertEquals(long, phoneSink.received.poll(5, SECONDS)?.second)
            assertEquals("CHAZ-16-201-9", phoneSink.discovered.poll(5, SECONDS))

            // While the stack is busy a chunk waits for it; if it stays busy the send fails
            gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
            thread { Thread.sleep(100); gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS) }
            assertTrue(ble.sendData("CHAZ-16-201-50", "hello".toByteArray()))
            assertEquals("hello", phoneSink.received.poll(5, SECONDS)?.second)
            gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
            assertFalse(ble.sendData("CHAZ-16-201-50", "hello".toByteArray()))

            // A tablet connects to this node's GATT server; here the stack sends no notification, so sends to it fail
            val tablet = adapter.getRemoteDevice("00:11:22:33:44:77")
            shadowOf(ReflectionHelpers.getField<BluetoothGattServer>(ble, "gattServer")).notifyConnection(tablet)
            waitFor(5_000) { tablet.address in ble.getConnectedPeers() }
            assertFalse(ble.sendData(tablet.address, "hello".toByteArray()))
        } finally {
            ble.stop()
        }
    }
}
