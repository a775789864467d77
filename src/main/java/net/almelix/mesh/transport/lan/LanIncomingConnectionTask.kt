package net.almelix.mesh.transport.lan

import java.net.Socket
import kotlinx.coroutines.CoroutineScope

/**
 * Bridges an accepted [Socket] to [LanTransport]'s incoming-connection handler.
 *
 * @param clientSocket Accepted client [Socket] from the LAN server.
 */
internal class LanIncomingConnectionTask(
    private val transport: LanTransport,
    private val clientSocket: Socket
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        transport.handleIncomingConnection(clientSocket)
    }
}
