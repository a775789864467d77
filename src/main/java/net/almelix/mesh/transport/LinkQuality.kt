/*
 * Holds metrics for one transport link and combines bucketed latency, packet loss and clamped
 * signal strength into a single weighted score.
 */
package net.almelix.mesh.transport

/**
 * Link quality metrics for a transport connection
 */
data class LinkQuality(
    val signalStrength: Float = 0f,
    val latencyMs: Long = 0,
    val bandwidthBps: Long = 0,
    val packetLossRate: Float = 0f,
    val jitterMs: Long = 0,
    val rssi: Int = 0,
    val transportType: TransportType = TransportType.LAN
) {
    /** Compute a composite quality score (higher = better) */
    fun qualityScore(): Float {
        // Latency is bucketed rather than interpolated, so 30 ms scores 0.8.
        val latencyScore = when {
            latencyMs <= 10L -> 1.0f
            latencyMs <= 50L -> 0.8f
            latencyMs <= 100L -> 0.6f
            latencyMs <= 500L -> 0.3f
            else -> 0.1f
        }
        val lossScore = 1f - packetLossRate
        // Weights sum to 1, so with 30 ms latency, loss 0.1 and signal 0.5 the result is 0.24 +
        // 0.36 + 0.15 = 0.75.
        return latencyScore * 0.3f + lossScore * 0.4f + signalStrength.coerceIn(0f, 1f) * 0.3f
    }
}
