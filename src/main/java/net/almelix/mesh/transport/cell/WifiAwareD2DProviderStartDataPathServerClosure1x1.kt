package net.almelix.mesh.transport.cell

import java.net.Socket

import kotlinx.coroutines.CoroutineScope

// Serves one accepted data-path client
internal class WifiAwareD2DProviderStartDataPathServerClosure1x1(
    private val provider: WifiAwareD2DProvider,
    private val client: Socket
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        provider.handleDataPathClient(client)
    }
}
