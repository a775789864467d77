/*
 * Runs one mesh session task chosen by an integer kind. Kind 0 sends a hello handshake to a
 * discovered peer, kind 1 passes a socket to the tunnel manager's connection server, and any other
 * kind goes to stream handling.
 */
package app.mesh

import android.util.Base64
import android.util.Log
import kotlinx.coroutines.delay
import java.net.Socket
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.transport.DiscoveredPeer

class MeshSessionJob(
    private val kind: Int,
    private val index: Int = 0,
    private val payload: Any? = null,
    private val target: Any? = null,
    private val extra: Any? = null,
) {
    /**
     * Each branch casts the untyped constructor fields, so a kind paired with the wrong argument
     * types throws ClassCastException.
     */
    suspend fun run(): Any? = when (kind) {
        0 -> handshake(target as ChazMeshService, extra as DiscoveredPeer)
        1 -> TcpTunnelManager.serveConnection(payload as TcpTunnelManager, target as Socket, extra as String, index)
        else -> runStream(kind, index, payload, target, extra)
    }

    private suspend fun handshake(service: ChazMeshService, peer: DiscoveredPeer) {
        val app = service.application as ChazApplication
        val e2ePub = service.crypto?.getPublicKeyBytes()
            ?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: ""
        // Without a public key the e2e suffix is left out, so the hello carries only node,
        // endpoints and name.
        val nodePubKeyPart = if (e2ePub.isNotEmpty()) "|e2e:$e2ePub" else ""
        val node = app.nodeId
        val udp = app.udpEndpoint()
        val tcp = app.tcpEndpoint()
        val name = app.nodeName
        val hello = "CHAZ-HELLO|$node|$udp|$tcp|$name$nodePubKeyPart"
        // The hello is tagged once before the loop, so every attempt sends the same bytes.
        val helloData: ByteArray = service.vlanTag(hello.toByteArray(Charsets.UTF_8))

        for (attempt in 1..5) {
            try {
                // A missing transport, a false send result or an exception each count as a failed
                // attempt.
                val prov = service.transports[peer.transportType]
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
            // The wait grows by attempt (2, 4, 6, 8, then 10 seconds) and also follows the fifth
            // failure, so about 30 seconds pass before the warning.
            delay(2000L * attempt)
        }
        service.notifyListeners("WARN", "Handshake to ${peer.nodeName} failed after 5 attempts")
    }
}
