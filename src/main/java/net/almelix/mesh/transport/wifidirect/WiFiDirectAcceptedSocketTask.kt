package net.almelix.mesh.transport.wifidirect

import java.net.Socket
import kotlinx.coroutines.CoroutineScope

/** Routes an accepted P2P client [Socket] into the existing acceptor handling path. */
internal class WiFiDirectAcceptedSocketTask(
    private val transport: WiFiDirectTransport,
    private val client: Socket
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        transport.handleAcceptedSocket(client)
    }
}
