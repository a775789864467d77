/*
 * Moves mesh payloads between devices over one of three paths chosen per send: an attached Wi-Fi
 * Aware provider while it reports active, the mesh data sender of virtual mode, or base64 text
 * messages handed to an injected SMS sender. start() launches a 500 ms loop that fills the
 * telemetry and neighbor-cell flows, switches between virtual carrier and real modem when a cell
 * with the private PLMN appears or disappears, and grades known peers by whether they share the
 * serving cell; a second loop drops stale multi-part buffers every 30 s. Peers live in knownPeers,
 * keyed by phone number or by an "aware:" key, with peerIdToPhone as the reverse map. Every path
 * updates per-peer byte and packet counts in _connectedPeers, which getConnectedPeers and
 * getLinkQuality expose. startAdvertising should run before sending so outgoing headers carry this
 * node's id, and startDiscovery or setCallback before any peer or data events can reach the
 * caller.
 */
package net.almelix.mesh.transport.cell

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.CellInfoLte
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import net.almelix.mesh.provisioning.VirtualSimProfile
import net.almelix.mesh.transport.ConnectionStats
import net.almelix.mesh.transport.DiscoveredPeer
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportCallback
import net.almelix.mesh.transport.TransportProvider
import net.almelix.mesh.transport.TransportType
import net.almelix.mesh.transport.TransportType.CELL_D2D

/**
 * Device-to-Device transport over cellular.
 *
 * ## Transport Layers
 *
 * 1. Virtual: a [VirtualCarrierProvider] supplies telemetry and peers,
 *    data goes through the mesh data sender passed to enableVirtualMode()
 *    — A detected private cell (PLMN 00101) switches back to the real modem
 *
 * 2. D2D SMS (fallback): payloads are sent as base64 in outgoing SMS messages
 *    — Receiving app parses incoming SMS matching the CHAZ-D2D header
 *
 * 3. Wi-Fi Aware D2D: When a WifiAwareD2DProvider is attached
 *    — Connect via enableAwareMode() / disableAwareMode()
 *    — Takes precedence over virtual mode
 *
 * ## D2D SMS Format
 *
 * Single-part:  CHAZ-D2D|<nodeId>|<base64-payload>
 * Multi-part:   CHAZ-D2D|<nodeId>|<seq>/<total>|<base64-chunk>
 *
 * The receiving app must call onSmsReceived() from its BroadcastReceiver
 * for incoming CHAZ-D2D SMS messages to be processed.
 */
@SuppressLint("MissingPermission")
class CellD2DTransport(
    private val context: Context
) : TransportProvider {

    /**
     * Reported transport kind; the stats, discoveries and callbacks below all use the same
     * CELL_D2D value.
     */
    override val type = TransportType.CELL_D2D
    /**
     * Per-peer link quality and traffic counters keyed by peer id; written from the telemetry
     * loop, the aware listeners and the send and receive paths on different threads, so it is a
     * concurrent map, and stop() clears it.
     */
    private val _connectedPeers = ConcurrentHashMap<String, ConnectionStats>()
    /**
     * Guards start() against launching the loops twice; stop() resets it so start() can run again.
     */
    private var isRunning = false
    /**
     * Receiver of peer, connection, link and data events; null until startDiscovery or
     * setCallback, and while it is null every event is skipped.
     */
    private var callback: TransportCallback? = null
    /**
     * Scope for both polling loops; SupervisorJob keeps one loop's failure from cancelling the
     * other, and stop() cancels only the two jobs, not the scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )

    // Virtual carrier
    private var virtualCarrier: VirtualCarrierProvider? = null
    /**
     * Outgoing path in virtual mode, taking peer id and payload and returning success; sendData
     * uses it instead of SMS whenever virtualMode is set.
     */
    private var virtualDataSender: (suspend (String, ByteArray) -> Boolean)? = null
    private var virtualMode = false
    /**
     * Set when a private cell suspended the virtual carrier; virtualCarrier is kept so
     * pollSignalMetrics can reactivate it once that cell disappears.
     */
    private var privateCellDetected = false

    // Aware D2D (real radio)
    private var awareProvider: WifiAwareD2DProvider? = null
    /**
     * When true and the provider reports active, the aware provider takes precedence over the
     * virtual and SMS paths in sendData and in telemetry polling.
     */
    private var awareMode = false

    // Current cell telemetry
    private val _telemetry = MutableStateFlow(CellSignalTelemetry())
    /**
     * Serving-cell metrics from whichever source pollSignalMetrics chose this cycle; it keeps its
     * last value when no source answers.
     */
    val telemetry: StateFlow<CellSignalTelemetry> = _telemetry.asStateFlow()

    // Neighbor cells (visible towers)
    private val _neighborCells = MutableStateFlow(emptyList<CellSignalTelemetry>())
    /**
     * Unregistered LTE cells seen by the real modem; emptied while aware or virtual telemetry is
     * in use.
     */
    val neighborCells: StateFlow<List<CellSignalTelemetry>> = _neighborCells.asStateFlow()

    /**
     * Handle of the 500 ms telemetry loop, cancelled by stop().
     */
    private var telemetryJob: Job? = null

    // D2D peer tracking
    private var smsSender: ((String, String) -> Unit)? = null
    /**
     * Written into every outgoing SMS header; while it is empty, receivers fall back to the
     * sender's phone number as the peer id.
     */
    private var nodeId: String = ""
    private var nodeName: String = ""
    /**
     * Copied into every DiscoveredPeer; set by both startAdvertising and startDiscovery, and
     * whichever ran last wins.
     */
    private var networkId: String = ""

    // Known D2D peers: phoneNumber -> D2DPeerInfo
    private val knownPeers = ConcurrentHashMap<String, D2DPeerInfo>()
    // Mapping: peerId -> phoneNumber
    private val peerIdToPhone = ConcurrentHashMap<String, String>()

    // Reassembly: (peerId, totalParts, first arrival) -> buffer
    private val reassemblyBuffers = ConcurrentHashMap<ReassemblyKey, ReassemblyBuffer>()

    // Timeout for multi-part reassembly (ms)
    private val reassemblyTimeoutMs = 120_000L

    // PLMN of a private (test) cell that takes precedence over the virtual carrier
    private val PRIVATE_CELL_PLMN = "00101"

    /**
     * Handle of the 30 s stale-buffer sweep, cancelled by stop().
     */
    private var reassemblyCleanupJob: Job? = null

    /**
     * Returns a snapshot copy, so later changes to the live map do not show up in it.
     */
    override fun getConnectedPeers(): Map<String, ConnectionStats> = _connectedPeers.toMap()

    override fun getConnectionStats(peerId: String): ConnectionStats? = _connectedPeers[peerId]

    override fun isRunning(): Boolean = isRunning

    override suspend fun start() {
        // A second start() while running launches no extra loops.
        if (isRunning) return
        isRunning = true

        // Each cycle reads metrics first so evaluatePeerProximity grades peers against this
        // cycle's serving cell; exceptions are logged and the loop continues, while cancellation
        // still ends it through delay, which sits outside the try.
        telemetryJob = scope.launch {
            while (isActive) {
                try {
                    pollSignalMetrics()
                    evaluatePeerProximity()
                } catch (e: SecurityException) {
                    Log.w("CHAZ-CellD2D", "Telemetry permission: ${e.message}")
                } catch (e: Exception) {
                    Log.w("CHAZ-CellD2D", "Telemetry error: ${e.message}")
                }
                delay(500L)
            }
        }

        // Sweeps every 30 s, so a buffer past the 120 s limit can linger up to about 150 s before
        // removal.
        reassemblyCleanupJob = scope.launch {
            while (isActive) {
                delay(30_000L)
                cleanupStaleReassemblyBuffers()
            }
        }

        Log.i("CHAZ-CellD2D", "Cell D2D transport started (telemetry polling + SMS data path)")
    }

    override suspend fun stop() {
        isRunning = false
        telemetryJob?.cancel()
        reassemblyCleanupJob?.cancel()
        // Partial multi-part messages are discarded and all link stats dropped, but knownPeers,
        // peerIdToPhone and the aware and virtual modes stay as they are.
        reassemblyBuffers.clear()
        _connectedPeers.clear()
        Log.i("CHAZ-CellD2D", "Cell D2D transport stopped")
    }

    override suspend fun startAdvertising(nodeId: String, nodeName: String, networkId: String) {
        // Only stores identity and sends nothing; nodeId becomes the header field of every later
        // SMS.
        this.nodeId = nodeId
        this.nodeName = nodeName
        this.networkId = networkId
        Log.i("CHAZ-CellD2D", "Cell advertising ready (SMS beacon available, nodeId=$nodeId)")
    }

    override suspend fun stopAdvertising() { /* no state to tear down */ }

    override suspend fun startDiscovery(networkId: String, callback: TransportCallback) {
        // Replaces any callback set earlier; peers are then reported by the telemetry loop, the
        // aware listeners and refreshVirtualPeers rather than by a scan here.
        this.callback = callback
        this.networkId = networkId
        Log.i("CHAZ-CellD2D", "Cell discovery active (proximity-based, ${knownPeers.size} known peers)")
    }

    override suspend fun stopDiscovery() {
        // Nothing to stop
    }

    // -----------------------------------------------------------------------
    // Real D2D mode: WifiAware real radio
    // -----------------------------------------------------------------------

    /**
     * Enable real Wi-Fi Aware D2D radio mode.
     * This replaces virtual mode with actual peer-to-peer radio transport.
     */
    fun enableAwareMode(provider: WifiAwareD2DProvider) {
        // Registers the provider's listeners, activates it, then turns off virtual mode if it was
        // on; disableAwareMode itself does not switch virtual mode back on.
        awareProvider = provider
        awareMode = true

        // Wire aware peer events to the transport callback
        provider.setOnPeerDiscovered { awarePeerId, peerName, rssi ->
            val key = "aware:$awarePeerId"

            // Aware peers are stored under an "aware:"-prefixed key in place of a phone number;
            // sendData and broadcastData test for that colon to keep them off the SMS path.
            val peerInfo = D2DPeerInfo(
                phoneNumber = key,
                peerId = awarePeerId,
                nodeName = peerName,
                lastSeen = System.currentTimeMillis()
            )
            knownPeers[peerInfo.phoneNumber] = peerInfo
            peerIdToPhone[awarePeerId] = peerInfo.phoneNumber

            // Quality is rebuilt from the reported RSSI on each discovery event, and a fresh
            // ConnectionStats replaces any earlier entry along with its counters.
            val quality = rssiToLinkQuality(rssi)
            _connectedPeers[awarePeerId] = ConnectionStats(
                peerId = awarePeerId,
                transportType = TransportType.CELL_D2D,
                linkQuality = quality
            )

            callback?.onPeerDiscovered(DiscoveredPeer(
                peerId = awarePeerId,
                peerIdBytes = awarePeerId.toByteArray(Charsets.UTF_8),
                nodeName = peerName,
                transportType = TransportType.CELL_D2D,
                address = "aware:d2d",
                linkQuality = quality,
                networkId = networkId
            ))
            callback?.onConnectionStateChanged(awarePeerId, true, TransportType.CELL_D2D)
        }

        // Loss only drops the link stats; knownPeers and peerIdToPhone keep the peer, so
        // broadcastData still tries it through sendData.
        provider.setOnPeerLost { awarePeerId ->
            _connectedPeers.remove(awarePeerId)
            callback?.onConnectionStateChanged(awarePeerId, false, TransportType.CELL_D2D)
        }

        // Incoming aware data is counted and forwarded under the provider's peer id, with no SMS
        // header parsing.
        provider.setOnDataReceived { peerId, data ->
            updateStats(peerId, received = data.size.toLong())
            callback?.onDataReceived(peerId, data, TransportType.CELL_D2D)
        }

        provider.activate()

        // Disable virtual mode when real radio is active
        if (virtualMode) {
            // Only the carrier is deactivated; virtualCarrier, virtualDataSender and
            // privateCellDetected are left untouched.
            virtualCarrier?.deactivate()
            virtualMode = false
            Log.i("CHAZ-CellD2D", "Aware D2D supersedes virtual carrier")
        }

        Log.i("CHAZ-CellD2D", "Aware D2D mode enabled — real radio D2D active")
    }

    /** Disable real Wi-Fi Aware D2D radio mode. */
    fun disableAwareMode() {
        // This method does not remove the peers the provider added; they stay in knownPeers and
        // _connectedPeers.
        awareProvider?.deactivate()
        awareProvider = null
        awareMode = false
        Log.i("CHAZ-CellD2D", "Aware D2D mode disabled")
    }

    fun isAwareMode(): Boolean = awareMode

    fun getAwareProvider(): WifiAwareD2DProvider? = awareProvider

    // -----------------------------------------------------------------------
    // Virtual mode: virtual carrier provider
    // -----------------------------------------------------------------------

    /**
     * Enable virtual D2D mode.
     *
     * Telemetry and peers come from the virtual carrier, and data is
     * sent through [meshDataSender].
     */
    fun enableVirtualMode(
        vsim: VirtualSimProfile,
        provider: VirtualCarrierProvider,
        meshDataSender: suspend (String, ByteArray) -> Boolean
    ) {
        // The mode flag is set before activation and the first refresh, so peers found there
        // already route through meshDataSender, unless an active aware provider still takes
        // precedence.
        this.virtualCarrier = provider
        this.virtualDataSender = meshDataSender
        this.virtualMode = true

        provider.activate()

        // Initial virtual peer refresh
        refreshVirtualPeers()

        Log.i("CHAZ-CellD2D", "Virtual mode enabled (carrier=${provider.operatorName}, cellId=${provider.getVirtualCellId()})")
    }

    /**
     * Disable virtual D2D mode. Reverts to physical modem only.
     */
    fun disableVirtualMode() {
        virtualCarrier?.deactivate()
        virtualCarrier = null
        virtualDataSender = null
        virtualMode = false
        privateCellDetected = false
        Log.i("CHAZ-CellD2D", "Virtual mode disabled — reverting to physical modem")
    }

    fun isVirtualMode(): Boolean = virtualMode

    fun getVirtualCarrier(): VirtualCarrierProvider? = virtualCarrier

    /**
     * Refresh the virtual peer list from the virtual carrier.
     */
    fun refreshVirtualPeers() {
        // Every call re-reports each virtual peer through onPeerDiscovered; pollSignalMetrics
        // calls this every 500 ms while virtual mode holds, so callers see repeated discoveries.
        val adapter = virtualCarrier ?: return
        for (peer in adapter.getVirtualD2DPeers()) {
            // Peers without an id are skipped, because peerIdToPhone and _connectedPeers are keyed
            // by it.
            if (peer.peerId.isEmpty()) continue
            knownPeers[peer.phoneNumber] = peer
            peerIdToPhone[peer.peerId] = peer.phoneNumber

            // Virtual links get a fixed quality, not one measured from the carrier.
            val quality = LinkQuality(
                signalStrength = 0.8f,
                latencyMs = 30,
                bandwidthBps = 10_000_000,
                transportType = TransportType.CELL_D2D
            )
            // Existing counters are kept through copy; only quality and activity time change.
            _connectedPeers[peer.peerId] = (_connectedPeers[peer.peerId] ?: ConnectionStats(peer.peerId, TransportType.CELL_D2D))
                .copy(linkQuality = quality, lastActivityMs = System.currentTimeMillis())

            callback?.onPeerDiscovered(DiscoveredPeer(
                peerId = peer.peerId,
                peerIdBytes = peer.peerId.toByteArray(Charsets.UTF_8),
                nodeName = peer.nodeName,
                transportType = TransportType.CELL_D2D,
                address = "vcell:${adapter.getVirtualCellId()}:${adapter.getVirtualTac()}",
                linkQuality = quality,
                networkId = networkId
            ))
        }
    }

    // -----------------------------------------------------------------------
    // D2D Peer Management
    // -----------------------------------------------------------------------

    fun registerPeer(phoneNumber: String, peerId: String = "", name: String = "") {
        // Keeps only '+' and digits so differently formatted input maps to one key, e.g. "(012)
        // 345-6789" becomes "0123456789", exactly the 10-character minimum.
        val cleaned = phoneNumber.replace(Regex("[^+0-9]"), "")
        if (cleaned.length < 10) {
            Log.d("CHAZ-CellD2D", "registerPeer: phone number too short after cleaning: '$cleaned'")
            return
        }

        val existing = knownPeers[cleaned]
        // Empty arguments keep the stored peerId and name, so re-registering with only a number
        // refreshes lastSeen without losing identity; the earlier entry's cellId and tac are not
        // passed on.
        val peerInfo = D2DPeerInfo(
            phoneNumber = cleaned,
            peerId = peerId.ifEmpty { existing?.peerId ?: "" },
            nodeName = name.ifEmpty { existing?.nodeName ?: "" },
            lastSeen = System.currentTimeMillis()
        )
        knownPeers[cleaned] = peerInfo

        // A peer with an id gets placeholder weak-link stats and a connected event the first time;
        // a number with no id is only stored and can receive broadcasts but not sendData.
        if (peerInfo.peerId.isNotEmpty()) {
            peerIdToPhone[peerInfo.peerId] = cleaned
            ensurePeerStats(peerInfo.peerId)
        }

        Log.i("CHAZ-CellD2D", "Registered D2D peer: $cleaned (peerId=${peerInfo.peerId}, name=${peerInfo.nodeName})")
    }

    fun unregisterPeer(phoneNumber: String) {
        // Cleaning matches registerPeer so formatted input finds the same key; keys containing
        // letters or a colon, like the aware entries, never match after cleaning.
        val cleaned = phoneNumber.replace(Regex("[^+0-9]"), "")
        val removed = knownPeers.remove(cleaned)
        if (removed != null && removed.peerId.isNotEmpty()) {
            peerIdToPhone.remove(removed.peerId)
            _connectedPeers.remove(removed.peerId)
            callback?.onConnectionStateChanged(removed.peerId, false, TransportType.CELL_D2D)
        }
        Log.i("CHAZ-CellD2D", "Unregistered D2D peer: $cleaned")
    }

    fun updatePeerCellInfo(peerId: String, cellId: Int, tac: Int) {
        // Only peers already linked to a phone entry are updated; the stored cell and TAC are what
        // evaluatePeerProximity compares against the serving cell.
        val phone = peerIdToPhone[peerId] ?: return
        val existing = knownPeers[phone] ?: return
        knownPeers[phone] = existing.copy(
            cellId = cellId,
            tac = tac,
            lastSeen = System.currentTimeMillis()
        )
        Log.d("CHAZ-CellD2D", "Updated cell info for $peerId: cellId=$cellId, tac=$tac")
    }

    fun getKnownPeers(): List<D2DPeerInfo> = knownPeers.values.toList()

    fun getPhoneForPeer(peerId: String): String? = peerIdToPhone[peerId]

    fun getCurrentTelemetry(): CellSignalTelemetry = _telemetry.value

    fun isSameCell(cellId: Int, tac: Int): Boolean {
        // Zero or negative values mean unknown, so an unknown serving cell never counts as a
        // match, even when the arguments equal it.
        val current = _telemetry.value
        return current.cellId > 0 && current.cellId == cellId &&
                current.tac > 0 && current.tac == tac
    }

    // -----------------------------------------------------------------------
    // D2D SMS Data Path
    // -----------------------------------------------------------------------

    /**
     * Handle an incoming CHAZ-D2D SMS message.
     * Must be called from the app's BroadcastReceiver when a CHAZ-D2D SMS arrives.
     */
    fun onSmsReceived(fromPhoneNumber: String, message: String): Boolean {
        // Returns false only when the header is missing, leaving the message to other handlers;
        // any message with the header returns true, even when it is malformed and dropped.
        if (!message.startsWith("CHAZ-D2D|")) return false

        // Fields are header, node id, then either the payload (3 fields) or seq/total plus chunk
        // (4 fields); base64 never contains '|', so a payload cannot split further.
        val parts = message.split("|")
        if (parts.size < 3) {
            Log.d("CHAZ-CellD2D", "SMS D2D from $fromPhoneNumber: too few fields (${parts.size})")
            return true
        }

        val sourceNodeId = parts[1]
        // The first phone to claim a node id keeps it; a message naming that id from another phone
        // is dropped, including ids bound to "aware:" keys. An empty node id skips all mapping,
        // and the phone number becomes the peer id on delivery.
        if (sourceNodeId.isNotEmpty()) {
            // A node id that is mapped to another phone (registered, radio or virtual) is not taken over by this one
            if (peerIdToPhone.putIfAbsent(sourceNodeId, fromPhoneNumber).let { it != null && it != fromPhoneNumber }) return true
            // A registered number whose stored id differs is rebound to the id in the message; its
            // old id still maps to this phone in peerIdToPhone.
            val existing = knownPeers[fromPhoneNumber]
            if (existing != null && existing.peerId != sourceNodeId) {
                knownPeers[fromPhoneNumber] = existing.copy(
                    peerId = sourceNodeId,
                    lastSeen = System.currentTimeMillis()
                )
            }
        }

        // Single-part: parts[2] is the whole base64 payload.
        if (parts.size == 3) {
            deliverDecodedPayload(sourceNodeId, fromPhoneNumber, parts[2])
            return true
        }

        // Multi-part, e.g. "CHAZ-D2D|n1|2/3|<chunk>" gives seq 2 of 3; fields after the fourth are
        // ignored.
        if (parts.size >= 4 && parts[2].contains('/')) {
            val seqParts = parts[2].split("/")
            if (seqParts.size != 2) {
                Log.d("CHAZ-CellD2D", "SMS D2D from $fromPhoneNumber: malformed seq field '${parts[2]}'")
                return true
            }
            val seq = seqParts[0].toIntOrNull()
            val total = seqParts[1].toIntOrNull()

            // These bounds keep seq within 1..total, which reassembly needs to know every part has
            // arrived once it holds total distinct seqs.
            if (seq == null || total == null || seq < 1 || total < 1 || seq > total) {
                Log.d("CHAZ-CellD2D", "SMS D2D from $fromPhoneNumber: invalid seq=$seq total=$total")
                return true
            }

            val chunkB64 = parts[3]
            handleMultiPartChunk(sourceNodeId, fromPhoneNumber, seq, total, chunkB64)
            return true
        }

        Log.d("CHAZ-CellD2D", "SMS D2D from $fromPhoneNumber: unexpected format (${parts.size} parts)")
        return true
    }

    /**
     * Function used to send an SMS: (phone number, message text).
     */
    fun getSmsSender(): ((String, String) -> Unit)? = smsSender

    /**
     * Null turns off the SMS path: sendData then returns false for phone peers, and broadcastData
     * sends nothing at all, not even to aware peers.
     */
    fun setSmsSender(sender: ((String, String) -> Unit)?) {
        smsSender = sender
    }

    // -----------------------------------------------------------------------
    // Send / Broadcast
    // -----------------------------------------------------------------------

    override suspend fun sendData(peerId: String, data: ByteArray): Boolean {
        // Path order is active aware provider, then virtual sender, then SMS; with aware mode on
        // but the provider inactive, the call falls through to the next path.
        if (awareMode) {
            val provider = awareProvider
            if (provider != null && provider.isActive()) {
                return try {
                    val result = provider.sendData(peerId, data)
                    if (result) updateStats(peerId, sent = data.size.toLong())
                    result
                } catch (e: Exception) {
                    Log.e("CHAZ-CellD2D", "sendData Aware failed for $peerId: ${e.message}")
                    false
                }
            }
        }

        // In virtual mode the result is final: a failed or missing virtual sender returns false
        // without trying SMS.
        if (virtualMode) {
            val sender = virtualDataSender ?: run {
                Log.d("CHAZ-CellD2D", "sendData virtual: no mesh data sender configured")
                return false
            }
            return try {
                val result = sender(peerId, data)
                if (result) updateStats(peerId, sent = data.size.toLong())
                result
            } catch (e: Exception) {
                Log.e("CHAZ-CellD2D", "sendData virtual failed for $peerId: ${e.message}")
                false
            }
        }

        // The SMS path needs a real number; keys with a colon belong to aware or virtual entries
        // and are refused here.
        val phone = peerIdToPhone[peerId]
        // Wi-Fi Aware and virtual peers ("aware:" and "vsim:" keys) have no phone number to text
        if (phone.isNullOrEmpty() || ':' in phone) {
            Log.w("CHAZ-CellD2D", "sendData: no phone number mapped for peerId=$peerId")
            return false
        }

        val sender = smsSender ?: run {
            Log.d("CHAZ-CellD2D", "sendData: smsSender not configured")
            return false
        }

        // The sender returns nothing, so success means only that every part was handed over
        // without throwing; stats count the raw payload bytes, not the SMS text.
        return try {
            sendViaSms(sender, phone, data)
            updateStats(peerId, sent = data.size.toLong())
            true
        } catch (e: Exception) {
            Log.e("CHAZ-CellD2D", "sendData SMS failed for $peerId: ${e.message}")
            false
        }
    }

    override suspend fun broadcastData(data: ByteArray) {
        // Without an SMS sender the whole broadcast stops, including peers that would not use SMS.
        val sender = smsSender ?: run {
            Log.d("CHAZ-CellD2D", "broadcastData: smsSender not configured")
            return
        }

        // Walks knownPeers, so numbers without a peer id still get the message; a failure for one
        // peer is logged and the rest continue.
        for (peerInfo in knownPeers.values) {
            // Colon keys go through sendData, which picks the aware or virtual path and updates
            // stats itself; SMS sends update stats here only when the peer id is known.
            try {
                // Wi-Fi Aware and virtual peers ("aware:" and "vsim:" keys, no phone number) take their own path
                if (':' in peerInfo.phoneNumber) { sendData(peerInfo.peerId, data); continue }
                sendViaSms(sender, peerInfo.phoneNumber, data)
                if (peerInfo.peerId.isNotEmpty()) {
                    updateStats(peerInfo.peerId, sent = data.size.toLong())
                }
            } catch (e: Exception) {
                Log.w("CHAZ-CellD2D", "broadcastData SMS to ${peerInfo.phoneNumber} failed: ${e.message}")
            }
        }
    }

    override fun getLinkQuality(peerId: String): LinkQuality? = _connectedPeers[peerId]?.linkQuality

    override fun setCallback(callback: TransportCallback) {
        this.callback = callback
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    private fun deliverDecodedPayload(sourceNodeId: String, fromPhone: String, payloadB64: String) {
        try {
            // Decoder flags match the encoder in sendViaSms; invalid base64 throws and is logged,
            // so the message is dropped with no callback.
            val decoded = Base64.decode(payloadB64, Base64.NO_WRAP or Base64.NO_PADDING)
            // An empty node id falls back to the sender's number, which is how a node that never
            // ran startAdvertising appears.
            val effectivePeerId = sourceNodeId.ifEmpty { fromPhone }
            updateStats(effectivePeerId, received = decoded.size.toLong())
            callback?.onDataReceived(effectivePeerId, decoded, TransportType.CELL_D2D)
            Log.d("CHAZ-CellD2D", "SMS D2D ← $effectivePeerId (${decoded.size} bytes)")
        } catch (e: Exception) {
            Log.e("CHAZ-CellD2D", "SMS D2D decode failed from $sourceNodeId: ${e.message}")
        }
    }

    /**
     * Chunks are grouped by node id and part count, joining the first buffer found whose key was
     * stamped less than 120 s ago; otherwise a new key stamped now starts one.
     */
    private fun handleMultiPartChunk(
        sourceNodeId: String,
        fromPhone: String,
        seq: Int,
        total: Int,
        chunkB64: String
    ) {
        val now = System.currentTimeMillis()

        var existingKey: ReassemblyKey? = null
        for (key in reassemblyBuffers.keys) {
            if (key.peerId == sourceNodeId && key.totalParts == total &&
                now - key.firstReceivedMs < reassemblyTimeoutMs) {
                existingKey = key
                break
            }
        }

        val key = existingKey ?: ReassemblyKey(sourceNodeId, total, now)

        val buf = reassemblyBuffers.getOrPut(key) {
            ReassemblyBuffer(totalParts = total)
        }
        // A repeated seq overwrites the earlier chunk and does not raise the count.
        buf.parts[seq] = chunkB64

        Log.d("CHAZ-CellD2D", "SMS D2D chunk $seq/$total from $sourceNodeId (have ${buf.parts.size}/$total)")

        // With seq bounded to 1..total, a size equal to total means every part is present; the
        // buffer is removed before decoding, so a late duplicate starts a fresh one.
        if (buf.parts.size == total) {
            reassemblyBuffers.remove(key)

            // Chunks are joined in seq order before one decode, e.g. pieces of 110, 110 and 30
            // chars rebuild a 250-char base64 string.
            val combinedB64 = (1..total).joinToString("") { i -> buf.parts[i] ?: "" }
            deliverDecodedPayload(sourceNodeId, fromPhone, combinedB64)
        }
    }

    /**
     * Source priority: active aware provider; else a private cell on the real modem; else the
     * virtual carrier when virtual mode is on or was suspended by a private cell; else plain
     * real-modem readings.
     */
    @SuppressLint("NewApi")
    private fun pollSignalMetrics() {
        // --- Priority 1: Aware D2D (real radio) ---
        if (awareMode) {
            val provider = awareProvider
            if (provider != null && provider.isActive()) {
                val telemetry = provider.computeTelemetry()
                _telemetry.value = telemetry
                _neighborCells.value = emptyList()
                return
            }
        }

        // The real modem is probed every cycle, even in virtual mode, because only its readings
        // can reveal the private cell.
        val telem = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

        // Always try real modem first
        val realTelemetry = if (telem != null) probeRealModem(telem) else null

        // Entering a private cell suspends virtual mode but keeps the carrier reference, and
        // privateCellDetected marks it for resumption; without virtual mode this branch only
        // publishes the real readings.
        if (realTelemetry != null && isPrivateCellSignal(telem, realTelemetry)) {
            // Private cell — switch from virtual to real modem
            if (virtualMode) {
                Log.i("CHAZ-CellD2D", "Private cell detected (PLMN $PRIVATE_CELL_PLMN) -- switching from virtual to real modem")
                virtualCarrier?.deactivate()
                virtualMode = false
                privateCellDetected = true
            }
            _telemetry.value = realTelemetry
            if (telem != null) {
                collectNeighborCells(telem)
            }
            return
        }

        // No private cell signal
        if (virtualMode || privateCellDetected) {
            // If we were previously on a private cell, revert back to virtual
            if (privateCellDetected) {
                // Resumes the carrier suspended above; clearing the flag makes this happen once
                // per private-cell episode.
                Log.i("CHAZ-CellD2D", "Lost private cell signal -- reverting to virtual carrier")
                virtualCarrier?.activate()
                virtualMode = true
                privateCellDetected = false
            }
            // With no carrier, telemetry and neighbors keep their last values.
            val adapter = virtualCarrier
            if (adapter != null) {
                val telemetry = adapter.computeTelemetry()
                _telemetry.value = telemetry
                _neighborCells.value = emptyList()
                refreshVirtualPeers()
            }
        } else if (realTelemetry != null) {
            // Real modem fallback — no private cell, no virtual mode configured
            _telemetry.value = realTelemetry
            if (telem != null) {
                collectNeighborCells(telem)
            }
        }
        // If virtualMode is false and no signal, telemetry keeps its last value
    }

    /**
     * Check if cell signal originates from a private cellular operator.
     *
     * Detection criteria:
     * - PLMN is the private cell PLMN (00101 / 001-01)
     * - Signal is present (RSRP above -140 dBm and not -999)
     */
    @Suppress("DEPRECATION")
    private fun isPrivateCellSignal(
        telem: TelephonyManager?,
        telemetry: CellSignalTelemetry
    ): Boolean {
        // Both must hold: the operator code matches the private PLMN in one of its accepted
        // spellings, and RSRP is present; -999 is the placeholder probeRealModem writes for
        // missing NR values.
        if (telem == null) return false

        val networkOperator = telem.networkOperator ?: ""

        val isCustomPlmn = networkOperator.equals(PRIVATE_CELL_PLMN) ||
            networkOperator.equals("001-01") ||
            networkOperator.startsWith("00101")
        val hasSignal = telemetry.rsrp > -140 && telemetry.rsrp != -999

        return isCustomPlmn && hasSignal
    }

    @SuppressLint("NewApi")
    @Suppress("DEPRECATION")
    private fun probeRealModem(telem: TelephonyManager): CellSignalTelemetry? {
        return try {
            // Only the first registered cell is read, and null comes back when the list is absent
            // or nothing is registered. LTE is read in full, NR only on Q and later with signal
            // fields alone, and other technologies give null, so they never replace telemetry.
            val cellInfos = telem.allCellInfo ?: return null
            val registered = cellInfos.firstOrNull { it.isRegistered } ?: return null

            when (registered) {
                is android.telephony.CellInfoLte -> {
                    val lte = registered.cellSignalStrength
                    val identity = registered.cellIdentity
                    CellSignalTelemetry(
                        rsrp = lte.rsrp,
                        rsrq = lte.rsrq,
                        sinr = lte.rssnr,
                        rssi = lte.dbm,
                        cellId = identity.ci,
                        tac = identity.tac,
                        pci = identity.pci,
                        band = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            identity.bands.firstOrNull() ?: -1 else -1,
                        technology = "LTE",
                        operatorName = telem.networkOperatorName ?: ""
                    )
                }
                else -> {
                    // NR is recognized by class name; a missing NR signal object yields -999 in
                    // every metric.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        registered.javaClass.simpleName == "CellInfoNr") {
                        val nr = registered.cellSignalStrength as? android.telephony.CellSignalStrengthNr
                        CellSignalTelemetry(
                            rsrp = nr?.ssRsrp ?: -999,
                            rsrq = nr?.ssRsrq ?: -999,
                            sinr = nr?.ssSinr ?: -999,
                            rssi = nr?.dbm ?: -999,
                            technology = "5G NR",
                            operatorName = telem.networkOperatorName ?: ""
                        )
                    } else null
                }
            }
        } catch (e: SecurityException) {
            // Only a permission error returns null here; other exceptions reach the loop's catch
            // in start() and skip that cycle's proximity check.
            Log.d("CHAZ-CellD2D", "Cell info permission denied")
            null
        }
    }

    /**
     * Keeps only unregistered LTE cells, each with RSRP, cell id, PCI and technology; other
     * technologies are dropped.
     */
    @SuppressLint("NewApi")
    @Suppress("DEPRECATION")
    private fun collectNeighborCells(telem: TelephonyManager) {
        try {
            val cellInfos = telem.allCellInfo ?: return
            val neighbors = cellInfos
                .filter { !it.isRegistered }
                .mapNotNull { info ->
                    when (info) {
                        is CellInfoLte -> CellSignalTelemetry(
                            rsrp = info.cellSignalStrength.rsrp,
                            cellId = info.cellIdentity.ci,
                            pci = info.cellIdentity.pci,
                            technology = "LTE"
                        )
                        else -> null
                    }
                }
            _neighborCells.value = neighbors
        } catch (_: SecurityException) { /* permission missing: keep previous neighbors */ }
    }

    /**
     * Adds placeholder weak-link stats and a connected event only for a peer not yet tracked;
     * existing stats are left alone.
     */
    private fun ensurePeerStats(peerId: String) {
        if (!_connectedPeers.containsKey(peerId)) {
            _connectedPeers[peerId] = ConnectionStats(
                peerId = peerId,
                transportType = CELL_D2D,
                linkQuality = LinkQuality(
                    signalStrength = 0.3f,
                    latencyMs = 200,
                    bandwidthBps = 500_000,
                    transportType = CELL_D2D
                )
            )
            callback?.onConnectionStateChanged(peerId, true, CELL_D2D)
        }
    }

    // Peers on the same serving cell get a strong link; others are downgraded
    private fun evaluatePeerProximity() {
        // Grades peers only against real-modem cell data: skipped in aware or virtual mode and
        // while the serving cell id or TAC is unknown.
        if (awareMode) return

        val currentCell = _telemetry.value

        if (virtualMode) return

        if (currentCell.cellId <= 0 || currentCell.tac <= 0) return

        for ((_, peerInfo) in knownPeers) {
            // A peer needs an id and a known cell, reported through updatePeerCellInfo, to be
            // graded.
            if (peerInfo.peerId.isEmpty() || peerInfo.cellId <= 0 || peerInfo.tac <= 0) continue

            val sameCell = peerInfo.cellId == currentCell.cellId && peerInfo.tac == currentCell.tac
            val existing = _connectedPeers[peerInfo.peerId]

            // A same-cell peer, e.g. cell 42 with TAC 7 against a serving 42/7, is upgraded and
            // rediscovered every 500 ms cycle; a peer on another cell is downgraded only if it
            // already has stats, so none are created here.
            if (sameCell) {
                val quality = LinkQuality(
                    signalStrength = 0.8f,
                    latencyMs = 50,
                    bandwidthBps = 1_000_000,
                    transportType = CELL_D2D
                )

                _connectedPeers[peerInfo.peerId] = (existing ?: ConnectionStats(peerInfo.peerId, CELL_D2D))
                    .copy(linkQuality = quality)

                callback?.onPeerDiscovered(DiscoveredPeer(
                    peerId = peerInfo.peerId,
                    peerIdBytes = peerInfo.peerId.toByteArray(Charsets.UTF_8),
                    nodeName = peerInfo.nodeName,
                    transportType = CELL_D2D,
                    address = "cell:${currentCell.cellId}:${currentCell.tac}",
                    linkQuality = quality,
                    networkId = networkId
                ))
                callback?.onLinkQualityChanged(peerInfo.peerId, quality, CELL_D2D)
            } else if (existing != null) {
                val reducedQuality = LinkQuality(
                    signalStrength = 0.3f,
                    latencyMs = 200,
                    bandwidthBps = 500_000,
                    transportType = CELL_D2D
                )
                _connectedPeers[peerInfo.peerId] = existing.copy(linkQuality = reducedQuality)
                callback?.onLinkQualityChanged(peerInfo.peerId, reducedQuality, CELL_D2D)
            }
        }
    }

    /**
     * Maps RSSI to fixed steps with strict comparisons: -65 gives 0.6 and 30 ms, exactly -50 gives
     * 0.8 and 15 ms, and -80 or lower gives 0.2 and 60 ms; bandwidth is constant.
     */
    private fun rssiToLinkQuality(rssi: Int): LinkQuality {
        val signalStrength = when {
            rssi > -50 -> 0.95f
            rssi > -60 -> 0.8f
            rssi > -70 -> 0.6f
            rssi > -80 -> 0.4f
            else -> 0.2f
        }
        val latencyMs = when {
            rssi > -50 -> 5L
            rssi > -60 -> 15L
            rssi > -70 -> 30L
            else -> 60L
        }
        return LinkQuality(
            signalStrength = signalStrength,
            latencyMs = latencyMs,
            bandwidthBps = 50_000_000,
            rssi = rssi,
            transportType = CELL_D2D
        )
    }

    private fun sendViaSms(sender: (String, String) -> Unit, phone: String, data: ByteArray) {
        // The 110-character limit applies to the base64 alone, and the header adds its length on
        // top of it.
        val base64 = Base64.encodeToString(data, Base64.NO_WRAP or Base64.NO_PADDING)
        val headerBase = "CHAZ-D2D|$nodeId|"
        val maxChunk = 110

        // A payload of up to 110 base64 characters, exactly 110 included, goes out as one
        // single-part message; longer ones are split, e.g. 250 characters become "1/3" and "2/3"
        // with 110 each and "3/3" with 30.
        if (base64.length <= maxChunk) {
            val message = "$headerBase$base64"
            sender.invoke(phone, message)
            Log.d("CHAZ-CellD2D", "SMS D2D → $phone (${message.length} chars, single)")
        } else {
            val chunks = base64.chunked(maxChunk)
            val totalParts = chunks.size
            var partNum = 0
            for (chunk in chunks) {
                partNum++
                val message = "${headerBase}$partNum/$totalParts|$chunk"
                sender.invoke(phone, message)
            }
            Log.d("CHAZ-CellD2D", "SMS D2D → $phone ($totalParts parts, ${base64.length} b64 chars)")
        }
    }

    private fun updateStats(peerId: String, sent: Long = 0, received: Long = 0) {
        // Missing stats are created on the fly, so data from an unregistered sender still appears
        // in getConnectedPeers; a packet is counted only for a non-zero byte count.
        val stats = _connectedPeers[peerId] ?: ConnectionStats(peerId, CELL_D2D)
        _connectedPeers[peerId] = stats.copy(
            bytesSent = stats.bytesSent + sent,
            bytesReceived = stats.bytesReceived + received,
            packetsSent = stats.packetsSent + (if (sent > 0) 1 else 0),
            packetsReceived = stats.packetsReceived + (if (received > 0) 1 else 0),
            lastActivityMs = System.currentTimeMillis()
        )
    }

    private fun cleanupStaleReassemblyBuffers() {
        val now = System.currentTimeMillis()
        // Age is taken from each buffer's createdMs; buffers older than 120 s are removed with
        // their partial chunks, and no callback is made for them.
        val stale = reassemblyBuffers.entries.filter { (_, buf) ->
            now - buf.createdMs > reassemblyTimeoutMs
        }
        for ((key, buf) in stale) {
            reassemblyBuffers.remove(key)
            Log.d("CHAZ-CellD2D", "Reassembly timeout: ${key.peerId} (had ${buf.parts.size}/${buf.totalParts} parts)")
        }
    }
}
