/*
 * Calls cleanupExpiredLeases repeatedly, pausing CLEANUP_INTERVAL_MS between passes, until the
 * scope is cancelled. start() runs it as a child of the server job.
 */
package net.almelix.mesh.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Periodically removes expired leases while the scope is active
internal class DhcpLeaseCleanupLoop(
    private val server: ChazDhcpServer
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            server.cleanupExpiredLeases()
            delay(ChazDhcpServer.CLEANUP_INTERVAL_MS)
        }
    }
}
