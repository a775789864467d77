package net.almelix.mesh.transport

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Manages automatic failover between transport layers.
 *
 * Monitors transport health, link quality, and connectivity status to
 * automatically switch between available transports when the current
 * transport degrades or fails entirely. Lower priority values are preferred.
 *
 * Anti-bouncing: after switching to a transport, it is kept for at least
 * [MIN_TRANSPORT_HOLD_MS] while healthy, and a higher-priority transport
 * must be recovered and stable for [RECOVERY_HOLD_MS] before switching back.
 */
class TransportFailoverManager(
    private val transports: () -> Map<TransportType, TransportProvider>
) {
    // Per-transport health state
    private val healthMap = ConcurrentHashMap<TransportType, TransportHealth>()

    // Current preferred transport per peer
    private val peerTransports = ConcurrentHashMap<String, TransportType>()

    // Per-peer send failure counts (keyed by peerId -> transport -> count).
    // Using nested map so that failures on TransportA for peer X do not
    // penalize TransportB for the same peer.
    private val peerSendFailures = ConcurrentHashMap<String, ConcurrentHashMap<TransportType, Int>>()

    // Failover events for debugging/logging
    private val _events = mutableListOf<FailoverEvent>()
    /**
     * This copies under the lock so callers never iterate the live list.
     */
    val events: List<FailoverEvent> get() = synchronized(_events) { _events.toList() }

    private val _primaryTransport = MutableStateFlow<TransportType?>(null)
    val primaryTransport: StateFlow<TransportType?> = _primaryTransport.asStateFlow()

    private val _latestEvent = MutableStateFlow<FailoverEvent?>(null)
    val latestEvent: StateFlow<FailoverEvent?> = _latestEvent.asStateFlow()

    /**
     * stop cancels only the job launched here, so the scope stays usable for a later start.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())
    private var healthCheckJob: Job? = null

    @Volatile
    var isRunning: Boolean = false
        private set

    enum class FailoverReason {
        QUALITY_DEGRADED,
        SEND_FAILURES,
        TRANSPORT_LOST,
        RECOVERY_SWITCHBACK,
        INITIAL_SELECTION,
        MANUAL_OVERRIDE
    }

    data class FailoverEvent(
        val timestamp: Long = System.currentTimeMillis(),
        val fromTransport: TransportType?,
        val toTransport: TransportType,
        val reason: FailoverReason,
        val peerId: String = "",
        val details: String = ""
    )

    data class TransportHealth(
        val type: TransportType,
        var qualityScore: Float = 0f,
        var latencyMs: Long = 0L,
        var packetLossRate: Float = 0f,
        var consecutiveFailures: Int = 0,
        var isAvailable: Boolean = false,
        var isActive: Boolean = false,
        var lastSuccessMs: Long = 0L,
        var lastFailureMs: Long = 0L,
        var lastHealthCheckMs: Long = 0L, // Last time this health entry was updated
        var recoveryStartMs: Long = 0L,
        var switchedToMs: Long = 0L // When we last switched TO this transport
    ) {
        /**
         * This uses the failure count across all peers, not per peer.
         */
        fun isHealthy(): Boolean =
            isAvailable && qualityScore >= FAILOVER_QUALITY_THRESHOLD && consecutiveFailures < FAILOVER_SEND_FAILURE_COUNT

        /**
         * Example: a recovery seen at t = 10 s counts as stable from t = 40 s, as long as quality
         * stays at or above 0.5.
         */
        fun isRecoveredAndStable(): Boolean =
            isAvailable &&
                qualityScore >= RECOVERY_QUALITY_THRESHOLD &&
                recoveryStartMs != 0L &&
                (System.currentTimeMillis() - recoveryStartMs) >= RECOVERY_HOLD_MS
    }

    fun start() {
        if (isRunning) return
        isRunning = true

        // Initialize health entries for all known transport types
        for (type in TransportType.entries) {
            // This replaces every entry, so a restart discards earlier health, failure and
            // recovery state.
            healthMap[type] = TransportHealth(type)
        }

        healthCheckJob = scope.launch {
            // stop() cancels this job, and the cancellation ends the loop at delay or at the
            // isActive check.
            while (isActive) {
                performHealthCheck()
                delay(HEALTH_CHECK_INTERVAL_MS)
            }
        }

        Log.i(TAG, "Transport failover manager started (check interval: ${HEALTH_CHECK_INTERVAL_MS}ms)")
    }

    fun stop() {
        isRunning = false
        healthCheckJob?.cancel()
        healthCheckJob = null
        healthMap.clear()
        peerTransports.clear()
        peerSendFailures.clear()
        Log.i(TAG, "Transport failover manager stopped")
    }

    /**
     * Called when a transport's link quality changes. Triggers failover
     * if the transport has degraded below the threshold.
     */
    fun updateLinkQuality(peerId: String, quality: LinkQuality, transport: TransportType) {
        // getOrPut recreates entries even after stop has cleared the map.
        val health = healthMap.getOrPut(transport) { TransportHealth(transport) }

        val previousQuality = health.qualityScore
        health.qualityScore = quality.qualityScore()
        health.latencyMs = quality.latencyMs
        health.packetLossRate = quality.packetLossRate
        health.isAvailable = true
        health.lastHealthCheckMs = System.currentTimeMillis()

        // Check for recovery
        if (previousQuality < RECOVERY_QUALITY_THRESHOLD && health.qualityScore >= RECOVERY_QUALITY_THRESHOLD) {
            health.recoveryStartMs = System.currentTimeMillis()
            Log.d(TAG, "${transport.displayName} quality recovered to ${health.qualityScore}")
        } else if (health.qualityScore < RECOVERY_QUALITY_THRESHOLD) {
            health.recoveryStartMs = 0L
        }

        // Check if failover is needed
        if (health.qualityScore < FAILOVER_QUALITY_THRESHOLD) {
            Log.w(TAG, "${transport.displayName} quality degraded: ${health.qualityScore} < $FAILOVER_QUALITY_THRESHOLD")
            triggerFailover(transport, FailoverReason.QUALITY_DEGRADED, peerId)
        }
    }

    /**
     * Record a send failure. After [FAILOVER_SEND_FAILURE_COUNT] consecutive failures,
     * triggers failover.
     */
    fun recordSendFailure(peerId: String, transport: TransportType) {
        val health = healthMap.getOrPut(transport) { TransportHealth(transport) }

        // This counter is shared by all peers and feeds isHealthy and the score penalty. The
        // per-peer count below decides when to fail over.
        health.consecutiveFailures++
        health.lastFailureMs = System.currentTimeMillis()

        // Per-peer failure tracking so a failure on TransportA for peer X doesn't
        // count against TransportB for the same peer.
        val peerFailures = peerSendFailures.getOrPut(peerId) { ConcurrentHashMap() }
        val peerRunCount = (peerFailures[transport] ?: 0) + 1
        peerFailures[transport] = peerRunCount

        Log.d(TAG, "Send failure on ${transport.displayName} for $peerId (${peerRunCount} consecutive)")

        // This fires on every failure from the third onward until a success resets the peer count,
        // so each further failure reassigns again.
        if (peerRunCount >= FAILOVER_SEND_FAILURE_COUNT) {
            Log.w(TAG, "${transport.displayName}: $peerRunCount consecutive failures for $peerId — triggering failover")
            triggerFailover(transport, FailoverReason.SEND_FAILURES, peerId)
        }
    }

    /**
     * Record a successful send. Resets failure counters.
     */
    fun recordSendSuccess(peerId: String, transport: TransportType) {
        val health = healthMap.getOrPut(transport) { TransportHealth(transport) }
        health.consecutiveFailures = 0
        health.lastSuccessMs = System.currentTimeMillis()
        health.isAvailable = true

        // Reset per-peer failure count on success
        peerSendFailures[peerId]?.set(transport, 0)
    }

    /**
     * Mark a transport as temporarily unavailable.
     */
    fun markTransportUnavailable(transport: TransportType) {
        // A type with no entry, for example after stop, is ignored, so no failover runs.
        val health = healthMap[transport] ?: return
        health.isAvailable = false
        health.consecutiveFailures = 0 // Reset for next time it becomes available
        triggerFailover(transport, FailoverReason.TRANSPORT_LOST)
        Log.d(TAG, "${transport.displayName} marked unavailable")
    }

    /**
     * Mark a transport as available again.
     */
    fun markTransportAvailable(transport: TransportType) {
        val health = healthMap.getOrPut(transport) { TransportHealth(transport) }
        health.isAvailable = true
        health.lastHealthCheckMs = System.currentTimeMillis()
        Log.d(TAG, "${transport.displayName} marked available")
    }

    /**
     * Select the best transport for sending to a specific peer.
     * Considers transport priority, health status, and the current assignment.
     *
     * Anti-bouncing: If the current (sticky) transport is healthy, it is
     * kept even if a better-scored transport is available - but only for
     * [MIN_TRANSPORT_HOLD_MS] after it was switched to. A higher-priority
     * candidate is only taken once it has recovered and been stable.
     */
    fun selectBestTransport(
        peerId: String,
        availableTransports: Set<TransportType>
    ): TransportType? {
        if (availableTransports.isEmpty()) return null

        // Get existing peer transport assignment
        val currentBinding = peerTransports[peerId]
        val now = System.currentTimeMillis()

        // Score each transport, skipping those known to be unavailable
        val scored = availableTransports.mapNotNull { type ->
            val health = healthMap[type]
            // Only a known-unavailable entry is skipped. A type with no entry is still scored,
            // using a neutral 0.5.
            if (health != null && !health.isAvailable) return@mapNotNull null

            val healthScore = health?.qualityScore ?: 0.5f
            // Lower priority values earn more: priority 1 adds 9 * 0.05 = 0.45, and priority 10 or
            // above adds nothing. Each global consecutive failure takes off 0.15, so three
            // failures cancel a priority-1 bonus. Example: quality 0.6 at priority 2 gives 0.6 +
            // 0.4 = 1.0 after clamping, so several transports can tie at 1.0.
            val priorityBonus = (10 - type.priority).coerceAtLeast(0) * 0.05f
            val failurePenalty = (health?.consecutiveFailures ?: 0) * 0.15f
            val adjustedScore = (healthScore + priorityBonus - failurePenalty).coerceIn(0f, 1f)

            ScoredTransport(type, adjustedScore)
        }.sortedWith(ScoreDescendingComparator())

        if (scored.isEmpty()) return null

        val best = scored.first()

        // Anti-bouncing: stick with current transport if healthy and hold has not expired
        // (only while it is still available and offered for this peer)
        if (currentBinding != null && currentBinding != best.type && scored.any { it.type == currentBinding }) {
            val currentHealth = healthMap[currentBinding]
            // switchedToMs is set when we switch to this transport
            val heldForMs = if (currentHealth != null) {
                // switchedToMs belongs to the transport, not the peer, so moving any peer onto it
                // restarts the hold for every peer bound to it. A zero value yields a large age,
                // so the hold is treated as expired.
                now - currentHealth.switchedToMs
            } else {
                Long.MAX_VALUE
            }

            // Hold period check: don't switch if we recently moved TO this transport
            if (currentHealth != null && currentHealth.isHealthy() && heldForMs < MIN_TRANSPORT_HOLD_MS) {
                return currentBinding
            }

            // If the best candidate has higher priority than our current transport,
            // only allow switching once the candidate has recovered and been stable.
            if (best.type.priority < currentBinding.priority) {
                val bestHealth = healthMap[best.type]
                if (bestHealth != null && !bestHealth.isRecoveredAndStable()) {
                    return currentBinding
                }
            }
        }

        // Record the transport switch
        if (currentBinding != best.type) {
            val reason = when {
                currentBinding == null -> FailoverReason.INITIAL_SELECTION
                best.type.priority < currentBinding.priority -> FailoverReason.RECOVERY_SWITCHBACK
                else -> FailoverReason.QUALITY_DEGRADED
            }

            recordFailoverEvent(FailoverEvent(
                fromTransport = currentBinding,
                toTransport = best.type,
                reason = reason,
                peerId = peerId,
                details = "score=${best.score}, priority=${best.type.priority}"
            ))

            peerTransports[peerId] = best.type
            healthMap[best.type]?.switchedToMs = now
        }

        return best.type
    }

    /**
     * Get the currently assigned transport for a peer.
     */
    fun getCurrentTransport(peerId: String): TransportType? = peerTransports[peerId]

    /**
     * Get health status for all transports.
     */
    fun getHealthReport(): Map<TransportType, TransportHealth> = healthMap.toMap()

    /**
     * Get peer-to-transport assignments.
     */
    fun getPeerTransportAssignments(): Map<String, TransportType> = peerTransports.toMap()

    /**
     * Force failover to a specific transport for a peer.
     */
    fun forceTransport(peerId: String, transport: TransportType) {
        val old = peerTransports[peerId]
        peerTransports[peerId] = transport
        // Without a health entry the hold timer is not set, but the binding still changes.
        // Availability is not checked.
        healthMap[transport]?.switchedToMs = System.currentTimeMillis()
        recordFailoverEvent(FailoverEvent(
            fromTransport = old,
            toTransport = transport,
            reason = FailoverReason.MANUAL_OVERRIDE,
            peerId = peerId
        ))
        Log.i(TAG, "Transport forced to ${transport.displayName} for $peerId")
    }

    /**
     * Get a summary of current failover state for debugging.
     */
    fun getSummary(): String {
        val activeCount = healthMap.values.count { it.isAvailable }
        val primary = _primaryTransport.value?.displayName ?: "none"
        return "Failover: primary=$primary, available=$activeCount/${healthMap.size}, " +
            "peers=${peerTransports.size}, events=${_events.size}"
    }

    // -------------------------------------------------------------------------
    // Internal
    // -------------------------------------------------------------------------

    private fun triggerFailover(
        failedTransport: TransportType,
        reason: FailoverReason,
        peerId: String = ""
    ) {
        // Find all affected peers and reassign transports
        val affectedPeers = if (peerId.isNotEmpty()) {
            listOf(peerId)
        } else {
            // Find all peers using this transport
            peerTransports.filter { it.value == failedTransport }.keys.toList()
        }

        // Only transports that the provider map currently returns can become alternatives.
        val allAvailable = transports().keys.toSet()

        for (affectedPeer in affectedPeers) {
            // Find the best alternative among available transports (excluding the failed one)
            val alternatives = allAvailable.filter { it != failedTransport }.filter { type ->
                val health = healthMap[type]
                // Elvis binds tighter than &&, so this reads (isAvailable ?: false) && score >
                // threshold. A transport with no health entry is never an alternative. A score of
                // exactly 0.2 is excluded here, although isHealthy accepts it.
                health?.isAvailable ?: false && (health?.qualityScore ?: 0f) > FAILOVER_QUALITY_THRESHOLD
            }

            val best = selectBestTransportFromCandidates(alternatives.toSet())
            if (best != null) {
                val oldTransport = peerTransports[affectedPeer]
                peerTransports[affectedPeer] = best
                healthMap[best]?.switchedToMs = System.currentTimeMillis()

                recordFailoverEvent(FailoverEvent(
                    fromTransport = oldTransport ?: failedTransport,
                    toTransport = best,
                    reason = reason,
                    peerId = affectedPeer,
                    details = "failedTransport=${failedTransport.displayName}"
                ))

                Log.w(TAG, "FAILOVER: $affectedPeer from ${failedTransport.displayName} to ${best.displayName} (reason: $reason)")
            } else {
                Log.e(TAG, "FAILOVER FAILED: No healthy transport available for $affectedPeer (was ${failedTransport.displayName})")
            }
        }
    }

    private fun selectBestTransportFromCandidates(candidates: Set<TransportType>): TransportType? {
        return candidates.mapNotNull { type ->
            val health = healthMap[type] ?: return@mapNotNull null
            if (!health.isAvailable) return@mapNotNull null
            // Unlike selectBestTransport, types without a health entry are dropped, and there is
            // no failure penalty and no clamp. Example: quality 0.4 at priority 3 scores 0.4 +
            // 0.35 = 0.75.
            type to (health.qualityScore + (10 - type.priority) * 0.05f)
        }.maxByOrNull { it.second }?.first
    }

    private fun performHealthCheck() {
        val now = System.currentTimeMillis()
        val activeTransports = transports()

        for ((type, health) in healthMap) {
            // Types missing from the provider map keep their entry but are marked unavailable.
            val provider = activeTransports[type] ?: run {
                if (health.isAvailable) {
                    health.isAvailable = false
                    Log.d(TAG, "${type.displayName}: transport not running — marking unavailable")
                }
                continue
            }

            if (!provider.isRunning()) {
                if (health.isAvailable) {
                    health.isAvailable = false
                    Log.d(TAG, "${type.displayName}: transport not running — marking unavailable")
                }
                continue
            }

            // Stale detection: if no health updates in a while, degrade quality
            // and only mark unavailable once the score has decayed very low
            if (health.lastHealthCheckMs > 0 && (now - health.lastHealthCheckMs) > DEAD_TRANSPORT_TIMEOUT_MS) {
                if (health.isAvailable) {
                    health.qualityScore *= 0.8f
                    if (health.qualityScore < 0.1f) {
                        Log.w(TAG, "${type.displayName}: no health updates for ${DEAD_TRANSPORT_TIMEOUT_MS}ms — marking degraded")
                        health.isAvailable = false
                    }
                }
            }

            // Check if the transport has any connected peers
            val connectedPeers = provider.getConnectedPeers()
            // This runs after the stale decay, so any connected peer restores availability and
            // replaces the decayed score with the average. Decay only persists while the provider
            // reports no peers. The guard also keeps average() off an empty list, which would give
            // NaN.
            if (connectedPeers.isNotEmpty()) {
                health.isAvailable = true
                health.qualityScore = connectedPeers.values.map { stats ->
                    stats.linkQuality.qualityScore()
                }.average().toFloat()
                health.lastHealthCheckMs = now
                // Start the recovery window once quality is back above the threshold
                if (health.qualityScore >= RECOVERY_QUALITY_THRESHOLD && health.recoveryStartMs == 0L) {
                    health.recoveryStartMs = now
                }
            }
        }

        // Check for recovery switch-backs
        checkRecoverySwitchbacks()
    }

    private fun checkRecoverySwitchbacks() {
        // ConcurrentHashMap iteration is weakly consistent, so writing bindings inside the loop
        // does not throw.
        for ((peerId, currentType) in peerTransports) {
            val health = healthMap[currentType] ?: continue

            // Check if any higher-priority transport is now stable
            for ((type, typeHealth) in healthMap) {
                // The first qualifying entry in map order is taken, and the break stops further
                // checks for this peer.
                if (type.priority < currentType.priority && typeHealth.isRecoveredAndStable()) {
                    // Anti-bouncing: only switch back if hold has expired
                    // (switchedToMs is when we switched to the current transport)
                    val heldForMs = if (health.switchedToMs > 0) {
                        // This is measured from the switch onto the current transport. Zero means
                        // it was never switched to, so the hold counts as expired.
                        System.currentTimeMillis() - health.switchedToMs
                    } else Long.MAX_VALUE

                    if (heldForMs >= MIN_TRANSPORT_HOLD_MS) {
                        Log.i(TAG, "Recovery switch-back: $peerId from ${currentType.displayName} to ${type.displayName}")

                        recordFailoverEvent(FailoverEvent(
                            fromTransport = currentType,
                            toTransport = type,
                            reason = FailoverReason.RECOVERY_SWITCHBACK,
                            peerId = peerId,
                            details = "quality=${typeHealth.qualityScore}, recovered for ${System.currentTimeMillis() - typeHealth.recoveryStartMs}ms"
                        ))

                        peerTransports[peerId] = type
                        healthMap[type]?.switchedToMs = System.currentTimeMillis()
                        break
                    }
                }
            }
        }
    }

    private fun recordFailoverEvent(event: FailoverEvent) {
        synchronized(_events) {
            _events.add(event)
            // Keep last 100 events
            while (_events.size > 100) {
                _events.removeAt(0)
            }
        }
        // This is set outside the lock. StateFlow is conflated, so collectors may see only the
        // last of several rapid events.
        _latestEvent.value = event

        Log.i(TAG, buildString {
            append("FAILOVER EVENT: ")
            append(event.reason)
            append(" ")
            append(event.fromTransport?.displayName ?: "none")
            append(" -> ")
            append(event.toTransport.displayName)
            append(" peer=")
            // Only the first 8 characters of the peer id are logged.
            append(event.peerId.take(8))
            append(" ")
            append(event.details)
        })
    }

    companion object {
        private const val TAG = "CHAZ-Failover"

        // Timing constants
        const val HEALTH_CHECK_INTERVAL_MS = 5000L
        const val MIN_TRANSPORT_HOLD_MS = 60000L      // Don't switch away for 1 minute minimum
        const val RECOVERY_HOLD_MS = 30000L             // Must be stable for 30s before switch-back

        // Quality thresholds
        const val FAILOVER_QUALITY_THRESHOLD = 0.2f
        const val RECOVERY_QUALITY_THRESHOLD = 0.5f
        const val FAILOVER_SEND_FAILURE_COUNT = 3

        // How long a transport can go without a health update before being marked degraded
        const val DEAD_TRANSPORT_TIMEOUT_MS = 30_000L // 30 seconds
    }
}
