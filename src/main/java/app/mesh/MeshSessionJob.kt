package app.mesh

import android.util.Base64
import android.util.Log
import app.ai.AiMessage
import app.ai.StreamChunk
import app.mesh.ui.AiChatErrorLambda
import app.flow.FlowOperator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.net.Socket
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.transport.DiscoveredPeer
import net.almelix.mesh.transport.TransportProvider
import net.almelix.mesh.ui.AiChatActivity

class MeshSessionJob(
    private val kind: Int,
    private val index: Int = 0,
    private val payload: Any? = null,
    private val target: Any? = null,
    private val extra: Any? = null,
) {
    suspend fun run(): Any? = when (kind) {
        0 -> handshake(target as ChazMeshService, extra as DiscoveredPeer)
        1 -> TcpTunnelManager.serveConnection(payload as TcpTunnelManager, target as Socket, extra as String, index)
        2 -> streamReply(target as StringBuilder, extra as AiChatActivity, payload as StreamChunk)
        else -> {
            @Suppress("UNCHECKED_CAST")
            val source = payload as Flow<StreamChunk>
            FlowOperator(source, 9, AiChatErrorLambda(index, target as AiChatActivity, null))
                .collectLatest { chunk -> MeshSessionJob(2, index, chunk, extra, target).run() }
        }
    }

    private suspend fun handshake(service: ChazMeshService, peer: DiscoveredPeer) {
        val app = service.application as ChazApplication
        val e2ePub = service.e2eKeyStore?.publicKey
            ?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: ""
        val nodePubKeyPart = if (e2ePub.isNotEmpty()) "|e2e:$e2ePub" else ""
        val node = app.nodeId()
        val udp = app.udpEndpoint()
        val tcp = app.network().tcpServer().endpoint()
        val name = app.nodeName
        val hello = "CHAZ-HELLO|$node|$udp|$tcp|$name$nodePubKeyPart"
        val helloData: ByteArray = hello.toByteArray(Charsets.UTF_8)

        for (attempt in 1..5) {
            try {
                val prov = service.transports[peer.transportType] as TransportProvider?
                if (prov != null) {
                    val sent = prov.sendData(peer.peerId, helloData)
                    if (sent) {
                        service.notifyListeners("INFO", "Handshake sent to ${peer.nodeName} (attempt $attempt)")
                        return
                    }
                }
            } catch (e: Exception) {
                Log.d("CHAZ-MeshService", "Handshake attempt $attempt to ${peer.nodeName}: ${e.message}")
            }
            delay(2000L * attempt)
        }
        service.notifyListeners("WARN", "Handshake to ${peer.nodeName} failed after 5 attempts")
    }

    private suspend fun streamReply(builder: StringBuilder, activity: AiChatActivity, chunk: StreamChunk) {
        builder.append(chunk.text)
        withContext(Dispatchers.Main) {
            if (index == 0) activity.requestUpdate()
            activity.uiState.update { it.copy(isAiTyping = chunk.done) }
        }
        if (chunk.done) {
            val assistant = activity.aiAssistant
            val history = assistant.history
            history.add(AiMessage("assistant", builder.toString()))
            // Keep only the most recent turns
            while (history.size > assistant.maxTurns * 2) {
                history.removeAt(0)
            }
        }
    }
}
