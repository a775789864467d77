package net.almelix.mesh.routing

import android.util.Log
import app.router.AnnouncedRoute
import app.router.RouteAnnouncement
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.almelix.mesh.config.ChazConfig
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportType

/**
 * CHAZ Mesh — Router
 *
 * Keeps the route table (known peers, next hops, hop counts, quality scores),
 * exchanges route announcements with direct peers, deduplicates flooded
 * messages and periodically drops stale peers and routes.
 */
class MeshRouter(val nodeId: String, val nodeName: String, private val config: ChazConfig) {

    // ── State ────────────────────────────────────────────────────────

    private val _routes = ConcurrentHashMap<String, RouteEntry>()

    /**
     * Neighbours reached without an intermediate hop, keyed by peer id; their lastSeenMs decides
     * when evaluateRoutes drops them.
     */
    private val _directPeers = ConcurrentHashMap<String, DirectPeerInfo>()

    /**
     * Set once in init and only read afterwards.
     */
    private var _meshIp: String = ""

    /**
     * Copied into every announcement this node builds; changed only through setGateway.
     */
    private var _isGateway: Boolean = false

    /**
     * Holds snapshot copies of the route table, so collectors never see the live concurrent map
     * change under them.
     */
    private val _routeTableFlow = MutableStateFlow<Map<String, RouteEntry>>(emptyMap())
    val routeTableFlow: StateFlow<Map<String, RouteEntry>> = _routeTableFlow.asStateFlow()

    private val _peerCountFlow = MutableStateFlow(0)
    val peerCountFlow: StateFlow<Int> = _peerCountFlow.asStateFlow()

    // Callback for route table changes
    var onRouteTableChanged: (() -> Unit)? = null

    /**
     * SupervisorJob keeps a failure in one launched loop from cancelling the scope's other
     * children.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var routeEvalJob: Job? = null
    private var announceJob: Job? = null

    // Flood dedup — prevents re-forwarding the same message
    private val floodSeen = ConcurrentHashMap<String, Long>()  // msgHash → timestamp

    init {
        // Derives the mesh address from the node id: the hash is masked to 0..255, 0 and 1 are
        // lifted to 2 and 3, and 255 is capped at 254, so the last octet stays within 2..254 (for
        // example a masked value of 1 gives "prefix.3"). Different ids can land on the same octet.
        _meshIp = "${config.meshIpPrefix}.${nodeId.hashCode().and(0xFF).let { if (it < 2) it + 2 else minOf(it, 254) }}"
        Log.i("CHAZ-Router", "MeshRouter initialized: nodeId=$nodeId, meshIp=$_meshIp")
    }

    // ── Getters ──────────────────────────────────────────────────────

    fun getRoutes(): Map<String, RouteEntry> = _routes.toMap()
    fun getDirectPeers(): Map<String, DirectPeerInfo> = _directPeers.toMap()
    fun getMeshIp(): String = _meshIp
    fun isGateway(): Boolean = _isGateway

    // ── Lifecycle ────────────────────────────────────────────────────

    fun start() {
        // Each evaluation runs at once and then waits, so the first cleanup happens right at start
        // rather than one interval later.
        routeEvalJob = scope.launch {
            while (isActive) { evaluateRoutes(); delay(config.effectiveRouteEvalMs) }
        }
        Log.i("CHAZ-Router", "Router started with ${config.effectiveRouteEvalMs}ms eval interval (profile: ${config.powerProfile})")
    }

    fun stop() {
        // Cancels only the loops; the scope itself stays usable, and the maps are cleared right
        // after, so routes learned before stop do not survive a restart.
        routeEvalJob?.cancel()
        announceJob?.cancel()
        _routes.clear()
        _directPeers.clear()
        Log.i("CHAZ-Router", "Router stopped")
    }

    // ── Peer Management ──────────────────────────────────────────────

    fun addDirectPeer(
        peerId: String, peerName: String, meshIp: String,
        transportType: TransportType, linkQuality: LinkQuality, isGateway: Boolean = false
    ) {
        // lastSeenMs is left to its default, so re-adding an existing peer also resets its
        // staleness clock.
        val peerInfo = DirectPeerInfo(peerId, peerName, meshIp, transportType, linkQuality, isGateway = isGateway)
        _directPeers[peerId] = peerInfo

        val score = linkQuality.qualityScore()
        // A direct peer always gets a one-hop route with itself as next hop, replacing any learned
        // multi-hop route to the same id.
        _routes[peerId] = RouteEntry(
            destinationId = peerId, destinationName = peerName, nextHopId = peerId,
            nextHopName = peerName, hopCount = 1, linkQuality = linkQuality,
            qualityScore = score, transportType = transportType, meshIp = meshIp,
            isGateway = isGateway
        )
        updateFlows()
        Log.i("CHAZ-Router", "Direct peer added: $peerName ($peerId) via ${transportType.displayName}")
    }

    fun removePeer(peerId: String) {
        _directPeers.remove(peerId)
        _routes.remove(peerId)
        // Routes learned through this peer go too, since their next hop is no longer reachable.
        _routes.entries.removeIf { it.value.nextHopId == peerId }
        updateFlows()
        Log.i("CHAZ-Router", "Peer removed: $peerId")
    }

    fun updateLinkQuality(peerId: String, quality: LinkQuality) {
        val peer = _directPeers[peerId]
        // Refreshes lastSeenMs, so regular quality reports keep a peer from being timed out by
        // evaluateRoutes.
        if (peer != null) _directPeers[peerId] = peer.copy(linkQuality = quality, lastSeenMs = System.currentTimeMillis())
        val route = _routes[peerId]
        // Only the direct route to this peer takes the new quality; a route to the same id through
        // another hop is left as it is.
        if (route != null && route.nextHopId == peerId) _routes[peerId] = route.copy(linkQuality = quality, qualityScore = quality.qualityScore(), lastUpdatedMs = System.currentTimeMillis())
    }

    // ── Route Announcements ──────────────────────────────────────────

    fun processRouteAnnouncement(fromPeerId: String, announcement: RouteAnnouncement) {
        // Announcements from nodes that are not direct peers are ignored, because the peer's link
        // quality is needed for the score below.
        val fromPeer = _directPeers[fromPeerId] ?: return
        var routesChanged = false
        // The announcing peer's own gateway flag marks its direct route
        _routes[fromPeerId]?.takeIf { it.hopCount == 1 && it.isGateway != announcement.isGateway }?.let {
            _routes[fromPeerId] = it.copy(isGateway = announcement.isGateway)
            routesChanged = true
        }

        for (route in announcement.routes) {
            // Skips routes back to this node, so it never installs a route to itself.
            if (route.destinationId == nodeId) continue
            // The receiver adds its own hop to the advertised count; with maxHops 5, a route
            // announced at 5 hops becomes 6 and is dropped.
            val newHopCount = route.hopCount + 1
            if (newHopCount > config.maxHops) continue

            // Each hop scales the score by 0.85 and by the quality of the link to the announcer;
            // an advertised 0.8 over a link scoring 0.9 becomes 0.8 × 0.85 × 0.9 = 0.612.
            val calculatedQuality = route.qualityScore * 0.85f * fromPeer.linkQuality.qualityScore()
            val existingRoute = _routes[route.destinationId]

            val shouldUpdate = when {
                existingRoute == null -> true
                existingRoute.nextHopId == fromPeerId -> true // its next hop still announces it: refreshed
                // A better route must beat the current one by more than 10 percent; against an
                // existing 0.5 it needs above 0.55, so small fluctuations do not flip next hops.
                calculatedQuality > existingRoute.qualityScore * 1.1f -> true
                // A shorter path may win with slightly lower quality, down to 90 percent of the
                // current score (above 0.45 against 0.5).
                newHopCount < existingRoute.hopCount && calculatedQuality > existingRoute.qualityScore * 0.9f -> true
                else -> false
            }

            if (shouldUpdate) {
                // A rebuilt entry takes RouteEntry's default lastUpdatedMs, and that refresh is
                // what keeps learned routes alive in evaluateRoutes.
                _routes[route.destinationId] = RouteEntry(
                    destinationId = route.destinationId, destinationName = route.destinationName,
                    nextHopId = fromPeerId, nextHopName = fromPeer.peerName, hopCount = newHopCount,
                    linkQuality = fromPeer.linkQuality, qualityScore = calculatedQuality,
                    transportType = fromPeer.transportType, meshIp = route.destinationIp,
                    isGateway = route.isGateway
                )
                routesChanged = true
            }
        }

        // Flows are refreshed on every announcement, but the callback fires only when an entry was
        // actually replaced.
        updateFlows()
        if (routesChanged) onRouteTableChanged?.invoke()
    }

    /** This node's announcement; for [toPeerId], without the routes through that peer to other nodes (split horizon) */
    fun buildRouteAnnouncement(toPeerId: String? = null): RouteAnnouncement {
        // With a null toPeerId every route passes. Otherwise routes whose next hop is that peer
        // are left out, except the route to the peer itself. Hop counts are sent as stored; the
        // receiver adds one.
        val routes = _routes.values.filter { it.nextHopId != toPeerId || it.destinationId == toPeerId }.map { route ->
            AnnouncedRoute(route.destinationId, route.destinationName, route.meshIp,
                route.hopCount, route.qualityScore, route.isGateway, setOf(1))
        }
        // Latitude and longitude are zero here, so serializeAnnouncement writes no L: segment for
        // this announcement.
        return RouteAnnouncement(nodeId, nodeName, getMeshIp(), routes, _isGateway, System.currentTimeMillis(), 0.0, 0.0, 0f, "")
    }

    // ── Flood Deduplication ──────────────────────────────────────────

    /** Check if a flood message hash was already seen (prevents re-forwarding) */
    fun isFloodDuplicate(msgHash: String): Boolean {
        val now = System.currentTimeMillis()
        // Cleanup old entries
        if (floodSeen.size > 400) {
            // Entries older than 60 seconds are pruned only once more than 400 hashes are held, so
            // a hash counts as a duplicate until such a cleanup removes it.
            floodSeen.entries.removeIf { now - it.value > 60_000 }
        }
        // putIfAbsent records the hash on first sight and returns null (not a duplicate); any
        // later call with the same hash gets the stored timestamp back and reports true.
        return floodSeen.putIfAbsent(msgHash, now) != null
    }

    // ── Routing Queries ──────────────────────────────────────────────

    fun getRoute(destinationId: String): RouteEntry? = _routes[destinationId]
    /**
     * Linear scan; if several routes share an address, the first one the map iterates wins.
     */
    fun getRouteByIp(meshIp: String): RouteEntry? = _routes.values.find { it.meshIp == meshIp }

    fun getBestGateway(): RouteEntry? {
        // Returns null when no route is marked as a gateway; on equal scores, the first one
        // encountered is kept.
        return _routes.values
            .filter { it.isGateway }
            .maxByOrNull { it.qualityScore }
    }

    fun setGateway(enabled: Boolean) {
        _isGateway = enabled
        Log.i("CHAZ-Router", "Gateway ${if (enabled) "enabled" else "disabled"}")
    }

    // ── Serialization ────────────────────────────────────────────────

    fun serializeAnnouncement(announcement: RouteAnnouncement): ByteArray {
        // Fields are separated by '|', and route sub-fields by ','. Every part ends with '|', so
        // the split when reading yields an empty last part, which the parser skips.
        val payload = buildString {
            append("CHAZ-ROUTE|")
            append("${escapeField(announcement.sourceId)}|")
            append("${escapeField(announcement.sourceName)}|")
            append("${announcement.sourceIp}|")
            append("${if (announcement.isGateway) "1" else "0"}|")
            // GPS coordinates: prefix with L:
            if (announcement.latitude != 0.0 || announcement.longitude != 0.0) {
                // The accuracy is written as a third value, and the reader needs all three values
                // before it takes any of them.
                append("L:${announcement.latitude},${announcement.longitude},${announcement.gpsAccuracy}|")
            }
            for (route in announcement.routes) {
                append("R:")
                append("${escapeField(route.destinationId)},")
                append("${escapeField(route.destinationName)},")
                append("${route.destinationIp},")
                append("${route.hopCount},")
                append("${route.qualityScore},")
                append(if (route.isGateway) "1" else "0")
                append("|")
            }
        }
        return payload.toByteArray(Charsets.UTF_8)
    }

    fun deserializeAnnouncement(data: ByteArray): RouteAnnouncement? {
        try {
            val payload = String(data, Charsets.UTF_8)
            // Data that does not begin with the expected tag is rejected before any splitting is
            // done.
            if (!payload.startsWith("CHAZ-ROUTE|")) return null

            val parts = payload.split("|")
            if (parts.size < 5) return null

            val sourceId = unescapeField(parts[1])
            val sourceName = unescapeField(parts[2])
            // The address is not unescaped here, matching the serializer, which writes it without
            // escaping.
            val sourceIp = parts[3]
            val isGateway = parts[4] == "1"

            var lat = 0.0; var lng = 0.0; var gpsAcc = 0f
            val routes = mutableListOf<AnnouncedRoute>()
            // Segments that start with neither L: nor R:, including the trailing empty one, are
            // skipped.
            for (i in 5 until parts.size) {
                val routeStr = parts[i]
                if (routeStr.startsWith("L:")) {
                    // GPS data
                    val locParts = routeStr.removePrefix("L:").split(",")
                    if (locParts.size >= 3) {
                        lat = locParts[0].toDoubleOrNull() ?: 0.0
                        lng = locParts[1].toDoubleOrNull() ?: 0.0
                        gpsAcc = locParts[2].toFloatOrNull() ?: 0f
                    }
                } else if (routeStr.startsWith("R:")) {
                    val routeParts = routeStr.removePrefix("R:").split(",")
                    // Route segments with fewer than six values are dropped. A hop count that
                    // cannot be parsed becomes 1, and a score that cannot be parsed becomes 0.
                    if (routeParts.size >= 6) {
                        routes.add(AnnouncedRoute(
                            unescapeField(routeParts[0]), unescapeField(routeParts[1]), routeParts[2],
                            routeParts[3].toIntOrNull() ?: 1,
                            routeParts[4].toFloatOrNull() ?: 0f,
                            routeParts[5] == "1", setOf(1)
                        ))
                    }
                }
            }

            // The timestamp is the time of receipt, since the wire format carries none.
            return RouteAnnouncement(
                sourceId, sourceName, sourceIp, routes, isGateway, System.currentTimeMillis(),
                lat, lng, gpsAcc, ""
            )
        } catch (e: Exception) {
            // Any parsing exception is logged and turned into a null result instead of reaching
            // the caller.
            Log.e("CHAZ-Router", "Failed to deserialize announcement: ${e.message}")
        }
        return null
    }

    /** Ids and names go with '%', '|' and ',' as %25, %7C and %2C, so they never split the fields around them */
    private fun escapeField(value: String) = value.replace("%", "%25").replace("|", "%7C").replace(",", "%2C")

    /**
     * Reverses escapeField, with %25 decoded last so that an escaped literal such as "%252C" comes
     * back as "%2C" and not as ",".
     */
    private fun unescapeField(value: String) = value.replace("%2C", ",").replace("%7C", "|").replace("%25", "%")

    // ── Internal ─────────────────────────────────────────────────────

    private fun evaluateRoutes() {
        val now = System.currentTimeMillis()
        // The stale peers are collected first and removed afterwards, so removePeer does not
        // change the map while it is being filtered.
        val staleDirect = _directPeers.filter { now - it.value.lastSeenMs > config.routeTimeoutMs }
        staleDirect.keys.forEach { removePeer(it) }
        // This also drops learned routes whose next hop still lives but has stopped announcing
        // them.
        _routes.entries.removeIf { now - it.value.lastUpdatedMs > config.routeTimeoutMs }
        // Update direct peer quality scores without overwriting timestamps
        for ((peerId, peer) in _directPeers) {
            // Only the direct route takes the link's quality (a route through another hop keeps its own),
            // and only while no other thread has refreshed it since
            val route = _routes[peerId]?.takeIf { it.nextHopId == peerId } ?: continue
            // The conditional replace writes only if the entry is unchanged since it was read, so
            // a concurrent updateLinkQuality or announcement is not overwritten.
            val newScore = peer.linkQuality.qualityScore()
            // Preserve lastUpdatedMs for staleness check
            _routes.replace(peerId, route, route.copy(linkQuality = peer.linkQuality, qualityScore = newScore, lastUpdatedMs = route.lastUpdatedMs))
        }
        updateFlows()
    }

    private fun updateFlows() {
        // Copies the current maps into the flows; removePeer and announcement processing both go
        // through here.
        _routeTableFlow.value = _routes.toMap()
        _peerCountFlow.value = _directPeers.size
    }

    /**
     * lastSeenMs defaults to the creation time and is refreshed only by updateLinkQuality.
     */
    data class DirectPeerInfo(
        val peerId: String, val peerName: String, val meshIp: String,
        val transportType: TransportType, val linkQuality: LinkQuality,
        val lastSeenMs: Long = System.currentTimeMillis(),
        val isGateway: Boolean = false,
        var deviceInfo: String = ""
    )



}
