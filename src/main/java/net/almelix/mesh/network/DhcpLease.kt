package net.almelix.mesh.network

/** An address handed to a client MAC by [ChazDhcpServer]. */
data class DhcpLease(
    val macAddress: String,
    val ipAddress: String,
    val hostname: String = "",
    val leaseDurationMs: Long = 3_600_000L,
    val grantedAtMs: Long = System.currentTimeMillis(),
    val isActive: Boolean = true
) {
    fun isExpired(): Boolean = System.currentTimeMillis() - grantedAtMs > leaseDurationMs
}
