/*
 * Runs a Bluetooth Low Energy link in which each device is at once a GATT server that peers
 * connect and write to, and a GATT client that connects out to devices it finds by scanning for
 * the CHAZ service. start() must run first because it sets up the adapter that advertising and
 * discovery need. A device found by scanning is connected and its identity characteristic is read.
 * The peer is then registered under the ID it reports, and this side writes a CHAZ-P2P-ID message
 * so the other side can replace the address it registered the connection under. Outbound data goes
 * by notify to devices connected to our server, otherwise by write over our client connection,
 * framed with a 4-byte length and cut to the peer's MTU. Inbound chunks from both paths are
 * reassembled per device address, and concurrent maps keyed by address or peer ID hold the state
 * shared by the Bluetooth callbacks and the coroutine scope.
 */
package net.almelix.mesh.transport.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import net.almelix.mesh.transport.ConnectionStats
import net.almelix.mesh.transport.DiscoveredPeer
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportCallback
import net.almelix.mesh.transport.TransportProvider
import net.almelix.mesh.transport.TransportType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Log tag for every message this transport writes.
 */
internal const val TAG = "CHAZ-BLE"

/** CHAZ GATT service and its characteristics: peers write to WRITE, we push on NOTIFY, IDENTITY reads nodeId|nodeName|networkId */
internal val CHAZ_SERVICE_UUID: UUID = UUID.fromString("5c1e0000-8f3a-4d2b-9e61-7a0c3d5b9f10")
internal val CHAZ_WRITE_CHAR_UUID: UUID = UUID.fromString("5c1e0001-8f3a-4d2b-9e61-7a0c3d5b9f10")
internal val CHAZ_NOTIFY_CHAR_UUID: UUID = UUID.fromString("5c1e0002-8f3a-4d2b-9e61-7a0c3d5b9f10")
internal val CHAZ_IDENTITY_CHAR_UUID: UUID = UUID.fromString("5c1e0003-8f3a-4d2b-9e61-7a0c3d5b9f10")
/** Standard Client Characteristic Configuration descriptor */
internal val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Bluetooth Low Energy transport for CHAZ mesh networking.
 *
 * Implements discovery via BLE advertising + scanning, and data transfer
 * via a custom GATT service with GATT server AND client roles on each device:
 *
 * GATT Server (peripheral role): hosts CHAZ service, allows other devices to write to us
 * GATT Client (central role): connects to other devices' GATT servers to write to them
 */
@SuppressLint("MissingPermission")
class BleTransport(private val context: Context) : TransportProvider {

    // Passed to callbacks and stats in registerPeer, handleDisconnection and updateStats.
    override val type = TransportType.BLE
    // Set only after start() finds an enabled adapter and cleared by stop(); besides start()'s
    // early return, only isRunning() reads it.
    private var isRunning = false
    // Receiver of peer and data events, set by whichever of startDiscovery or setCallback ran
    // last; every use is null-safe, so events before either call are dropped.
    private var callback: TransportCallback? = null

    // BLE
    private var bluetoothAdapter: BluetoothAdapter? = null
    // Taken from the adapter in startAdvertising; stopAdvertising stops it with the same callback
    // object.
    private var advertiser: BluetoothLeAdvertiser? = null
    // Set by startDiscovery; each scan cycle starts and stops on it.
    private var bleScanner: BluetoothLeScanner? = null
    // Opened in start(); while it is null, sendViaNotify throws an IOException.
    private var gattServer: BluetoothGattServer? = null
    // The one notify characteristic object shared by all devices connected to our server;
    // sendViaNotify sets its value per chunk, which is why those sends are serialized on this
    // transport.
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    // Connected peers — keyed by peerId (our application-level ID)
    private val _connectedPeers = ConcurrentHashMap<String, ConnectionStats>()

    // IO dispatcher with a SupervisorJob, so one failing child (a send, a connect or a backoff)
    // does not cancel the others; stop() cancels only the children, so the scope stays usable
    // after a restart.
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // Handle of the scan-cycle loop, kept so stopDiscovery can cancel it.
    private var discoveryJob: Job? = null

    // GATT client connections to other peers (outbound: we connect TO them)
    // Keyed by BLE device address
    internal val peerGattClients = ConcurrentHashMap<String, BluetoothGatt>()

    // BLE device address -> peer ID
    private val addressToPeerId = ConcurrentHashMap<String, String>()
    // Peer ID -> BLE device address
    private val peerIdToAddress = ConcurrentHashMap<String, String>()
    // Per-peer MTU (negotiated after connection)
    internal val peerMtu = ConcurrentHashMap<String, Int>()

    // Reassembly buffers for incoming chunked messages
    // Keyed by device address (original sender)
    private val reassemblyBuffers = ConcurrentHashMap<String, ReassemblyState>()

    // Track GATT client connections (dedup: don't connect to same device twice)
    internal val connectAttempted = ConcurrentHashMap<String, Boolean>()

    // Exponential backoff: address → consecutive failure count
    internal val failureCounts = ConcurrentHashMap<String, Int>()

    // BLE GATT server: track devices that connected to US (inbound: they connect TO us)
    // Keyed by BLE device address → BluetoothDevice
    private val serverConnectedDevices = ConcurrentHashMap<String, BluetoothDevice>()

    // Our identity
    private var nodeId: String = ""
    // Sent in the identity read response and in the CHAZ-P2P-ID message, as nodeId is.
    private var nodeName: String = ""
    // Both the network we announce and the filter applied to peers in handleIdentityRead;
    // startAdvertising and startDiscovery both overwrite it.
    private var networkId: String = ""


    override suspend fun start() {
        // A second start while running does nothing; a start that returns early leaves isRunning
        // false, so it can be retried.
        if (isRunning) return
        try {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE)
                as? BluetoothManager
            bluetoothAdapter = bluetoothManager?.adapter

            // With no adapter or with Bluetooth off, return before opening the server; isRunning
            // stays false, and later startAdvertising or startDiscovery calls find no advertiser
            // or scanner.
            if (bluetoothAdapter == null || !bluetoothAdapter!!.isEnabled) {
                Log.w(TAG, "BLE not available or Bluetooth not enabled")
                return
            }

            // Start GATT server (peripheral role — other devices connect to us)
            startGattServer(bluetoothManager!!)

            // Reached even if openGattServer returned null, because startGattServer only logs that
            // case.
            isRunning = true
            Log.i(TAG, "BLE transport started")
        } catch (e: SecurityException) {
            Log.e(TAG, "BLE permission denied: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start BLE transport: ${e.message}")
        }
    }

    override suspend fun stop() {
        isRunning = false
        stopAdvertising()
        stopDiscovery()

        try { gattServer?.close() } catch (_: Exception) {}
        gattServer = null

        // Close all client connections
        for ((_, gatt) in peerGattClients) {
            // Each close is wrapped on its own, so one failing connection does not stop the others
            // from closing.
            runCatching { gatt.close() }
        }
        // Every address- and peer-keyed map is cleared, so a later start begins with no peers, no
        // open reassembly and no backoff history; no onPeerLost is sent for the peers cleared
        // here.
        peerGattClients.clear()
        serverConnectedDevices.clear()
        addressToPeerId.clear()
        peerIdToAddress.clear()
        peerMtu.clear()
        reassemblyBuffers.clear()
        connectAttempted.clear()
        failureCounts.clear()
        _connectedPeers.clear()

        // Cancels the discovery loop and any pending connect, send or backoff coroutines, but
        // keeps the scope itself alive.
        scope.coroutineContext.cancelChildren()
        Log.i(TAG, "BLE transport stopped")
    }

    // =========================================================================
    // Advertising + Scanning
    // =========================================================================

    override suspend fun startAdvertising(nodeId: String, nodeName: String, networkId: String) {
        // Stored before the advertiser check, so the identity characteristic and the CHAZ-P2P-ID
        // message carry these values even where advertising is unsupported.
        this.nodeId = nodeId
        this.nodeName = nodeName
        this.networkId = networkId

        try {
            advertiser = bluetoothAdapter?.bluetoothLeAdvertiser
            if (advertiser == null) {
                Log.w(TAG, "BLE advertising not supported on this device")
                return
            }

            // Timeout 0 keeps advertising running until stopAdvertising is called, and connectable
            // lets peers connect straight from the advertisement.
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .setTimeout(0)
                .build()

            // Only the service UUID is advertised, which is what the scan filter matches; identity
            // is exchanged over GATT after connecting.
            val data = AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(ParcelUuid(CHAZ_SERVICE_UUID))
                .build()

            advertiser?.startAdvertising(settings, data, advertiseCallback)
            Log.i(TAG, "BLE advertising started (nodeId=$nodeId, networkId=$networkId)")
        } catch (e: SecurityException) {
            Log.e(TAG, "BLE advertise permission denied: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "BLE advertise error: ${e.message}")
        }
    }

    // Errors are swallowed so stop() always continues; the log line is written even when nothing
    // was advertising.
    override suspend fun stopAdvertising() {
        try {
            advertiser?.stopAdvertising(advertiseCallback)
        } catch (_: Exception) {}
        Log.i(TAG, "BLE advertising stopped")
    }

    // Replaces any callback from setCallback and the network ID stored by startAdvertising.
    override suspend fun startDiscovery(networkId: String, callback: TransportCallback) {
        this.callback = callback
        this.networkId = networkId
        bleScanner = bluetoothAdapter?.bluetoothLeScanner
        if (bleScanner == null) {
            Log.w(TAG, "BLE scanner not available")
            return
        }

        // Scans for 5 s, pauses 0.5 s and repeats until the job is cancelled; cancellation takes
        // effect at the delays, and stopDiscovery also stops a scan left running.
        discoveryJob = scope.launch {
            while (isActive) {
                startBleScan()
                delay(5000)
                stopBleScan()
                delay(500)
            }
        }
    }

    override suspend fun stopDiscovery() {
        discoveryJob?.cancel()
        discoveryJob = null
        stopBleScan()
    }

    private fun startBleScan() {
        // Returns while scanCallback is set. It is assigned before startScan and cleared only by
        // stopBleScan, so even after a failed start the loop's next stop-and-start pair tries
        // again.
        if (scanCallback != null) return
        try {
            // Only advertisements that carry the CHAZ service UUID reach the callback.
            val filter = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(CHAZ_SERVICE_UUID))
                .build()
            // Report delay 0 delivers results one at a time through onScanResult; batched results,
            // if any, go through the same handler.
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build()

            scanCallback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    handleScanResult(result)
                }
                override fun onBatchScanResults(results: MutableList<ScanResult>) {
                    results.forEach { handleScanResult(it) }
                }
                override fun onScanFailed(errorCode: Int) {
                    Log.w(TAG, "BLE scan failed with error code: $errorCode")
                }
            }
            bleScanner?.startScan(listOf(filter), settings, scanCallback!!)
            Log.d(TAG, "BLE scan started")
        } catch (e: SecurityException) {
            Log.e(TAG, "BLE scan permission denied: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "BLE scan error: ${e.message}")
        }
    }

    // Callback of the current scan; it serves as both the is-scanning flag and the handle that
    // stopScan needs.
    private var scanCallback: ScanCallback? = null

    private fun stopBleScan() {
        try {
            scanCallback?.let { bleScanner?.stopScan(it) }
        } catch (_: Exception) {}
        // Cleared even if stopScan threw, so the next cycle can start a new scan.
        scanCallback = null
    }

    // Turns a scan hit into at most one pending connect per device address.
    private fun handleScanResult(result: ScanResult) {
        try {
            val device = result.device ?: return
            val address = device.address ?: return

            // A device is skipped if we already hold a client connection to it, a connect to it is
            // pending, or it is connected to our server, so no second link is made to a peer that
            // connected to us first.
            if (peerGattClients.containsKey(address)) return
            if (connectAttempted[address] == true) return
            if (serverConnectedDevices.containsKey(address)) return

            val rssi = result.rssi
            Log.i(TAG, "BLE discovered device: $address (RSSI=$rssi)")
            // Marked before the launch, so repeated advertisements during the connect are ignored.
            // The mark is cleared on connect, on disconnect and on a SecurityException.
            connectAttempted[address] = true
            scope.launch {
                connectToPeripheral(device, rssi)
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "BLE scan result permission: ${e.message}")
        }
    }

    // One shared instance, so stopAdvertising passes the same callback that startAdvertising
    // registered, as the Android advertiser requires.
    private val advertiseCallback = BleAdvertiseCallback()

    // =========================================================================
    // GATT Server (peripheral role) — other devices connect to write data to us
    // =========================================================================

    private fun startGattServer(bluetoothManager: BluetoothManager) {
        try {
            gattServer = bluetoothManager.openGattServer(context, gattServerCallback)
            // If opening fails the service is not built, notifyCharacteristic stays null, and
            // sendData never takes the notify path.
            if (gattServer == null) {
                Log.e(TAG, "Failed to open GATT server")
                return
            }

            val service = BluetoothGattService(
                CHAZ_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY
            )

            // Peers write message chunks here; they are handled in onCharacteristicWriteRequest.
            val writeChar = BluetoothGattCharacteristic(
                CHAZ_WRITE_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )

            // Notifications on this characteristic carry our outbound chunks to devices connected
            // to this server.
            val notifyChar = BluetoothGattCharacteristic(
                CHAZ_NOTIFY_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ or
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ
            )
            // The CCCD is what enableNotifications on the peer's client side writes to subscribe.
            notifyChar.addDescriptor(BluetoothGattDescriptor(
                CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
            ))
            // Kept so sendViaNotify sets values on the very object registered in the service.
            notifyCharacteristic = notifyChar

            // Served by onCharacteristicReadRequest from the current nodeId, nodeName and
            // networkId, not from a stored value.
            val idChar = BluetoothGattCharacteristic(
                CHAZ_IDENTITY_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ
            )

            service.addCharacteristic(writeChar)
            service.addCharacteristic(notifyChar)
            service.addCharacteristic(idChar)

            gattServer?.addService(service)
            Log.i(TAG, "GATT server initialized with CHAZ service")
        } catch (e: SecurityException) {
            Log.e(TAG, "GATT server permission denied: ${e.message}")
        }
    }

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            try {
                val address = device.address
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        Log.i(TAG, "GATT server: device connected $address")
                        // Stored so that sendData can reach this device by notify.
                        serverConnectedDevices[address] = device
                        // Register peer using address as temp ID; updated on identity write
                        registerPeer(address, address)
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        Log.i(TAG, "GATT server: device disconnected $address")
                        serverConnectedDevices.remove(address)
                        // Runs the same cleanup and backoff as a disconnect on the client side.
                        handleDisconnection(address)
                    }
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "GATT server conn state permission: ${e.message}")
            }
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic
        ) {
            try {
                when (characteristic.uuid) {
                    CHAZ_IDENTITY_CHAR_UUID -> {
                        // Built on each request, so it reflects the latest startAdvertising
                        // values.
                        val identity = "$nodeId|$nodeName|$networkId"
                        val allBytes = identity.toByteArray()
                        // Supports long reads: an offset of 10 into a 25-byte identity returns
                        // bytes 10 to 24, and an offset at or past the end returns an empty value.
                        val value = if (offset < allBytes.size)
                            allBytes.copyOfRange(offset, allBytes.size) else ByteArray(0)
                        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                    }
                    CHAZ_NOTIFY_CHAR_UUID -> {
                        // The notify characteristic has no readable content; reads succeed with no
                        // value.
                        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
                    }
                    else -> {
                        // A read of any other characteristic fails.
                        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
                    }
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "GATT read request permission: ${e.message}")
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            try {
                // Only writes to the write characteristic that carry a value are taken. The offset
                // and prepared-write flag are not used, so each write is treated as the next chunk
                // in arrival order.
                if (characteristic.uuid == CHAZ_WRITE_CHAR_UUID && value != null) {
                    if (responseNeeded) {
                        // The response is sent before reassembly, so the writer sees success even
                        // if the chunk is then dropped as malformed.
                        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
                    }
                    val address = device.address
                    // Chunks are keyed by device address, the same key used for chunks arriving by
                    // notify and for the mapping to peer IDs.
                    handleIncomingChunk(address, value)
                } else {
                    if (responseNeeded) {
                        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
                    }
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "GATT write request permission: ${e.message}")
            }
        }

        override fun onDescriptorReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            descriptor: BluetoothGattDescriptor
        ) {
            try {
                // Always reports notifications as enabled, because CCCD writes are not stored per
                // device.
                if (descriptor.uuid == CCCD_UUID) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                        0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "GATT descriptor read permission: ${e.message}")
            }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            try {
                if (descriptor.uuid == CCCD_UUID) {
                    // The write is acknowledged but its value is not recorded; sendViaNotify sends
                    // to any server-connected device either way.
                    Log.d(TAG, "GATT server: CCCD write from ${device.address}")
                    if (responseNeeded) {
                        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
                    }
                } else {
                    if (responseNeeded) {
                        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
                    }
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "GATT descriptor write permission: ${e.message}")
            }
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            val address = device.address
            // Stored under the device address in the same map the client side fills; sendViaNotify
            // and sendViaWrite size their chunks from it.
            peerMtu[address] = mtu
            Log.i(TAG, "GATT server: MTU changed to $mtu for $address")
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            // Only failures are logged. Sends do not wait for this callback; they pace themselves
            // by retrying refused notifications and sleeping between chunks.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "GATT notification send failed for ${device.address}, status=$status")
            }
        }
    }

    // =========================================================================
    // GATT Client (central role) — connect to discovered peripherals to write data
    // =========================================================================

    private fun connectToPeripheral(device: BluetoothDevice, rssi: Int) {
        val address = device.address
        Log.d(TAG, "BLE connecting to peripheral $address")
        try {
            // One callback object per connection, capturing address and rssi so every event can be
            // tied to its device and scan strength.
            val gattCallback = object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            Log.i(TAG, "BLE client connected to $address")
                            // The connect succeeded, so the pending mark and the failure count are
                            // cleared and later scans and backoffs start fresh.
                            connectAttempted.remove(address)
                            failureCounts.remove(address)
                            // Request larger MTU for more efficient data transfer
                            try {
                                // The negotiated size arrives in onMtuChanged; until then, sends
                                // use the 23-byte default.
                                gatt.requestMtu(512)
                            } catch (_: SecurityException) {}
                            gatt.discoverServices()
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            Log.i(TAG, "BLE client disconnected from $address (status=$status)")
                            // Closed and removed here, so a later scan can connect to this device
                            // again.
                            try { gatt.close() } catch (_: Exception) {}
                            peerGattClients.remove(address)
                            connectAttempted.remove(address)
                            // Shared cleanup with the server side, which also counts a failure and
                            // schedules a backoff.
                            handleDisconnection(address)
                        }
                    }
                }

                override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                    // Only a successful negotiation is stored; otherwise sends keep the default.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        peerMtu[address] = mtu
                        Log.i(TAG, "BLE client MTU negotiated: $mtu for $address")
                    }
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.w(TAG, "BLE service discovery failed for $address: $status")
                        // The disconnect leads to STATE_DISCONNECTED above, which closes the gatt
                        // and runs handleDisconnection.
                        gatt.disconnect()
                        return
                    }

                    val service = gatt.getService(CHAZ_SERVICE_UUID)
                    if (service == null) {
                        Log.w(TAG, "CHAZ service not found on $address")
                        // A device without the CHAZ service is dropped through the same disconnect
                        // path.
                        gatt.disconnect()
                        return
                    }

                    // Stored only once the CHAZ service is confirmed, so the write path in
                    // sendData sees only usable connections.
                    peerGattClients[address] = gatt
                    Log.d(TAG, "BLE GATT client ready for $address")

                    // Read identity to determine this peer's application ID
                    val identityChar = service.getCharacteristic(CHAZ_IDENTITY_CHAR_UUID)
                    if (identityChar != null) {
                        // The result arrives in onCharacteristicRead, which registers the peer and
                        // enables notifications.
                        gatt.readCharacteristic(identityChar)
                    } else {
                        // No identity char — use address as temp ID
                        registerPeer(address, address)
                        // Here the peer stays under its address unless it later writes a
                        // CHAZ-P2P-ID message to us.
                        enableNotifications(gatt)
                    }
                }

                // API 33+ callback
                override fun onCharacteristicRead(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    value: ByteArray,
                    status: Int
                ) {
                    // The identity read is the only read this connection issues, so the value is
                    // passed on without checking which characteristic it came from.
                    handleIdentityRead(gatt, address, value, rssi)
                }

                // Pre-API 33 callback
                override fun onCharacteristicRead(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    status: Int
                ) {
                    // Older Android versions deliver the value through the characteristic object;
                    // a null value ends the handling.
                    val value = characteristic.value ?: return
                    handleIdentityRead(gatt, address, value, rssi)
                }

                // API 33+ callback
                override fun onCharacteristicChanged(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    value: ByteArray
                ) {
                    // Notifications from the peer's server join the same per-address reassembly as
                    // chunks written to us.
                    if (characteristic.uuid == CHAZ_NOTIFY_CHAR_UUID) {
                        handleIncomingChunk(address, value)
                    }
                }

                // Pre-API 33 callback
                override fun onCharacteristicChanged(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic
                ) {
                    if (characteristic.uuid == CHAZ_NOTIFY_CHAR_UUID) {
                        characteristic.value?.let { handleIncomingChunk(address, it) }
                    }
                }
            }

            // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces an LE
            // link; all results arrive in gattCallback.
            device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)

        } catch (e: SecurityException) {
            Log.e(TAG, "BLE connect permission denied for $address: ${e.message}")
            // A permission failure clears the pending mark without a backoff, so the next scan
            // result can retry at once.
            connectAttempted.remove(address)
        } catch (e: Exception) {
            Log.e(TAG, "BLE connect error for $address: ${e.message}")
            // Counts consecutive failures per address. The delay doubles from 1 s and stops
            // growing at 16 s: failures 1 to 5 give 1000, 2000, 4000, 8000 and 16000 ms, and every
            // later failure also gives 16000 ms.
            val failCount = failureCounts.merge(address, 1) { a, b -> a + b } ?: 1
            val backoffMs = (1000L * (1 shl minOf(failCount - 1, 4))).coerceAtMost(20_000L)
            Log.d(TAG, "BLE backoff $address: ${backoffMs}ms (attempt $failCount)")
            // Launches BleConnectBackoff with the delay, this transport and the address;
            // connectAttempted stays set for this address in this branch.
            scope.launch(block = BleConnectBackoff(backoffMs, this, address))
        }
    }

    internal fun handleIdentityRead(gatt: BluetoothGatt, address: String, value: ByteArray?, rssi: Int) {
        // A null or empty value is ignored entirely: the peer is not registered, notifications are
        // not enabled, and no identity is sent.
        if (value != null && value.isNotEmpty()) {
            // Decoded with the platform default charset and split on '|': "abc|Phone|net1" gives
            // ID abc, name Phone and network net1, and missing name or network fields become
            // empty.
            val parts = String(value).split("|")
            val peerId = parts.getOrElse(0) { address }
            val peerName = parts.getOrElse(1) { "" }
            val peerNetworkId = parts.getOrElse(2) { "" }
            Log.i(TAG, "BLE identity from $address: id=$peerId name=$peerName net=$peerNetworkId")

            // Filter by network ID
            if (networkId.isNotEmpty() && peerNetworkId.isNotEmpty() && peerNetworkId != networkId) {
                // Reached only when both sides have a network ID and the two differ; if either
                // side has none, the peer is accepted.
                Log.i(TAG, "BLE peer $address on different network ($peerNetworkId), skipping")
                // The disconnect runs handleDisconnection through the client callback, which also
                // schedules a backoff for this address.
                try { gatt.disconnect() } catch (_: SecurityException) {}
                return
            }

            // Both directions of the mapping are set before registerPeer, so sendData can resolve
            // this peer ID at once.
            addressToPeerId[address] = peerId
            peerIdToAddress[peerId] = address
            // Map RSSI (-100..0 dBm) to a 0..1 link score
            val score = (rssi + 100).coerceIn(0, 100) / 100f
            // Score example: RSSI -65 gives 35 / 100 = 0.35; -120 clamps to 0, and any value at or
            // above 0 dBm clamps to 1.
            registerPeer(
                peerId, address,
                LinkQuality(score, 50L, 250_000L, rssi = rssi, transportType = TransportType.BLE)
            )

            // The stored stats and the discovery event get the same LinkQuality values.
            callback?.onPeerDiscovered(
                DiscoveredPeer(
                    peerId = peerId,
                    peerIdBytes = peerId.toByteArray(),
                    nodeName = peerName,
                    transportType = TransportType.BLE,
                    address = address,
                    linkQuality = LinkQuality(score, 50L, 250_000L, rssi = rssi, transportType = TransportType.BLE),
                    networkId = peerNetworkId
                )
            )
            // Subscribes to the peer's notify characteristic, so data the peer's server pushes
            // arrives in onCharacteristicChanged.
            enableNotifications(gatt)

            // Send our identity in background
            scope.launch {
                // Waits 200 ms after the descriptor write is requested, then sends our identity
                // through the normal framed write path; the peer's onMessageReassembled recognises
                // the CHAZ-P2P-ID prefix.
                delay(200)
                val identity = "CHAZ-P2P-ID|$nodeId|$nodeName|$networkId"
                sendViaWrite(gatt, address, identity.toByteArray())
            }
        }
    }

    private fun enableNotifications(gatt: BluetoothGatt) {
        try {
            val service = gatt.getService(CHAZ_SERVICE_UUID)
            val notifyChar = service?.getCharacteristic(CHAZ_NOTIFY_CHAR_UUID)
            if (notifyChar != null) {
                // The local registration makes onCharacteristicChanged fire for this
                // characteristic, and the descriptor write below asks the peer's server to send
                // notifications; both are needed.
                gatt.setCharacteristicNotification(notifyChar, true)
                val cccd = notifyChar.getDescriptor(CCCD_UUID)
                if (cccd != null) {
                    // Uses the older setValue/writeDescriptor form; the write completes
                    // asynchronously, and this code does not wait for it.
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(cccd)
                    Log.d(TAG, "BLE notifications enabled on ${gatt.device?.address}")
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "BLE enable notifications permission: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "BLE enable notifications error: ${e.message}")
        }
    }

    // =========================================================================
    // Sending data
    // =========================================================================

    override suspend fun sendData(peerId: String, data: ByteArray): Boolean {
        // Try GATT server notify first (data goes out to device), then client write (data to peripheral)
        val address = peerIdToAddress[peerId] ?: peerId  // peerId might actually be an address
        // A device connected to our server is reached by notify. If that send throws, false is
        // returned without trying a client write.
        val serverDevice = serverConnectedDevices[address]
        if (serverDevice != null && notifyCharacteristic != null) {
            try {
                sendViaNotify(serverDevice, data)
                // Stats are kept under the peerId the caller passed, which may be an address;
                // updateStats creates an entry if none exists.
                updateStats(peerId, bytesSent = data.size.toLong())
                Log.d(TAG, ">>> BLE SENT (notify) ${data.size}B to $peerId")
                return true
            } catch (e: Exception) {
                Log.d(TAG, "BLE notify send to $peerId failed: ${e.message}")
            }
            return false
        }

        // Otherwise our own client connection to the device carries the data by write.
        val gatt = peerGattClients[address]
        if (gatt != null) {
            try {
                sendViaWrite(gatt, address, data)
                updateStats(peerId, bytesSent = data.size.toLong())
                Log.d(TAG, ">>> BLE SENT (write) ${data.size}B to $peerId")
                return true
            } catch (e: Exception) {
                Log.d(TAG, "BLE write send to $peerId failed: ${e.message}")
            }
            return false
        }

        // Neither a server connection nor a client connection exists for the resolved address.
        Log.w(TAG, "No BLE connection for peer $peerId (address=$address)")
        return false
    }

    // Locked on the transport because every device shares one notify characteristic object, whose
    // value is set per chunk.
    private fun sendViaNotify(device: BluetoothDevice, data: ByteArray) = synchronized(this) {
        val server = gattServer ?: throw java.io.IOException("GATT server not available")
        val char = notifyCharacteristic ?: throw java.io.IOException("Notify characteristic not set up")

        val address = device.address
        // With no negotiated MTU, the BLE minimum of 23 is assumed. Three bytes go to the ATT
        // header, and the floor of 20 keeps chunks usable if a smaller MTU was recorded.
        val mtu = peerMtu[address] ?: 23
        val effectiveMtu = maxOf(mtu - 3, 20)

        // Frame message with length prefix, then split into MTU-sized chunks
        val framed = buildFramedMessage(data)
        // Example: a 100-byte payload framed to 104 bytes with MTU 23 gives chunks of 20, 20, 20,
        // 20, 20 and 4 bytes; with MTU 512 it goes as one 104-byte chunk.
        val chunks = framed.asSequence().chunked(effectiveMtu).map { it.toByteArray() }.toList()

        try {
            for (chunk in chunks) {
                // The value is set on the shared object before each notify, which is what the lock
                // on this transport protects.
                char.value = chunk
                // The stack refuses a notification until the previous one is sent
                offerUntilTaken("BLE notification refused for $address") { server.notifyCharacteristicChanged(device, char, false) }
                // Sleeps the calling thread while holding the lock, so other notify sends wait
                // until this message is done.
                Thread.sleep(10) // small inter-chunk delay
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "BLE notify permission denied: ${e.message}")
            // Rethrown so that sendData reports the send as failed.
            throw e
        }
    }

    // Locked per connection, so writes to different peers can run at the same time while chunks
    // for one peer are never interleaved.
    private fun sendViaWrite(gatt: BluetoothGatt, address: String, data: ByteArray) = synchronized(gatt) {
        val mtu = peerMtu[address] ?: 23
        val effectiveMtu = maxOf(mtu - 3, 20)

        // Looked up on every send; a missing service or characteristic throws an IOException,
        // which sendData turns into false.
        val service = gatt.getService(CHAZ_SERVICE_UUID)
            ?: throw java.io.IOException("CHAZ service not found on $address")
        val writeChar = service.getCharacteristic(CHAZ_WRITE_CHAR_UUID)
            ?: throw java.io.IOException("Write characteristic not found on $address")

        // Frame message with length prefix, then split into MTU-sized chunks
        val framed = buildFramedMessage(data)
        val chunks = framed.asSequence().chunked(effectiveMtu).map { it.toByteArray() }.toList()

        try {
            for (chunk in chunks) {
                writeChar.value = chunk
                // Writes without response. The only flow control is the stack refusing a write,
                // retried by offerUntilTaken, plus the 30 ms pause between chunks.
                writeChar.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                // The stack refuses a write while an earlier operation is pending
                offerUntilTaken("BLE write refused by $address") { gatt.writeCharacteristic(writeChar) }
                Thread.sleep(30) // Slightly longer inter-chunk delay
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "BLE write permission denied: ${e.message}")
            throw e
        }
    }

    /** Offers a chunk that the stack refused again, every 30 ms, and gives up with [refused] after ten tries */
    private fun offerUntilTaken(refused: String, offer: () -> Boolean) {
        // Trace: the first refused offer sets tries to 1 and sleeps. The tenth refused offer
        // throws, so a chunk gets at most ten offers and nine 30 ms sleeps, about 270 ms, and an
        // accepted offer returns at once.
        var tries = 0
        while (!offer()) {
            if (++tries == 10) throw java.io.IOException(refused)
            Thread.sleep(30)
        }
    }

    // =========================================================================
    // Message framing (reassembly)
    // =========================================================================
    // Format: [4-byte big-endian length][payload]

    private fun buildFramedMessage(data: ByteArray): ByteArray {
        // The header holds the payload length in big-endian order: a 300-byte payload gets 00 00
        // 01 2C followed by the 300 bytes.
        val header = ByteArray(4)
        ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN).putInt(data.size)
        return header + data
    }

    // Reassembles one frame at a time per sender: when no buffer is open, a chunk is always read
    // as the start of a new frame, and a sender's next frame can start only after its current one
    // completes.
    internal fun handleIncomingChunk(senderId: String, chunk: ByteArray) {
        if (chunk.isEmpty()) return

        val reassembly = reassemblyBuffers[senderId]

        if (reassembly == null) {
            // New message — first chunk contains the 4-byte length header
            if (chunk.size < 4) {
                // A first chunk shorter than the header is dropped without keeping any state.
                Log.w(TAG, "BLE chunk too small for length header from $senderId (${chunk.size}B)")
                return
            }

            val length = ByteBuffer.wrap(chunk, 0, 4).order(ByteOrder.BIG_ENDIAN).int
            // A length of zero, a negative length or one over 5,000,000 bytes is rejected, and the
            // chunk is dropped without opening a buffer.
            if (length <= 0 || length > 5_000_000) {
                Log.w(TAG, "BLE invalid message length $length from $senderId")
                return
            }

            val buffer = ByteArray(length)
            val payloadInFirstChunk = chunk.size - 4
            // At most length bytes are copied, so any bytes in a first chunk past the end of the
            // frame are discarded.
            System.arraycopy(chunk, 4, buffer, 0, minOf(payloadInFirstChunk, length))

            if (payloadInFirstChunk >= length) {
                // Single chunk message
                onMessageReassembled(senderId, buffer)
            } else {
                // Example: a length of 100 in a 20-byte first chunk copies 16 bytes and stores
                // offset 16. Four 20-byte chunks bring it to 96, and a final 4-byte chunk
                // completes it.
                reassemblyBuffers[senderId] = ReassemblyState(
                    expectedLength = length,
                    buffer = buffer,
                    offset = payloadInFirstChunk
                )
            }
        } else {
            // Continuation chunk
            val remaining = reassembly.expectedLength - reassembly.offset
            // Bytes past the expected length are discarded, not carried into the next message.
            val toCopy = minOf(chunk.size, remaining)
            System.arraycopy(chunk, 0, reassembly.buffer, reassembly.offset, toCopy)
            reassembly.offset += toCopy

            if (reassembly.offset >= reassembly.expectedLength) {
                // Removed before delivery, so the next chunk from this sender starts a new frame.
                reassemblyBuffers.remove(senderId)
                onMessageReassembled(senderId, reassembly.buffer)
            }
        }
    }

    private fun onMessageReassembled(senderId: String, data: ByteArray) {
        // Translates the device address into the peer ID once one is known; until then the address
        // itself is the ID.
        val stableId = addressToPeerId[senderId] ?: senderId

        // Check for special messages
        val message = try { String(data) } catch (_: Exception) { "" }

        // Identity messages replace the temporary ID; they are not delivered as data or counted in
        // stats.
        if (message.startsWith("CHAZ-P2P-ID|")) {
            val parts = message.split("|")
            val newPeerId = parts.getOrNull(1)
            val deviceName = parts.getOrNull(2) ?: ""
            val peerNetworkId = parts.getOrNull(3) ?: ""

            // Nothing changes when the ID is missing or already current, so a repeated identity
            // message produces no new events.
            if (newPeerId != null && newPeerId != stableId) {
                Log.i(TAG, "BLE P2P-ID update: $stableId -> $newPeerId ($deviceName)")
                // The entry under the old ID is dropped without an onPeerLost event, and its byte
                // counters are not carried over.
                _connectedPeers.remove(stableId)
                addressToPeerId[senderId] = newPeerId
                peerIdToAddress[newPeerId] = senderId
                // A fixed 0.5 score, since no RSSI is used on this path; peerNetworkId is only
                // passed on in the discovery event.
                val quality = LinkQuality(0.5f, 50L, 250_000L, transportType = TransportType.BLE)
                _connectedPeers[newPeerId] = ConnectionStats(
                    peerId = newPeerId, transportType = TransportType.BLE, linkQuality = quality
                )
                callback?.onPeerDiscovered(
                    DiscoveredPeer(
                        peerId = newPeerId,
                        peerIdBytes = newPeerId.toByteArray(),
                        nodeName = deviceName,
                        transportType = TransportType.BLE,
                        address = senderId,
                        linkQuality = quality,
                        networkId = peerNetworkId
                    )
                )
                // The connection is reported under the new ID after the discovery event.
                callback?.onConnectionStateChanged(newPeerId, true, TransportType.BLE)
            }
        } else {
            // Regular data message
            updateStats(stableId, bytesReceived = data.size.toLong())
            Log.d(TAG, "<<< BLE RECV ${data.size}B from $stableId")
            // Data is delivered under the stable ID, the same ID that sendData resolves back to
            // the address.
            callback?.onDataReceived(stableId, data, TransportType.BLE)
        }
    }

    // Open frame for one sender: buffer is sized to the header length, offset counts the bytes
    // filled so far, and the instance is changed in place as chunks arrive.
    data class ReassemblyState(
        val expectedLength: Int,
        val buffer: ByteArray,
        var offset: Int = 0
    )

    // =========================================================================
    // Peer management
    // =========================================================================

    private fun registerPeer(
        peerId: String,
        address: String,
        quality: LinkQuality = LinkQuality(0.5f, 50L, 250_000L, transportType = TransportType.BLE)
    ) {
        /**
         * The address always maps to the given ID. The reverse mapping is added only for a real
         * peer ID, so a temporary address ID never maps to itself.
         */
        addressToPeerId[address] = peerId
        if (peerId != address) {
            peerIdToAddress[peerId] = address
        }
        /**
         * A registered peer starts with a clean backoff count.
         */
        failureCounts.remove(address)

        /**
         * Replaces any stats already held for this ID, which resets its counters.
         */
        _connectedPeers[peerId] = ConnectionStats(peerId = peerId, transportType = type, linkQuality = quality)
        /**
         * Reported as connected every time, including when the same peer is registered again.
         */
        callback?.onConnectionStateChanged(peerId, true, type)
    }

    // Tears down one device's state, reports the peer lost and schedules a backoff; both the
    // server and the client disconnect callbacks call it.
    internal fun handleDisconnection(address: String) {
        // Falls back to the address when no peer ID was mapped, which matches the temporary ID
        // used at registration.
        val peerId = addressToPeerId.remove(address) ?: address
        peerIdToAddress.remove(peerId)
        peerMtu.remove(address)
        // A message from this device that was only partly received is discarded.
        reassemblyBuffers.remove(address)

        _connectedPeers.remove(peerId)

        // A state change and then a peer-lost event are sent, in that order.
        callback?.onConnectionStateChanged(peerId, false, type)
        callback?.onPeerLost(peerId, type)

        // Every disconnect counts as a failure, even a clean one, until a successful connect or
        // registerPeer clears the count. The schedule is the same 1, 2, 4, 8 and 16 s as for
        // connect errors.
        val failCount = failureCounts.merge(address, 1) { a, b -> a + b } ?: 1
        val backoffMs = (1000L * (1 shl minOf(failCount - 1, 4))).coerceAtMost(20_000L)
        Log.d(TAG, "BLE disconnect backoff $address: ${backoffMs}ms (attempt $failCount)")
        // Launches BleDisconnectBackoff with the delay, this transport and the address.
        scope.launch(block = BleDisconnectBackoff(backoffMs, this, address))
    }

    // Returns a snapshot copy, so later changes do not show in the returned map.
    override fun getConnectedPeers(): Map<String, ConnectionStats> = _connectedPeers.toMap()

    override fun getConnectionStats(peerId: String): ConnectionStats? = _connectedPeers[peerId]

    override fun getLinkQuality(peerId: String): LinkQuality? =
        _connectedPeers[peerId]?.linkQuality

    override fun isRunning(): Boolean = isRunning

    override suspend fun broadcastData(data: ByteArray) {
        // Union of registered peers and mapped peer IDs, with duplicates removed; a failed send
        // returns false and is not retried, and the catch handles any exception sendData lets
        // through.
        val allPeerIds = (_connectedPeers.keys + peerIdToAddress.keys).toSet()
        for (peerId in allPeerIds) {
            try {
                sendData(peerId, data)
            } catch (e: Exception) {
                Log.d(TAG, "BLE broadcast to $peerId: ${e.message}")
            }
        }
    }

    override fun setCallback(callback: TransportCallback) {
        this.callback = callback
    }

    private fun updateStats(peerId: String, bytesSent: Long = 0, bytesReceived: Long = 0) {
        // Creates a fresh entry if the peer has none, so stats can appear for an ID that was never
        // registered.
        val current = _connectedPeers[peerId] ?: ConnectionStats(peerId = peerId, transportType = type)
        // Each call counts as one packet in whichever direction had bytes: a 100-byte send adds
        // 100 bytes and one packet sent, and the 4-byte frame header is not counted.
        val updated = current.copy(
            bytesSent = current.bytesSent + bytesSent,
            bytesReceived = current.bytesReceived + bytesReceived,
            packetsSent = current.packetsSent + (if (bytesSent > 0) 1 else 0).toLong(),
            packetsReceived = current.packetsReceived + (if (bytesReceived > 0) 1 else 0).toLong(),
            lastActivityMs = System.currentTimeMillis()
        )
        _connectedPeers[peerId] = updated
    }

    /** Clear backoff cooldown for a specific peer. */
    fun clearCooldown(peerId: String) {
        // The backoff maps are keyed by device address, but the argument may be either a peer ID
        // or an address, so both keys are cleared.
        connectAttempted.remove(peerId)
        failureCounts.remove(peerId)
        // Also try by address
        val address = peerIdToAddress[peerId]
        if (address != null) {
            connectAttempted.remove(address)
            failureCounts.remove(address)
        }
    }

}
