package net.almelix.mesh.analytics

/** A single test result with metadata */
data class TestResult(
    val testName: String,
    val passed: Boolean,
    val score: Float = 0f,
    val details: String = "",
    val metrics: Map<String, String> = emptyMap(),
    val durationMs: Long = 0,
    val timestamp: Long = System.currentTimeMillis()
)
