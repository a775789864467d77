package diag

import crypto.MeshCrypto
import kotlin.math.max
import net.almelix.mesh.ChazApplication
import t5.t_2

class DiagnosticTask(arity: Int, receiver: Any?, owner: Class<*>, name: String, signature: String, flags: Int, extraFlags: Int, @JvmField val caseId: Int) : g6.i(arity, receiver, owner, name, signature, flags, extraFlags), f6.l_2 {
    override fun e(input: Any?): Any? {
        when (caseId) {
            0 -> return RouteInfo.runServiceCheck(this.s_3 as RouteInfo, input as w5.d_2)
            1 -> return RouteInfo.runPeerCheck(this.s_3 as RouteInfo, input as w5.d_2)
            2 -> {
                val this_receiver = this.s_3 as RouteInfo
                // Transport comparison
                val startMs = System.currentTimeMillis()
                val service = this_receiver.service
                val transportIds = service.getPeerIds()

                if (transportIds.isEmpty()) {
                    return DiagnosticResult("Transport Comparison", false, 0f, "No active transports", durationMs = System.currentTimeMillis() - startMs)
                }

                val router = service.router
                val peersByTransport = if (router != null) t_2.e(router.peerLastSeen).values.groupBy { it.transportType } else emptyMap()
                val metrics = LinkedHashMap<String, String>()
                var bestTransport = ""
                var bestQuality = 0f
                for (transportType in transportIds) {
                    val peers = peersByTransport[transportType] ?: emptyList()
                    val peerCount = peers.size
                    val transport = service.getTransport(transportType)
                    val connectedCount = transport?.getConnectedPeers()?.size ?: 0
                    val adjustedPeerCount = max(peerCount.toDouble(), connectedCount.toDouble()).toInt()
                    // Without routed peers, fall back to the link quality reported by the transport itself
                    val quality = if (peers.isNotEmpty()) peers.map { it.linkQuality.qualityScore() }.average().toFloat() else transport?.connectedPeers?.values?.mapNotNull { it.linkQuality?.qualityScore() }?.average()?.toFloat() ?: 0f
                    val latency = if (peers.isNotEmpty()) peers.map { it.linkQuality.latencyMs }.average().toLong() else 0L
                    metrics[transportType.displayName] = "Peers: $adjustedPeerCount, Quality: ${(quality * 100).toInt()}%, Latency: ${latency}ms"
                    if (quality > bestQuality) {
                        bestQuality = quality
                        bestTransport = transportType.displayName
                    }
                }

                val totalPeers2 = if (router != null) t_2.e(router.peerLastSeen).size else 0
                val passed = totalPeers2 > 0 || transportIds.isNotEmpty()
                val score = if (totalPeers2 > 0) bestQuality else 0.5f
                return DiagnosticResult("Transport Comparison", passed, score, "Best: $bestTransport (${(bestQuality * 100).toInt()}%), $totalPeers2 peers across ${transportIds.size} transports", metrics, System.currentTimeMillis() - startMs)
            }
            3 -> {
                val this_receiver = this.s_3 as RouteInfo
                // Route analysis
                val startMs = System.currentTimeMillis()
                val router = this_receiver.service.router
                    ?: return DiagnosticResult("Route Analysis", false, summary = "Router not initialized")
                val peers = t_2.e(router.peers)
                val peerInfo = t_2.e(router.peerLastSeen)
                val metrics = LinkedHashMap<String, String>()
                metrics["Total Routes"] = peers.size.toString()
                metrics["Direct Peers"] = peerInfo.size.toString()
                val multiHop = peers.values.count { it.hops > 1 }
                metrics["Multi-Hop Routes"] = multiHop.toString()
                val gateways = peers.values.count { it.gateway }
                metrics["Gateway Routes"] = gateways.toString()
                metrics["Mesh IP"] = router.meshIp
                val staleCount = peers.values.count { System.currentTimeMillis() - it.updatedMs > 30_000 }
                metrics["Stale Routes (>30s)"] = staleCount.toString()
                val score = if (peers.isEmpty()) 0f else ((1f - staleCount.toFloat() / peers.size) * 0.5f + (if (peerInfo.isNotEmpty()) 0.5f else 0f))
                val passed = peerInfo.isNotEmpty()
                return DiagnosticResult("Route Analysis", passed, score, "${peers.size} routes, ${peerInfo.size} direct peers, $staleCount stale", metrics, System.currentTimeMillis() - startMs)
            }
            4 -> {
                val this_receiver = this.s_3 as RouteInfo
                // Signal analysis
                val startMs = System.currentTimeMillis()
                val cellD2D = this_receiver.service.cellD2DTransport
                if (cellD2D == null || !cellD2D.isRunning) {
                    return DiagnosticResult("Signal Analysis", true, 0.5f, "Cell D2D transport not active — skipped", durationMs = System.currentTimeMillis() - startMs)
                }
                val isAware = cellD2D.isAwareMode
                val isVirtual = cellD2D.isVirtualMode
                val signal = cellD2D.currentTelemetry
                val vCarrier = cellD2D.virtualCarrier
                val aware = cellD2D.awareProvider

                val entries = arrayOf(s5.c_2("Mode", if (isAware) "Aware D2D" else if (isVirtual) "Virtual" else "Physical"), s5.c_2("Technology", signal.technology), s5.c_2("RSRP", "${signal.rsrp} dBm"), s5.c_2("RSRQ", "${signal.rsrq} dB"), s5.c_2("SINR", "${signal.sinr} dB"), s5.c_2("Cell ID", signal.cellId.toString()), s5.c_2("PCI", signal.pci.toString()), s5.c_2("Operator", signal.operatorName))
                val metrics = LinkedHashMap<String, String>(t_2.a(8))
                t_2.c(metrics, entries)
                if (isAware && aware != null) {
                    metrics["Carrier"] = "JC3 Mesh (Aware D2D)"
                    metrics["D2D Peers"] = aware.peerCount.toString()
                    metrics["Data Paths"] = aware.dataPathCount.toString()
                } else if (isVirtual && vCarrier != null) {
                    metrics["Carrier"] = vCarrier.operatorName
                    metrics["Virtual D2D Peers"] = vCarrier.virtualD2DPeers.size.toString()
                }

                val qualityScore = when {
                    signal.rsrp > -80 -> 1.0f
                    signal.rsrp > -90 -> 0.8f
                    signal.rsrp > -100 -> 0.6f
                    signal.rsrp > -110 -> 0.4f
                    signal.rsrp > -120 -> 0.2f
                    else -> 0.1f
                }
                val passed = signal.rsrp > -110
                return DiagnosticResult("Signal Analysis", passed, qualityScore, "${if (isVirtual) "vCarrier" else signal.technology} ${signal.technology}: RSRP ${signal.rsrp}dBm, SINR ${signal.sinr}dB, Op=${signal.operatorName}", metrics, System.currentTimeMillis() - startMs)
            }
            5 -> {
                val this_receiver = this.s_3 as RouteInfo
                // Tethering check
                val startMs = System.currentTimeMillis()
                val config = (this_receiver.service.application as ChazApplication).configManager.config
                val dhcp = config.dhcpServerEnabled
                val hotspot = config.hotspotBridgeEnabled
                val gateway = config.gatewayEnabled
                val qualityScore = if (dhcp && gateway) 1.0f else if (!dhcp && !gateway) 0.0f else 0.5f
                return DiagnosticResult("Tethering Check", true, qualityScore, "DHCP: ${if (dhcp) "ON" else "OFF"}, Gateway: ${if (gateway) "ON" else "OFF"}", mapOf("DHCP Server" to if (dhcp) "Enabled" else "Disabled", "Hotspot Bridge" to if (hotspot) "Enabled" else "Disabled", "Gateway" to if (gateway) "Enabled" else "Disabled"), System.currentTimeMillis() - startMs)
            }
            else -> {
                val this_receiver = this.s_3 as RouteInfo
                // Encryption verification: round-trips a test payload through the configured cipher
                val startMs = System.currentTimeMillis()
                val config = (this_receiver.service.application as ChazApplication).configManager.config
                val encryption = config.encryptionEnabled
                val pfs = config.pfsEnabled
                val dualLayer = config.dualLayerEncryption
                val metrics = LinkedHashMap<String, String>()
                metrics["Encryption"] = if (encryption) "Enabled" else "Disabled"
                metrics["Dual Layer"] = if (dualLayer) "AES-256-GCM x2" else "Single layer"
                metrics["PFS"] = if (pfs) "ECDH enabled" else "Disabled"
                metrics["Key Rotation"] = "${config.keyRotationIntervalMs / 60000} min"
                val testData = "CHAZ-CRYPTO-TEST-${System.currentTimeMillis()}".toByteArray(Charsets.UTF_8)
                val crypto = MeshCrypto(config.networkPassphrase, 2)
                val encrypted = crypto.encrypt(testData)
                val decrypted = if (encrypted != null) crypto.decrypt(encrypted) else null
                val passed = decrypted != null && decrypted.contentEquals(testData)
                metrics["Encrypt/Decrypt Test"] = if (passed) "PASS" else "FAIL"
                metrics["Cipher Suite"] = "AES-256-GCM"
                val qualityScore = if (!passed) 0.0f else if (dualLayer && pfs) 1.0f else if (encryption) 0.7f else 0.5f
                return DiagnosticResult("Encryption Verification", passed, qualityScore, if (passed) "AES-256-GCM verified, dual-layer ${if (dualLayer) "active" else "inactive"}" else "Encryption test FAILED", metrics, System.currentTimeMillis() - startMs)
            }
        }
    }
}
