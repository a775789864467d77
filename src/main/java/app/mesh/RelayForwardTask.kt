/*
 * Forwards a relayed mesh packet toward the next hop. The frame is tagged once. The transport
 * named in the route entry is tried first, and if it returns false or throws, every other
 * registered transport is tried in map order until one succeeds. The return value says whether any
 * send succeeded, and the outcome is reported to listeners or the log.
 */
package app.mesh

import android.util.Log
import net.almelix.mesh.routing.RouteEntry
import net.almelix.mesh.service.ChazMeshService

internal suspend fun relayForwardTask(service: ChazMeshService, envelope: RouteEntry, nextHopId: String, meshPacket: ByteArray, destId: String, ttl: Int): Boolean {
        var forwarded = false
        val frame = service.vlanTag(meshPacket)
        val primary = service.transports[envelope.transportType]
        if (primary != null) {
                try {
                        // An exception here leaves forwarded false, so the fallback loop below
                        // still runs.
                        forwarded = primary.sendData(nextHopId, frame)
                } catch (e: Exception) {
                        // fall back to the other transports
                }
        }
        if (!forwarded) {
                for (provider in service.transports.values) {
                        // The primary has already been tried, so it is skipped to avoid a
                        // duplicate send on it.
                        if (provider == primary) continue
                        try {
                                if (provider.sendData(nextHopId, frame)) {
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
        return forwarded
}
