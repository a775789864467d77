package app.mesh

import android.util.Log
import app.router.RouteInfo
import net.almelix.mesh.service.ChazMeshService

@Suppress("unused")
private suspend fun relayForwardTask(service: ChazMeshService, envelope: RouteInfo, nextHopId: String, meshPacket: ByteArray, destId: String, ttl: Int) {
        var forwarded = false
        val primary = service.transports[envelope.transportType]
        if (primary != null) {
                try {
                        forwarded = primary.sendData(nextHopId, meshPacket)
                } catch (e: Exception) {
                        // fall back to the other transports
                }
        }
        if (!forwarded) {
                for (provider in service.transports.values) {
                        if (provider == primary) continue
                        try {
                                if (provider.sendData(nextHopId, meshPacket)) {
                                        forwarded = true
                                        break
                                }
                        } catch (e: Exception) {
                                // try the next transport
                        }
                }
        }
        if (forwarded) {
                service.notifyListeners("INFO", ">>> RELAY FWD to ${destId.take(8)}... via ${nextHopId.take(8)}... (TTL=$ttl)")
        } else {
                Log.d("CHAZ-MeshService", "RELAY forward failed: nextHop $nextHopId unreachable")
        }
}
