package net.almelix.mesh.ui

import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.transport.TransportProvider
import net.almelix.mesh.transport.TransportType

/**
 * Broadcasts a payload over every registered transport, ignoring failures.
 */
internal suspend fun broadcastToAll(service: ChazMeshService, bytes: ByteArray) {
  service.transports.forEach { (_, provider) ->
    try {
      provider.broadcastData(bytes)
    } catch (_: Exception) {
      // keep going with the remaining transports
    }
  }
}

/**
 * Reports the router's peers for the given transport type and sends a test ping to each of them.
 * Falls back to the transport's own peer count when the router knows no peers for it.
 */
internal suspend fun sendPings(activity: TransportTestActivity, provider: TransportProvider, type: TransportType) {
  try {
    val service = activity.meshService
    val router = service?.router
    val directPeers = if (service != null && router != null) {
      router.getDirectPeers().values.filter { it.transportType == type }
    } else {
      emptyList()
    }
    val transportPeers = provider.getConnectedPeers()

    if (directPeers.isEmpty()) {
      if (transportPeers.isNotEmpty()) {
        val hopOnlyHint = "${type.displayName}: ${transportPeers.size} transport peer(s), awaiting route"
        activity.log("🟡 $hopOnlyHint")
      } else {
        activity.log("🟡 ${type.displayName}: Active, no peers yet. Ensure other device has ${type.displayName} enabled.")
      }
      return
    }

    val info = "${type.displayName}: ${directPeers.size} peer(s) connected via router"
    activity.log("✅ $info")

    directPeers.forEach { peer ->
      val qualityScore = peer.linkQuality.qualityScore()
      activity.log("   ├ ${peer.peerName}: ${(qualityScore * 100).toInt()}% quality")

      val sentByDeviceId = activity.meshService?.router?.nodeId
      val pingPayload = "CHAZ-PING|$sentByDeviceId|${System.currentTimeMillis()}"
      val sent = activity.meshService?.deliverPayload(peer.peerId, pingPayload)
      activity.log("   ├ Ping sent: ${if (sent == true) "YES" else "FAILED"}")
    }
  } catch (e: Exception) {
    activity.log("❌ ${type.displayName}: Error — ${e.message}")
  }
}
