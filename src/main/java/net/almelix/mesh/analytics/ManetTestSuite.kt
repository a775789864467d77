/*
 * Runs diagnostic checks against a live ChazMeshService and turns each into a TestResult with a
 * pass flag, a score from 0 to 1, a summary and per-item metrics. runAllTests and runTest both
 * build small runner objects that call back into the public test methods. Every result they
 * produce passes through report, which logs it, records a TEST_RESULT event in ManetAnalytics and
 * notifies the listener. The test methods read the service's router, transports, cellular
 * transport and config at call time, so each result reflects the mesh state at the moment that
 * test runs. Of the seven tests, only the two ping tests send traffic.
 */
package net.almelix.mesh.analytics

import android.util.Log
import net.almelix.mesh.security.ChazCrypto
import net.almelix.mesh.service.ChazMeshService

/**
 * The diagnostics test suite behind the Test Suite screen: seven tests of the running mesh.
 * Each result goes to the [listener] and into [analytics] as a TEST_RESULT event.
 */
class ManetTestSuite(val service: ChazMeshService, private val analytics: ManetAnalytics) {

    private companion object {
        // A top-level TAG would clash with ManetAnalytics.kt's internal one in this package
        private const val TAG = "CHAZ-TestSuite"
    }

    /** Told of each result as its test ends */
    fun interface Listener {
        fun onTestComplete(result: TestResult)
    }

    /**
     * Set this before running tests to receive results. report calls it synchronously, and while
     * it is null, results are only logged and recorded.
     */
    var listener: Listener? = null

    /** Runs the seven tests in order, reporting each. */
    suspend fun runAllTests(): List<TestResult> {
        // Each runner is awaited before the next starts, so a slow ping test delays all later
        // ones, and the results keep this order.
        val tests = listOf(
            PingSweepRunner(this), LinkStressRunner(this),
            TransportComparisonRunner(this), RouteAnalysisRunner(this),
            SignalAnalysisRunner(this), TetheringCheckRunner(this),
            EncryptionVerificationRunner(this)
        )
        // report returns the result unchanged, so the returned list matches what the listener saw.
        return tests.map { report(it()) }
    }

    /** Runs the test of that name (as its result names it); null for an unknown name. */
    suspend fun runTest(name: String): TestResult? {
        // Keys must equal the testName each method puts in its result. The map is rebuilt on every
        // call.
        val tests = mapOf(
            "Ping Sweep" to PingSweepRunner(this), "Link Stress" to LinkStressRunner(this),
            "Transport Comparison" to TransportComparisonRunner(this), "Route Analysis" to RouteAnalysisRunner(this),
            "Signal Analysis" to SignalAnalysisRunner(this), "Tethering Check" to TetheringCheckRunner(this),
            "Encryption Verification" to EncryptionVerificationRunner(this)
        )
        // An unknown name returns null without logging, recording or notifying.
        return tests[name]?.let { report(it()) }
    }

    /**
     * Single exit point for results: it logs, records analytics and notifies, then returns the
     * same instance so callers can chain it.
     */
    private fun report(result: TestResult): TestResult {
        Log.i(TAG, "${result.testName}: ${if (result.passed) "PASS" else "FAIL"} — ${result.details}")
        // The event keeps only the name and details; the pass flag, score and metrics are not
        // stored in analytics.
        analytics.recordEvent(NetworkEvent(EventType.TEST_RESULT, details = "${result.testName}: ${result.details}"))
        listener?.onTestComplete(result)
        return result
    }

    /**
     * Sends one ping per direct peer and passes only if every send succeeds.
     */
    suspend fun testPingSweep(): TestResult = pingPeers("Ping Sweep", 1)

    /**
     * Sends twenty pings per peer, so with 3 peers all 60 sends must succeed to pass.
     */
    suspend fun testLinkStress(): TestResult = pingPeers("Link Stress", 20)

    /** Sends [count] CHAZ-PINGs to each direct peer through deliverPayload, timing each send. */
    private suspend fun pingPeers(name: String, count: Int): TestResult {
        val startMs = System.currentTimeMillis()
        val router = service.router
            ?: return TestResult(name, false, details = "Router not initialized")
        val peers = router.getDirectPeers().values
        if (peers.isEmpty()) {
            // With no direct peers, the test fails with score 0 rather than passing vacuously.
            return TestResult(name, false, 0f, "No peers to ping", durationMs = System.currentTimeMillis() - startMs)
        }
        val metrics = LinkedHashMap<String, String>()
        var sent = 0
        for (peer in peers) {
            // Each timing covers only the deliverPayload call, not any reply. Failed sends yield
            // null and are dropped, so the average covers successful sends only.
            val sendTimes = (1..count).mapNotNull {
                val sendStart = System.currentTimeMillis()
                // The payload carries this node's id and the send time in milliseconds, separated
                // by pipes.
                if (service.deliverPayload(peer.peerId, "CHAZ-PING|${router.nodeId}|$sendStart")) System.currentTimeMillis() - sendStart else null
            }
            sent += sendTimes.size
            // For example, 18 of 20 sends averaging 3 ms gives "Sent: 18/20, Avg: 3ms", and zero
            // successes show "-" as the average.
            metrics[peer.peerName] = "Sent: ${sendTimes.size}/$count, Avg: ${if (sendTimes.isEmpty()) "-" else sendTimes.average().toLong()}ms"
        }
        val total = peers.size * count
        // The score is the success fraction: 55 of 60 sends gives about 0.92 and still fails,
        // since passing needs every send.
        return TestResult(name, sent == total, sent.toFloat() / total, "$sent/$total pings sent to ${peers.size} peers", metrics, System.currentTimeMillis() - startMs)
    }

    fun testTransportComparison(): TestResult {
        // Transport comparison
        val startMs = System.currentTimeMillis()
        // The keys are TransportType values, used both to look up each transport and to match the
        // peer grouping below.
        val transportIds = service.transports.keys

        if (transportIds.isEmpty()) {
            return TestResult("Transport Comparison", false, 0f, "No active transports", durationMs = System.currentTimeMillis() - startMs)
        }

        val router = service.router
        // Without a router, every transport falls back to its own connected peers for count and
        // quality.
        val peersByTransport = if (router != null) router.getDirectPeers().values.groupBy { it.transportType } else emptyMap()
        val metrics = LinkedHashMap<String, String>()
        var bestTransport = ""
        var bestQuality = 0f
        for (transportType in transportIds) {
            val peers = peersByTransport[transportType] ?: emptyList()
            val peerCount = peers.size
            val transport = service.transports[transportType]
            val connectedCount = transport?.getConnectedPeers()?.size ?: 0
            // The reported count is the larger of the routed peers on this transport and the
            // transport's own connected peers, since the two can differ.
            val adjustedPeerCount = maxOf(peerCount, connectedCount)
            // Without routed peers, fall back to the link quality reported by the transport itself
            val quality = if (peers.isNotEmpty()) peers.map { it.linkQuality.qualityScore() }.average().toFloat() else transport?.getConnectedPeers()?.values?.map { it.linkQuality.qualityScore() }?.average()?.toFloat() ?: 0f
            // Latency comes only from routed peers; otherwise 0 ms is shown.
            val latency = if (peers.isNotEmpty()) peers.map { it.linkQuality.latencyMs }.average().toLong() else 0L
            metrics[transportType.displayName] = "Peers: $adjustedPeerCount, Quality: ${(quality * 100).toInt()}%, Latency: ${latency}ms"
            // The strict comparison keeps the first transport on a tie and leaves bestTransport
            // empty if every quality is 0.
            if (quality > bestQuality) {
                bestQuality = quality
                bestTransport = transportType.displayName
            }
        }

        val totalPeers = if (router != null) router.getDirectPeers().size else 0
        val passed = totalPeers > 0 || transportIds.isNotEmpty()
        // With no direct peers, the score is fixed at 0.5 whatever the transport quality.
        val score = if (totalPeers > 0) bestQuality else 0.5f
        return TestResult("Transport Comparison", passed, score, "Best: $bestTransport (${(bestQuality * 100).toInt()}%), $totalPeers peers across ${transportIds.size} transports", metrics, System.currentTimeMillis() - startMs)
    }

    fun testRouteAnalysis(): TestResult {
        // Route analysis
        val startMs = System.currentTimeMillis()
        val router = service.router
            ?: return TestResult("Route Analysis", false, details = "Router not initialized")
        val routes = router.getRoutes()
        val directPeers = router.getDirectPeers()
        val metrics = LinkedHashMap<String, String>()
        metrics["Total Routes"] = routes.size.toString()
        metrics["Direct Peers"] = directPeers.size.toString()
        // A hop count above one marks a route reached through other nodes.
        val multiHop = routes.values.count { it.hopCount > 1 }
        metrics["Multi-Hop Routes"] = multiHop.toString()
        val gateways = routes.values.count { it.isGateway }
        metrics["Gateway Routes"] = gateways.toString()
        metrics["Mesh IP"] = router.getMeshIp()
        // A route not updated within the last 30 seconds counts as stale; the clock is read once
        // per route.
        val staleCount = routes.values.count { System.currentTimeMillis() - it.lastUpdatedMs > 30_000 }
        metrics["Stale Routes (>30s)"] = staleCount.toString()
        // Half the score comes from route freshness and half from having any direct peer. For
        // example, 10 routes with 2 stale and some peers give 0.8 × 0.5 + 0.5 = 0.9, while no
        // routes gives 0 even with peers.
        val score = if (routes.isEmpty()) 0f else ((1f - staleCount.toFloat() / routes.size) * 0.5f + (if (directPeers.isNotEmpty()) 0.5f else 0f))
        val passed = directPeers.isNotEmpty()
        return TestResult("Route Analysis", passed, score, "${routes.size} routes, ${directPeers.size} direct peers, $staleCount stale", metrics, System.currentTimeMillis() - startMs)
    }

    fun testSignalAnalysis(): TestResult {
        // Signal analysis
        val startMs = System.currentTimeMillis()
        val cellD2D = service.cellD2DTransport
        // A missing or stopped cellular D2D transport passes with a neutral 0.5, so it does not
        // count as a failure.
        if (cellD2D == null || !cellD2D.isRunning()) {
            return TestResult("Signal Analysis", true, 0.5f, "Cell D2D transport not active — skipped", durationMs = System.currentTimeMillis() - startMs)
        }
        val isAware = cellD2D.isAwareMode()
        val isVirtual = cellD2D.isVirtualMode()
        val signal = cellD2D.getCurrentTelemetry()
        val vCarrier = cellD2D.getVirtualCarrier()
        val aware = cellD2D.getAwareProvider()

        // Mode prefers Aware over Virtual when both flags are set, matching the order of the
        // carrier branches below.
        val metrics = linkedMapOf("Mode" to if (isAware) "Aware D2D" else if (isVirtual) "Virtual" else "Physical", "Technology" to signal.technology, "RSRP" to "${signal.rsrp} dBm", "RSRQ" to "${signal.rsrq} dB", "SINR" to "${signal.sinr} dB", "Cell ID" to signal.cellId.toString(), "PCI" to signal.pci.toString(), "Operator" to signal.operatorName)
        if (isAware && aware != null) {
            metrics["Carrier"] = "JC3 Mesh (Aware D2D)"
            metrics["D2D Peers"] = aware.peerCount.toString()
            metrics["Data Paths"] = aware.dataPathCount.toString()
        } else if (isVirtual && vCarrier != null) {
            metrics["Carrier"] = vCarrier.operatorName
            metrics["Virtual D2D Peers"] = vCarrier.getVirtualD2DPeers().size.toString()
        }

        // RSRP is banded in 10 dBm steps: -95 dBm falls in the third band and scores 0.6.
        // Boundaries are exclusive, so exactly -80 scores 0.8.
        val qualityScore = when {
            signal.rsrp > -80 -> 1.0f
            signal.rsrp > -90 -> 0.8f
            signal.rsrp > -100 -> 0.6f
            signal.rsrp > -110 -> 0.4f
            signal.rsrp > -120 -> 0.2f
            else -> 0.1f
        }
        // The pass threshold sits above the lowest bands: -115 dBm scores 0.2 but fails.
        val passed = signal.rsrp > -110
        return TestResult("Signal Analysis", passed, qualityScore, "${if (isVirtual) "vCarrier" else signal.technology} ${signal.technology}: RSRP ${signal.rsrp}dBm, SINR ${signal.sinr}dB, Op=${signal.operatorName}", metrics, System.currentTimeMillis() - startMs)
    }

    fun testTetheringCheck(): TestResult {
        // Tethering check
        val startMs = System.currentTimeMillis()
        val config = service.config
        val dhcp = config.dhcpServerEnabled
        val hotspot = config.hotspotBridgeEnabled
        val gateway = config.gatewayEnabled
        // A full score needs both DHCP and gateway, either one alone gives 0.5, and the hotspot
        // bridge is reported but does not affect the score.
        val qualityScore = if (dhcp && gateway) 1.0f else if (!dhcp && !gateway) 0.0f else 0.5f
        // Always passes, since it only reports configuration.
        return TestResult("Tethering Check", true, qualityScore, "DHCP: ${if (dhcp) "ON" else "OFF"}, Gateway: ${if (gateway) "ON" else "OFF"}", mapOf("DHCP Server" to if (dhcp) "Enabled" else "Disabled", "Hotspot Bridge" to if (hotspot) "Enabled" else "Disabled", "Gateway" to if (gateway) "Enabled" else "Disabled"), System.currentTimeMillis() - startMs)
    }

    fun testEncryptionVerification(): TestResult {
        // Encryption verification: round-trips a test payload through the configured cipher
        val startMs = System.currentTimeMillis()
        val config = service.config
        val encryption = config.encryptionEnabled
        val pfs = config.pfsEnabled
        val dualLayer = config.dualLayerEncryption
        val metrics = LinkedHashMap<String, String>()
        metrics["Encryption"] = if (encryption) "Enabled" else "Disabled"
        metrics["Dual Layer"] = if (dualLayer) "AES-256-GCM x2" else "Single layer"
        metrics["PFS"] = if (pfs) "ECDH enabled" else "Disabled"
        // Integer division truncates, so 90,000 ms shows as 1 min.
        metrics["Key Rotation"] = "${config.keyRotationIntervalMs / 60000} min"
        // The timestamp makes the plaintext differ on each run.
        val testData = "CHAZ-CRYPTO-TEST-${System.currentTimeMillis()}".toByteArray(Charsets.UTF_8)
        // A fresh ChazCrypto is built from the current passphrase on each run, so passphrase
        // changes are picked up.
        val crypto = ChazCrypto(config.networkPassphrase)
        val encrypted = crypto.encryptNetwork(testData)
        // A null from encryption skips decryption and counts as a failure.
        val decrypted = if (encrypted != null) crypto.decryptNetwork(encrypted) else null
        // contentEquals compares the bytes, not array identity.
        val passed = decrypted != null && decrypted.contentEquals(testData)
        metrics["Encrypt/Decrypt Test"] = if (passed) "PASS" else "FAIL"
        metrics["Cipher Suite"] = "AES-256-GCM"
        // Once the round-trip passes, the score ranks configuration: dual layer with PFS gives
        // 1.0, otherwise 0.7 if encryption is enabled, else 0.5. A failed round-trip scores 0
        // regardless.
        val qualityScore = if (!passed) 0.0f else if (dualLayer && pfs) 1.0f else if (encryption) 0.7f else 0.5f
        return TestResult("Encryption Verification", passed, qualityScore, if (passed) "AES-256-GCM verified, dual-layer ${if (dualLayer) "active" else "inactive"}" else "Encryption test FAILED", metrics, System.currentTimeMillis() - startMs)
    }
}
