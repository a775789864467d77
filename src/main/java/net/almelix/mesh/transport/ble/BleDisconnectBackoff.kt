/*
 * Removes one address from the transport's connectAttempted after a suspending delay.
 */
package net.almelix.mesh.transport.ble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Allows reconnection to [address] once the backoff has elapsed. */
internal class BleDisconnectBackoff(
    private val backoffMs: Long,
    private val transport: BleTransport,
    private val address: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends rather than blocks, so it must run inside a coroutine.
        delay(backoffMs)
        transport.connectAttempted.remove(address)
    }
}
