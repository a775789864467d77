package net.almelix.mesh.transport.ble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Allows another connection attempt to [addr] once the backoff has elapsed. */
internal class BleConnectBackoff(
    private val backoffMs: Long,
    private val transport: BleTransport,
    private val addr: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(backoffMs)
        transport.connectAttempted.remove(addr)
    }
}
