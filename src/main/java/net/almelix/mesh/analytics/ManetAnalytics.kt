/*
 * Polls a MeshRouter on two coroutine loops. The fast loop appends one LinkSample per direct peer
 * and refreshes the peer-count and health flows. The slow loop records a topology snapshot of this
 * node, its direct peers and its multi-hop routes. Samples, recorded events and snapshots sit in
 * bounded concurrent deques that drop their oldest entries, and readers get copies or time-window
 * filters. Nothing is sampled until startCollection runs; stopCollection cancels both loops, but
 * stored data stays until clear.
 */
package net.almelix.mesh.analytics

import android.util.Log
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.almelix.mesh.routing.MeshRouter
import net.almelix.mesh.transport.TransportType

// ── ManetAnalytics: Real-Time Network Analytics Engine ────────

internal const val TAG = "CHAZ-Analytics"

/**
 * Real-time network analytics for CHAZ MANET.
 *
 * Collects and aggregates metrics from the mesh router:
 * - Link quality over time
 * - Topology evolution
 * - Network events
 * - Mesh health scoring
 *
 * Data is stored in memory with configurable retention and exposed
 * as reactive StateFlows.
 */
class ManetAnalytics(
    private val maxSamples: Int = 3600, // 1hr @ 1 sample/sec
    private val maxEvents: Int = 1000,
    private val maxSnapshots: Int = 720 // 1hr @ 5-sec snapshots
) {
    /**
     * Kept so stopCollection can cancel the two loops that startCollection launches.
     */
    private var collectionJob: Job? = null
    private var snapshotJob: Job? = null

    /**
     * Concurrent deques let the collection coroutines append while other threads read; the oldest
     * entry is at the head, so trimming removes from the front.
     */
    private val _linkSamples = ConcurrentLinkedDeque<LinkSample>()
    private val _events = ConcurrentLinkedDeque<NetworkEvent>()
    private val _topologySnapshots = ConcurrentLinkedDeque<TopologySnapshot>()
    private val _transportStats = MutableStateFlow<Map<TransportType, TransportStats>>(emptyMap())
    private val _networkHealth = MutableStateFlow(0f)
    private val _totalPeers = MutableStateFlow(0)

    /** Real-time transport statistics */
    val transportStats: StateFlow<Map<TransportType, TransportStats>> = _transportStats.asStateFlow()
    /** Overall mesh health [0-1] */
    val networkHealth: StateFlow<Float> = _networkHealth.asStateFlow()
    /** Current peer count */
    val totalPeers: StateFlow<Int> = _totalPeers.asStateFlow()

    /**
     * Each read copies the deque into a new list, so callers can iterate it while collection keeps
     * appending.
     */
    val linkSamples: List<LinkSample> get() = _linkSamples.toList()
    val events: List<NetworkEvent> get() = _events.toList()
    val topologySnapshots: List<TopologySnapshot> get() = _topologySnapshots.toList()

    /**
     * The SupervisorJob keeps a failure in one child coroutine from cancelling the other loop.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    fun startCollection(
        router: MeshRouter,
        sampleIntervalMs: Long = 1000L,
        snapshotIntervalMs: Long = 5000L
    ) {
        collectionJob = scope.launch {
            // High-frequency link samples
            while (isActive) {
                // Catching inside the loop means a failing router call only skips this tick
                // instead of ending sampling.
                try {
                    collectSamples(router)
                    updateAggregates(router)
                } catch (e: Exception) {
                    Log.d(TAG, "Collection error: ${e.message}")
                }
                // The delay starts after the work finishes, so the real period is sampleIntervalMs
                // plus collection time; cancellation during the delay ends the loop.
                delay(sampleIntervalMs)
            }
        }

        snapshotJob = scope.launch {
            // Low-frequency topology snapshots
            while (isActive) {
                try {
                    captureTopologySnapshot(router)
                } catch (e: Exception) {
                    Log.d(TAG, "Snapshot error: ${e.message}")
                }
                delay(snapshotIntervalMs)
            }
        }

        Log.i(TAG, "Analytics collection started (${sampleIntervalMs}ms samples, ${snapshotIntervalMs}ms snapshots)")
    }

    fun stopCollection() {
        collectionJob?.cancel()
        snapshotJob?.cancel()
        Log.i(TAG, "Analytics collection stopped")
    }

    fun recordEvent(event: NetworkEvent) {
        _events.addLast(event)
        // The list is trimmed after appending, so with maxEvents 1000 the 1001st event evicts the
        // oldest one.
        while (_events.size > maxEvents) _events.removeFirst()
    }

    // ── Queries ──────────────────────────────────────────────

    fun getSamplesForPeer(peerId: String, windowMs: Long = 60000): List<LinkSample> {
        // The cutoff is inclusive, so a sample stamped exactly windowMs ago is still returned.
        val cutoff = System.currentTimeMillis() - windowMs
        return _linkSamples.filter { it.peerId == peerId && it.timestamp >= cutoff }
    }

    fun getRecentEvents(windowMs: Long = 300000): List<NetworkEvent> {
        val cutoff = System.currentTimeMillis() - windowMs
        return _events.filter { it.timestamp >= cutoff }
    }

    fun getAvgQuality(peerId: String, windowMs: Long = 30000): Float {
        val samples = getSamplesForPeer(peerId, windowMs)
        // With quality scores 0.8 and 0.6 in the window, the result is 0.7; an empty window
        // returns 0f, which is indistinguishable from all-zero quality.
        return if (samples.isNotEmpty()) samples.map { it.linkQuality.qualityScore() }.average().toFloat() else 0f
    }

    // ── Clear ─────────────────────────────────────────────────

    fun clear() {
        _linkSamples.clear()
        _events.clear()
        _topologySnapshots.clear()
    }

    // ── Internal ──────────────────────────────────────────────

    private fun collectSamples(router: MeshRouter) {
        for ((id, peer) in router.getDirectPeers()) {
            val sample = LinkSample(
                id,
                peer.peerName,
                peer.transportType,
                peer.linkQuality
            )
            _linkSamples.addLast(sample)
        }
        // Trimming happens once per pass, and the buffer is shared by all peers: with 5 direct
        // peers at 1 sample/sec, 3600 samples cover only about 720 seconds.
        while (_linkSamples.size > maxSamples) _linkSamples.removeFirst()
    }

    private fun captureTopologySnapshot(router: MeshRouter) {
        val nodes = mutableListOf<NodeSnapshot>()
        val links = mutableListOf<LinkSnapshot>()

        // The local node goes first and records its direct-peer count; every other node gets 0 for
        // that field.
        nodes.add(NodeSnapshot(router.nodeId, router.nodeName, router.getMeshIp(), router.isGateway(), router.getDirectPeers().size))

        for ((id, peer) in router.getDirectPeers()) {
            nodes.add(NodeSnapshot(id, peer.peerName, peer.meshIp, peer.isGateway, 0))
            // Direct links always start at this node and carry a hop count of 1.
            links.add(LinkSnapshot(router.nodeId, id, peer.transportType, peer.linkQuality.qualityScore(), peer.linkQuality.latencyMs, 1))
        }

        for ((destId, route) in router.getRoutes()) {
            // Single-hop routes are skipped because their peers were already added as direct
            // links; a multi-hop route becomes one link from the next hop to the destination,
            // carrying the full hop count.
            if (route.hopCount > 1) {
                nodes.add(NodeSnapshot(destId, route.destinationName, route.meshIp, route.isGateway, 0))
                links.add(LinkSnapshot(route.nextHopId, destId, route.transportType, route.qualityScore, route.linkQuality.latencyMs, route.hopCount))
            }
        }

        _topologySnapshots.addLast(TopologySnapshot(nodes, links))
        // With the default 5-second interval, 720 snapshots keep about one hour of topology.
        while (_topologySnapshots.size > maxSnapshots) _topologySnapshots.removeFirst()
    }

    private fun updateAggregates(router: MeshRouter) {
        _totalPeers.value = router.getDirectPeers().size

        // Health is the mean quality score of the direct peers, for example 0.9 and 0.5 give 0.7;
        // with no peers it drops to 0f.
        val avgHealth = if (router.getDirectPeers().isNotEmpty()) {
            router.getDirectPeers().values.map { it.linkQuality.qualityScore() }.average().toFloat()
        } else 0f
        _networkHealth.value = avgHealth
    }
}
