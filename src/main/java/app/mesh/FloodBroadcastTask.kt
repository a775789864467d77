/*
 * Sends one text message to the whole mesh. The bytes are network-encrypted when a crypto layer is
 * present, and the route table decides the strategy. If any route is more than one hop away, the
 * message is wrapped in a CHAZ-FLOOD packet. That packet is broadcast on every transport and also
 * sent directly to each direct peer. Otherwise each direct peer gets the plain message through
 * deliverPayload, and the encrypted frame is broadcast on every transport. Either way the result
 * is reported to the service listeners as an INFO line.
 */
package app.mesh

import android.util.Base64
import android.util.Log
import java.security.MessageDigest
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.service.ChazMeshService

/**
 * Broadcast to every mesh peer. When multi-hop nodes are reachable the
 * message is sent as a CHAZ-FLOOD packet; otherwise it is delivered to each
 * direct peer and broadcast over every transport.
 */
internal class FloodBroadcastTask(
    private val message: String,
    private val service: ChazMeshService
) {
    suspend fun run() {
        val transports = service.transports
        var data = message.toByteArray(Charsets.UTF_8)
        // With no crypto configured, the UTF-8 bytes are sent unencrypted.
        data = service.crypto?.encryptNetwork(data) ?: data

        val directPeers = service.router?.getDirectPeers() ?: emptyMap()
        val reachable = service.router?.getRoutes() ?: emptyMap()

        var sentCount = 0
        var failCount = 0

        // An empty or null route table counts as having no multi-hop routes, so the direct branch
        // is taken.
        val hasMultiHop = reachable.values.any { it.hopCount > 1 }
        if (hasMultiHop) {
            val app = service.application as ChazApplication
            val myId = app.nodeId
            val settings = app.configManager.config

            val encoded = Base64.encodeToString(data, Base64.NO_WRAP)
            // The id is the first 8 bytes of SHA-256 over "nodeId:millis:hashCode", written as 16
            // lowercase hex characters. The timestamp makes the same text sent twice produce
            // different ids.
            val msgHash = MessageDigest.getInstance("SHA-256")
                .digest("$myId:${System.currentTimeMillis()}:${message.hashCode()}".toByteArray(Charsets.UTF_8))
                .take(8).joinToString("") { "%02x".format(it) }

            // The TTL comes from relayMaxTtl in config. The payload is the encrypted bytes in
            // Base64, so it cannot contain a '|' that would break the field split.
            val floodMsg = "CHAZ-FLOOD|$myId|$msgHash|${settings.relayMaxTtl}|$encoded"
            service.router?.isFloodDuplicate(msgHash)
            val floodData = service.vlanTag(floodMsg.toByteArray(Charsets.UTF_8))

            for ((_, tp) in transports) {
                try {
                    tp.broadcastData(floodData)
                    sentCount++
                } catch (e: Exception) {
                    Log.w("CHAZ-MeshService", "Flood broadcast via ${tp.type.displayName}: ${e.message}")
                }
            }
            // One successful send per direct peer is enough
            for ((peerId, _) in directPeers) {
                for ((_, tp) in transports) {
                    // Transports are tried in map order until one sendData returns true.
                    // Exceptions are swallowed, and the next transport is tried.
                    try { if (tp.sendData(peerId, floodData)) break } catch (_: Exception) {}
                }
            }
            service.notifyListeners("INFO", "<<< FLOOD BROADCAST: ${reachable.size} reachable nodes (${directPeers.size} direct)")
        } else {
            for ((peerId, peer) in directPeers) {
                try {
                    // deliverPayload receives the original plaintext message, not the encrypted
                    // bytes.
                    val ok = service.deliverPayload(peerId, message)
                    if (ok) sentCount++ else failCount++
                } catch (e: Exception) {
                    failCount++
                    Log.w("CHAZ-MeshService", "Broadcast to ${peer.peerName} failed: ${e.message}")
                }
            }
            // The encrypted bytes are also broadcast on every transport, after the per-peer sends.
            // A transport failure is logged but not counted in failCount.
            val frame = service.vlanTag(data)
            for ((_, tp) in transports) {
                try { tp.broadcastData(frame) } catch (e: Exception) {
                    Log.w("CHAZ-MeshService", "Transport broadcast via ${tp.type.displayName}: ${e.message}")
                }
            }
            service.notifyListeners("INFO", "<<< BROADCAST: $sentCount sent, $failCount failed (${directPeers.size} peers)")
        }
    }
}
