package net.almelix.mesh.analytics

/**
 * ManetTestSuite's signal analysis (Cell D2D mode, RSRP/RSRQ/SINR, carrier). It becomes the body
 * of ManetTestSuite.testSignalAnalysis() once CellD2DTransport and the service's cellD2DTransport
 * are in the build.
 */
internal fun ManetTestSuite.signalAnalysis(): TestResult {
    // Signal analysis
    val startMs = System.currentTimeMillis()
    val cellD2D = service.cellD2DTransport
    if (cellD2D == null || !cellD2D.isRunning()) {
        return TestResult("Signal Analysis", true, 0.5f, "Cell D2D transport not active — skipped", durationMs = System.currentTimeMillis() - startMs)
    }
    val isAware = cellD2D.isAwareMode()
    val isVirtual = cellD2D.isVirtualMode()
    val signal = cellD2D.getCurrentTelemetry()
    val vCarrier = cellD2D.getVirtualCarrier()
    val aware = cellD2D.getAwareProvider()

    val metrics = linkedMapOf("Mode" to if (isAware) "Aware D2D" else if (isVirtual) "Virtual" else "Physical", "Technology" to signal.technology, "RSRP" to "${signal.rsrp} dBm", "RSRQ" to "${signal.rsrq} dB", "SINR" to "${signal.sinr} dB", "Cell ID" to signal.cellId.toString(), "PCI" to signal.pci.toString(), "Operator" to signal.operatorName)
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
    return TestResult("Signal Analysis", passed, qualityScore, "${if (isVirtual) "vCarrier" else signal.technology} ${signal.technology}: RSRP ${signal.rsrp}dBm, SINR ${signal.sinr}dB, Op=${signal.operatorName}", metrics, System.currentTimeMillis() - startMs)
}
