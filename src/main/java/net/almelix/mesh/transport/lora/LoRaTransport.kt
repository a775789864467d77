/*
 * Connects a mesh transport interface to a Meshtastic radio that LoRaRadioFactory detects. start
 * connects the radio and routes its raw bytes through handleRawData, which deframes stream
 * connections, and handleFromRadio then dispatches each decoded packet by port number. Node-info
 * packets whose long name has the CHAZ prefix and a matching network ID fill the two node-number
 * maps. Private-app packets are resolved to peer IDs, rejoined from fragments and passed to the
 * callback. Sending needs a peer's node number, so sendData works only for discovered peers, and
 * nothing is sent or polled until start succeeds; stop clears every per-peer map.
 */
package net.almelix.mesh.transport.lora

import android.content.Context
import android.util.Log
import net.almelix.mesh.config.ChazConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.almelix.mesh.transport.ConnectionStats
import net.almelix.mesh.transport.DiscoveredPeer
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportCallback
import net.almelix.mesh.transport.TransportProvider
import net.almelix.mesh.transport.TransportType
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

class LoRaTransport(
    private val context: Context,
    private val config: ChazConfig,
) : TransportProvider {

    companion object {
        private const val TAG = "CHAZ-LoRa"
        /**
         * Used as the bandwidth figure in every LinkQuality this class builds; no measurement
         * updates it.
         */
        private const val LORA_BANDWIDTH_BPS = 1200L
        /**
         * Period of the node-info requests that startDiscovery keeps sending after its first one.
         */
        private const val NODE_INFO_POLL_INTERVAL_MS = 30_000L
        private const val ADVERTISE_PREFIX = "CHAZ|"
    }

    override val type = TransportType.LORA

    val codec = MeshtasticCodec
    /**
     * Set by start, kept null if detection or connect fails, and cleared by stop; every send path
     * returns or does nothing while it is null.
     */
    var radio: LoRaRadioInterface? = null
        private set
    /**
     * Only start sets this true, after a successful connect; sendData, broadcastData and
     * startDiscovery check it before touching the radio.
     */
    private var isRunning = false
    private var callback: TransportCallback? = null

    /**
     * SupervisorJob keeps one failed child, a poll or an info request, from cancelling the others;
     * stop cancels the children but not the scope, so a later start can launch again.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var nodeInfoJob: Job? = null

    /**
     * Holds an entry for a peer from its first node info, receive or successful send;
     * getConnectedPeers returns a copy of it.
     */
    private val peerStats = ConcurrentHashMap<String, ConnectionStats>()
    private val peerLinkQuality = ConcurrentHashMap<String, LinkQuality>()

    // Meshtastic node numbers ↔ CHAZ peer IDs
    private val nodeNumToPeerId = ConcurrentHashMap<Long, String>()
    /**
     * Both directions are filled together, only by handleNodeInfo; sendData uses this one and
     * handleChazData the other.
     */
    private val peerIdToNodeNum = ConcurrentHashMap<String, Long>()
    private val peerNodeNames = ConcurrentHashMap<String, String>()

    // Our own node info (for advertising)
    private var advertisingNodeId = ""
    private var advertisingNodeName = ""
    /**
     * Compared with the network ID in each incoming node-info name; it keeps the value
     * startAdvertising set, since stop does not reset it.
     */
    private var advertisingNetworkId = ""

    // Stream accumulator for non-BLE reads
    private val streamAccumulator = ByteArrayOutputStream()

    // ── Fragmentation (for payloads larger than LoRa MTU) ───────────────────

    private var fragmentCounter: Byte = 0
    /**
     * Byte 0 of every fragment; the header then holds index, total and counter, one byte each.
     */
    private val FRAGMENT_MAGIC: Byte = 0xCF.toByte()
    private val FRAGMENT_HEADER_SIZE = 4
    /**
     * Data bytes carried after the 4-byte header.
     */
    private val FRAGMENT_PAYLOAD_SIZE = 226

    // A payload that begins with FRAGMENT_MAGIC goes as fragments whatever its size, so the receiver never mistakes the payload itself for one
    private fun sentAsFragments(data: ByteArray) = data.size > MeshtasticCodec.MAX_PAYLOAD_SIZE || data.firstOrNull() == FRAGMENT_MAGIC

    /**
     * Example: a 500-byte payload gives total (500 + 225) / 226 = 3, so the fragments carry 226,
     * 226 and 48 data bytes, each behind the header [magic, i, 3, counter].
     */
    private fun fragmentPayload(data: ByteArray): List<ByteArray> {
        if (!sentAsFragments(data)) return listOf(data)
        // The counter is a Byte and wraps from 127 to -128; the receiver uses it, together with
        // the sender's peer ID, only to keep one payload's fragments apart from another's.
        val counter = fragmentCounter++
        val total = ((data.size + FRAGMENT_PAYLOAD_SIZE - 1) / FRAGMENT_PAYLOAD_SIZE).coerceAtMost(255)
        val fragments = mutableListOf<ByteArray>()
        for (i in 0 until total) {
            val start = i * FRAGMENT_PAYLOAD_SIZE
            val end = min(start + FRAGMENT_PAYLOAD_SIZE, data.size)
            val chunk = data.copyOfRange(start, end)
            val fragment = ByteArray(FRAGMENT_HEADER_SIZE + chunk.size)
            fragment[0] = FRAGMENT_MAGIC
            fragment[1] = i.toByte()
            fragment[2] = total.toByte()
            fragment[3] = counter
            System.arraycopy(chunk, 0, fragment, FRAGMENT_HEADER_SIZE, chunk.size)
            fragments.add(fragment)
        }
        return fragments
    }

    // ── Incoming mesh data ────────────────────────────────────────────────────

    private fun handleFromRadio(payload: ByteArray) {
        // Packets the codec cannot decode are dropped here.
        val packet = codec.decodeFromRadio(payload) ?: return

        when (packet.portnum) {
            MeshtasticCodec.PORTNUM_NODEINFO -> handleNodeInfo(packet)
            MeshtasticCodec.PORTNUM_PRIVATE_APP -> handleChazData(packet)
            else -> {
                Log.d(TAG, "Ignoring Meshtastic portnum ${packet.portnum} from ${packet.from}")
            }
        }
    }

    private fun handleNodeInfo(packet: MeshtasticCodec.DecodedPacket) {
        val longName = packet.longName
        // Other nodes are ignored, so only CHAZ nodes ever get a peer-ID mapping.
        if (!longName.startsWith(ADVERTISE_PREFIX)) {
            // Not a CHAZ node
            Log.d(TAG, "Non-CHAZ Meshtastic node ${packet.from}: $longName")
            return
        }

        // Parse CHAZ|<node_id>|<display_name>|<network_id>
        val parts = longName.split("|")
        // Names with fewer than four parts are dropped; any parts past the fourth are ignored.
        if (parts.size < 4) return

        val peerId = parts[1]
        val nodeName = parts[2]
        val networkId = parts[3]

        // network_id scoping: only accept peers on same CHAZ network
        if (networkId != advertisingNetworkId) {
            Log.d(TAG, "Ignoring CHAZ node $peerId on network $networkId (we're on $advertisingNetworkId)")
            return
        }

        // Skip ourselves
        if (peerId == advertisingNodeId) return

        // Register mapping
        nodeNumToPeerId[packet.from] = peerId
        peerIdToNodeNum[peerId] = packet.from
        peerNodeNames[peerId] = nodeName

        // Initial link quality estimate
        val quality = LinkQuality(
            signalStrength = 0.5f,
            latencyMs = 200L,
            bandwidthBps = LORA_BANDWIDTH_BPS,
            transportType = type,
        )
        // Each node-info packet replaces the link quality with this fixed estimate, while existing
        // stats and their byte counts are kept.
        peerLinkQuality[peerId] = quality
        if (!peerStats.containsKey(peerId)) {
            peerStats[peerId] = ConnectionStats(peerId, type, linkQuality = quality)
        }

        val discovered = DiscoveredPeer(
            peerId,
            peerIdBytes = peerId.toByteArray(),
            nodeName = nodeName,
            transportType = type,
            address = "lora:${packet.from}",
            linkQuality = quality,
            networkId = networkId,
        )

        Log.i(TAG, "Discovered CHAZ peer via LoRa: $peerId ($nodeName) nodeNum=${packet.from}")
        // Both callbacks fire on every matching node-info packet, including each answer to the
        // periodic poll, not only the first.
        callback?.onPeerDiscovered(discovered)
        callback?.onConnectionStateChanged(peerId, true, type)
    }

    private fun handleChazData(packet: MeshtasticCodec.DecodedPacket) {
        val payload = packet.payload ?: return

        // Resolve CHAZ peer ID from Meshtastic node number
        val peerId = nodeNumToPeerId[packet.from]
        if (peerId == null) {
            // Don't know this node yet — request their info
            Log.w(TAG, "Data from unknown Meshtastic node ${packet.from} — requesting node info")
            // The data itself is dropped; once this node's info arrives, its later packets are
            // delivered.
            scope.launch { radio?.send(codec.encodeNodeInfoRequest()) }
            return
        }

        // Update link quality
        val rssi = packet.rssi
        val snr = packet.snr
        // SNR above 10 gives 50 ms, above 0 gives 200 ms, otherwise 500 ms; these are estimates,
        // not measured round trips.
        val rttMs = if (snr > 10) 50L else if (snr > 0) 200L else 500L
        // Maps RSSI -120..-30 onto 0..1, clamped outside that range; for example, RSSI -75 gives
        // 45 / 90 = 0.5.
        val lq = LinkQuality(
            signalStrength = ((rssi + 120) / 90f).coerceIn(0f, 1f),
            latencyMs = rttMs,
            bandwidthBps = LORA_BANDWIDTH_BPS,
            rssi = rssi,
            transportType = type,
        )
        peerLinkQuality[peerId] = lq
        callback?.onLinkQualityChanged(peerId, lq, type)
        // Counts the raw packet size, fragment header included, and one packet per fragment.
        updateReceiveStats(peerId, payload.size)

        Log.d(TAG, "LoRa data from $peerId: ${payload.size} bytes (RSSI=$rssi, SNR=$snr)")
        // A fragment waits in joinFragment until its payload is whole, and nothing reaches the
        // callback before then; payloads of four bytes or fewer are never treated as fragments.
        val data = if (payload.size > FRAGMENT_HEADER_SIZE && payload[0] == FRAGMENT_MAGIC) joinFragment(peerId, payload) ?: return else payload
        callback?.onDataReceived(peerId, data, type)
    }

    // Fragments received so far, by sender and fragment counter
    private val fragmentParts = ConcurrentHashMap<String, Array<ByteArray?>>()

    /** The whole payload once every fragment of its counter has arrived, else null. */
    private fun joinFragment(peerId: String, fragment: ByteArray): ByteArray? {
        // The counter byte enters the key signed, so keys look like "peer/-3", while index and
        // total are read unsigned.
        val key = "$peerId/${fragment[3]}"
        val index = fragment[1].toInt() and 0xFF
        val total = fragment[2].toInt() and 0xFF
        // Fragments join in whatever order they arrive; one whose slot is already filled, or whose total differs, is of a later payload
        // with this counter: it starts the counter's payload afresh, whatever an earlier one that lost a fragment left
        fragmentParts[key]?.let { if (it.size != total || it.getOrNull(index) != null) fragmentParts.remove(key) }
        val parts = fragmentParts.getOrPut(key) { arrayOfNulls(total) }
        // A fragment whose index is past its stated total is dropped without being stored.
        if (index >= parts.size) return null
        parts[index] = fragment.copyOfRange(FRAGMENT_HEADER_SIZE, fragment.size)
        if (parts.any { it == null }) return null
        fragmentParts.remove(key)
        // Parts join in index order, whatever order they arrived in.
        return parts.fold(ByteArray(0)) { joined, part -> joined + part!! }
    }

    // ── Raw radio data handler ────────────────────────────────────────────────

    private fun handleRawData(rawData: ByteArray) {
        val r = radio ?: return

        // The connection type is compared with the exact string "BLE".
        if (r.getConnectionType() == "BLE") {
            // BLE delivers complete packets — decode directly
            handleFromRadio(rawData)
            return
        }

        // Stream connection: accumulate bytes and deframe at packet boundaries
        synchronized(streamAccumulator) {
            // Locked so that two concurrent deliveries cannot interleave writes and resets of the
            // shared accumulator.
            streamAccumulator.write(rawData)
            val allBytes = streamAccumulator.toByteArray()

            val (packets, consumed) = codec.deframe(allBytes)
            // Until a whole frame has arrived, every byte stays in the accumulator and is scanned
            // again with the next chunk.
            if (packets.isNotEmpty()) {
                streamAccumulator.reset()
                // Save unconsumed tail
                // (it starts after the last frame; bytes outside frames, such as the radio's log text, count as consumed)
                if (consumed < allBytes.size) {
                    streamAccumulator.write(allBytes, consumed, allBytes.size - consumed)
                }
                for (pkt in packets) {
                    handleFromRadio(pkt)
                }
            }
        }
    }

    // ── Sending ───────────────────────────────────────────────────────────────

    private suspend fun sendFragmented(peerId: String, nodeNum: Long, data: ByteArray): Boolean {
        val fragments = fragmentPayload(data)
        var ok = true
        for (fragment in fragments) {
            // Every fragment asks for an acknowledgement; one failed send makes the whole call
            // return false, but the remaining fragments are still sent.
            val encoded = codec.encodeToRadio(nodeNum, fragment, wantAck = true)
            val sent = radio?.send(encoded) ?: false
            if (!sent) ok = false
            // Small delay between fragments
            delay(100)
        }
        // Stats count the whole payload as one packet, and only when every send returned true.
        if (ok) updateSendStats(peerId, data.size)
        return ok
    }

    // ── Stats ─────────────────────────────────────────────────────────────────

    private fun updateReceiveStats(peerId: String, bytes: Int) {
        peerStats.compute(peerId) { _, old ->
            (old ?: ConnectionStats(peerId, type)).copy(
                bytesReceived = (old?.bytesReceived ?: 0L) + bytes,
                packetsReceived = (old?.packetsReceived ?: 0L) + 1,
                lastActivityMs = System.currentTimeMillis(),
                linkQuality = peerLinkQuality[peerId] ?: LinkQuality(transportType = type),
            )
        }
    }

    private fun updateSendStats(peerId: String, bytes: Int) {
        peerStats.compute(peerId) { _, old ->
            (old ?: ConnectionStats(peerId, type)).copy(
                bytesSent = (old?.bytesSent ?: 0L) + bytes,
                packetsSent = (old?.packetsSent ?: 0L) + 1,
                lastActivityMs = System.currentTimeMillis(),
                linkQuality = peerLinkQuality[peerId] ?: LinkQuality(transportType = type),
            )
        }
    }

    // ── TransportProvider interface ───────────────────────────────────────────

    override fun setCallback(callback: TransportCallback) {
        this.callback = callback
    }

    override suspend fun sendData(peerId: String, data: ByteArray): Boolean {
        val r = radio ?: return false
        if (!isRunning()) return false

        // Peers become addressable only through handleNodeInfo, so sending to a peer not yet
        // discovered, or after stop, fails here.
        val nodeNum = peerIdToNodeNum[peerId] ?: run {
            Log.w(TAG, "No Meshtastic nodeNum known for peer $peerId")
            return false
        }

        // Uses the same test as fragmentPayload, so the payload reaching sendFragmented is always
        // split.
        if (sentAsFragments(data)) {
            return sendFragmented(peerId, nodeNum, data)
        }
        val encoded = codec.encodeToRadio(nodeNum, data, wantAck = true)
        val ok = r.send(encoded)
        if (ok) updateSendStats(peerId, data.size)
        return ok
    }

    override suspend fun broadcastData(data: ByteArray) {
        val r = radio ?: return
        if (!isRunning()) return

        if (sentAsFragments(data)) {
            // Fragment for broadcast
            val fragments = fragmentPayload(data)
            for (fragment in fragments) {
                // Broadcasts ask for no acknowledgement and send results are ignored, so
                // broadcastData reports nothing back.
                val encoded = codec.encodeToRadio(MeshtasticCodec.BROADCAST_ADDR, fragment, wantAck = false)
                r.send(encoded)
                delay(100)
            }
            return
        }
        val encoded = codec.encodeToRadio(MeshtasticCodec.BROADCAST_ADDR, data, wantAck = false)
        r.send(encoded)
    }

    override fun getConnectedPeers(): Map<String, ConnectionStats> = peerStats.toMap()

    override fun getConnectionStats(peerId: String): ConnectionStats? = peerStats[peerId]

    override fun getLinkQuality(peerId: String): LinkQuality? = peerLinkQuality[peerId]

    override suspend fun start() {
        // A second start while running is ignored.
        if (isRunning()) return
        Log.i(TAG, "Starting LoRa transport (mode=${config.loraConnectionMode})")

        val detected = LoRaRadioFactory.detect(
            context = context,
            mode = config.loraConnectionMode,
            explicitAddress = config.loraDeviceAddress,
        )
        // Assigned before connect and reset to null below if connect fails, which leaves isRunning
        // false.
        radio = detected
        if (detected == null) {
            Log.w(TAG, "No Meshtastic radio detected — LoRa transport not started")
            return
        }

        // The handler is installed before connect so that data the radio delivers once connected
        // goes through handleRawData.
        detected.setOnDataReceived { rawData -> handleRawData(rawData) }

        val connected = detected.connect()
        if (!connected) {
            Log.w(TAG, "Failed to connect to Meshtastic radio")
            radio = null
            return
        }

        isRunning = true
        Log.i(TAG, "LoRa radio connected via ${detected.getConnectionType()} (${detected.getDeviceName()})")
    }

    override suspend fun stop() {
        // A transport that never started returns here and leaves its callback and advertising
        // values as they were.
        if (!isRunning()) return
        nodeInfoJob?.cancel()
        nodeInfoJob = null
        // Cancels any pending node-info requests launched by handleChazData as well as the poll.
        scope.coroutineContext.cancelChildren()
        radio?.disconnect()
        radio = null
        peerStats.clear()
        peerLinkQuality.clear()
        nodeNumToPeerId.clear()
        peerIdToNodeNum.clear()
        peerNodeNames.clear()
        // Half-joined fragments are dropped too, so a payload split across a stop and a later
        // start is never completed.
        fragmentParts.clear()
        isRunning = false
        Log.i(TAG, "LoRa transport stopped")
    }

    override fun isRunning(): Boolean = isRunning

    override suspend fun startAdvertising(nodeId: String, nodeName: String, networkId: String) {
        // These values scope and filter incoming node info; the name built below is only logged
        // here.
        advertisingNodeId = nodeId
        advertisingNodeName = nodeName
        advertisingNetworkId = networkId
        val advName = buildAdvertiseName(nodeId, nodeName, networkId)
        Log.i(TAG, "Advertising: $advName")
    }

    override suspend fun stopAdvertising() {
        // No-op for LoRa
    }

    override suspend fun startDiscovery(networkId: String, callback: TransportCallback) {
        this.callback = callback
        // The callback is kept even when not running, but then no request is sent and no poll
        // starts.
        if (!isRunning()) return

        // Request node info from all nodes on mesh
        val request = codec.encodeNodeInfoRequest()
        radio?.send(request)

        // Start periodic polling
        nodeInfoJob?.cancel()
        // Cancelling the earlier job above keeps a single poller when discovery is started twice.
        nodeInfoJob = scope.launch {
            while (isActive) {
                delay(NODE_INFO_POLL_INTERVAL_MS)
                radio?.send(codec.encodeNodeInfoRequest())
            }
        }
        Log.i(TAG, "Discovery started (polling every ${NODE_INFO_POLL_INTERVAL_MS / 1000}s)")
    }

    override suspend fun stopDiscovery() {
        nodeInfoJob?.cancel()
        nodeInfoJob = null
    }

    private fun buildAdvertiseName(nodeId: String, nodeName: String, networkId: String): String {
        // CHAZ|<node_id>|<display_name>|<network_id>
        val base = "CHAZ|$nodeId|$nodeName|$networkId"
        // Example: nodeId "abc" and networkId "net1" give idLen 8 and netLen 6, so nameBudget is
        // 26, which keeps the whole name at 40 characters.
        return if (base.length <= 40) base else {
            // Truncate nodeName so the whole name fits in 40 characters
            val idLen = nodeId.length + 5 // "CHAZ|" + id
            val netLen = networkId.length + 2 // two "|" separators + networkId
            val nameBudget = 40 - idLen - netLen
            // At least one character of nodeName always remains, so with long IDs the result can
            // still be longer than 40 characters.
            val truncated = nodeName.take(if (nameBudget < 1) 1 else nameBudget)
            "CHAZ|$nodeId|$truncated|$networkId"
        }
    }
}
