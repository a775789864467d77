/*
 * Publishes this node's location and the mesh service's peer locations to a TAK server as CoT XML
 * over TLS or plain TCP, and keeps markers the server sends back. connect launches a retry loop on
 * an IO scope; once doConnect opens the socket, that loop starts a send loop that runs every 30
 * seconds and a read loop that splits the incoming stream into events. The volatile _connected
 * flag is shared by all three: the send path, the read loop or disconnect can clear it, and the
 * retry loop then closes the socket and reconnects with growing backoff. disconnect cancels the
 * scope itself, so later launches on it never run.
 */
package net.almelix.mesh.tak

import android.content.Context
import android.util.Log
import java.io.OutputStreamWriter
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.config.ChazConfig
import net.almelix.mesh.service.ChazMeshService

private const val TAG = "CHAZ-TakBridge"

/**
 * TAK Bridge Manager — publishes CHAZ peer locations to a TAK server as Cursor on Target (CoT) XML.
 * Supports TLS and plain TCP connections.
 *
 * Features:
 *   - Publishes own location as PLI (Position Location Information) every 30s
 *   - Publishes all known CHAZ peer locations as CoT events every 30s
 *   - Receives markers from the TAK server and keeps them in [takMarkers]
 *   - Auto-reconnect on connection loss
 */
class TakBridgeManager(
    private val context: Context,
    private val service: ChazMeshService
) {
    /**
     * SupervisorJob keeps a failure in one loop from cancelling its siblings.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val _takMarkers = ConcurrentHashMap<String, TakMarker>()
    /**
     * Each read returns a new copy, so callers never see the live map change under them.
     */
    val takMarkers: Map<String, TakMarker> get() = _takMarkers.toMap()

    private var socket: Socket? = null
    private var writer: OutputStreamWriter? = null
    @Volatile private var _connected: Boolean = false

    /**
     * Both checks are needed because a socket stays isConnected after the remote side closes; only
     * the read loop or a failed write notices that.
     */
    val isConnected: Boolean get() = _connected && socket?.isConnected == true

    private var config: ChazConfig? = null
    private var pliJob: Job? = null
    private var readJob: Job? = null
    private var reconnectJob: Job? = null

    /**
     * Produces millisecond UTC timestamps with a literal Z suffix, as CoT time attributes expect.
     */
    private val cotDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * The config is stored even when the host is empty, so the send path can still read the
     * callsign prefix.
     */
    fun connect(config: ChazConfig) {
        this.config = config
        if (config.takServerHost.isEmpty()) {
            Log.w(TAG, "TAK connect skipped: no server host")
            return
        }
        reconnectJob = scope.launch { connectWithRetry(config) }
    }

    fun disconnect() {
        _connected = false
        pliJob?.cancel()
        readJob?.cancel()
        reconnectJob?.cancel()
        try { writer?.close(); socket?.close() } catch (_: Exception) {}
        // Peer markers from the server are dropped with the link, so a stale map never outlives
        // the connection.
        writer = null; socket = null; _takMarkers.clear(); scope.cancel()
        Log.i(TAG, "TAK bridge disconnected")
    }

    private suspend fun connectWithRetry(config: ChazConfig) {
        // Backoff trace: waits 5 s, 10 s, 20 s, 40 s, then stays capped at 60 s until a connect
        // succeeds.
        var delay = 5000L
        while (true) {
            try {
                doConnect(config)
                delay = 5000L // reset on success
                startPliLoop()
                startReadLoop()
                // Block until connection drops
                while (_connected && socket?.isConnected == true) {
                    kotlinx.coroutines.delay(5000)
                }
                Log.w(TAG, "TAK connection lost, reconnecting...")
            } catch (e: Exception) {
                Log.e(TAG, "TAK connect failed: ${e.message}")
            }
            // Runs after both a lost link and a failed connect, so the old loops never write to or
            // read from a closed socket.
            _connected = false
            pliJob?.cancel()
            readJob?.cancel()
            runCatching { socket?.close() }
            kotlinx.coroutines.delay(delay)
            delay = (delay * 2).coerceAtMost(60_000L)
        }
    }

    private fun doConnect(config: ChazConfig) {
        // The default SSL factory validates the server chain against the platform's trust store.
        val sock: Socket = if (config.takTls) {
            SSLSocketFactory.getDefault()
                .createSocket(config.takServerHost, config.takServerPort)
        } else {
            Socket(config.takServerHost, config.takServerPort)
        }
        // The server's certificate must name the configured host (checked at the handshake)
        (sock as? SSLSocket)?.run { sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" } }
        // Reads block at most 60 s and then throw SocketTimeoutException, which the read loop
        // treats as silence.
        sock.soTimeout = 60_000
        socket = sock
        writer = OutputStreamWriter(sock.getOutputStream(), Charsets.UTF_8)
        // Set only after the writer exists, so the send loop never starts against a null writer.
        _connected = true
        Log.i(TAG, "TAK connected to ${config.takServerHost}:${config.takServerPort} (TLS=${config.takTls})")
    }

    private fun startPliLoop() {
        pliJob = scope.launch {
            while (_connected) {
                try {
                    // Send own location
                    sendSelfPli()
                    // Send peer locations
                    sendPeerPlis()
                } catch (e: Exception) {
                    Log.w(TAG, "PLI send error: ${e.message}")
                    // Only a lost link ends the loop; other errors are retried on the next 30 s
                    // cycle.
                    if (!isConnected) break
                }
                kotlinx.coroutines.delay(30_000)
            }
        }
    }

    private fun sendSelfPli() {
        val app = context.applicationContext as ChazApplication
        val loc = service.lastLocation
        // Without a fix the node is reported at 0,0 with a ce of 999999.0.
        val lat = loc?.latitude ?: 0.0
        val lon = loc?.longitude ?: 0.0
        val alt = loc?.altitude ?: 0.0
        val ce = loc?.accuracy?.toDouble() ?: 999999.0
        // With prefix "CHAZ" and node name "alpha" this yields callsign "CHAZ-alpha"; the uid
        // keeps the "CHAZ-" prefix that the read side uses to ignore echoes.
        val callsign = "${config?.takCallsignPrefix ?: "CHAZ"}-${app.nodeName}"
        val uid = "CHAZ-${app.nodeId}"

        val cot = buildPliCoT(uid, callsign, lat, lon, alt, ce)
        sendCoT(cot)
    }

    private fun sendPeerPlis() {
        val peerLocs = service.peerLocations
        val callsignPrefix = config?.takCallsignPrefix ?: "CHAZ"

        for ((peerId, peerLoc) in peerLocs) {
            // A peer at exactly 0,0 is treated as having no fix and is not sent.
            if (peerLoc.latitude == 0.0 && peerLoc.longitude == 0.0) continue
            val uid = "CHAZ-$peerId"
            val callsign = "$callsignPrefix-${peerLoc.nodeName}"
            val cot = buildPliCoT(uid, callsign, peerLoc.latitude, peerLoc.longitude, 0.0, 999999.0)
            sendCoT(cot)
        }
    }

    /**
     * The ampersand is replaced first so the entities added by later replacements are not escaped
     * again.
     */
    private fun xmlEscape(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")

    private fun buildPliCoT(uid: String, callsign: String, lat: Double, lon: Double, hae: Double, ce: Double): String {
        val now = System.currentTimeMillis()
        val time = cotDateFormat.format(Date(now))
        // At the 30 s send interval, an event stays fresh for about four cycles before the server
        // marks it stale.
        val stale = cotDateFormat.format(Date(now + 120_000)) // 2 min stale
        // Node names come from the mesh, so attribute values are escaped
        val safeUid = xmlEscape(uid)
        val safeCallsign = xmlEscape(callsign)

        return """<event uid="$safeUid" type="a-f-G-U-C" how="m-g" time="$time" start="$time" stale="$stale"><point lat="$lat" lon="$lon" hae="$hae" ce="$ce" le="999999.0"/><detail><contact callsign="$safeCallsign"/><__group name="Cyan" role="Team Member"/></detail></event>"""
    }

    /**
     * Serialises writes from any caller so two events never interleave on the stream.
     */
    @Synchronized
    private fun sendCoT(xml: String) {
        try {
            // Without a writer the event is silently dropped.
            val w = writer ?: return
            w.write(xml)
            w.write("\n")
            w.flush()
        } catch (e: Exception) {
            Log.w(TAG, "CoT send error: ${e.message}")
            // Clearing the flag makes the retry loop tear down and reconnect.
            _connected = false
        }
    }

    /**
     * Reads CoT events from the TAK server and records them as markers.
     */
    private fun startReadLoop() {
        readJob = scope.launch {
            try {
                val s = socket ?: return@launch
                val reader = s.getInputStream()?.bufferedReader(Charsets.UTF_8) ?: return@launch
                val buffer = StringBuilder()
                val buf = CharArray(4096)
                while (_connected) {
                    // A read that times out is a quiet server, not a lost link
                    val n = try { reader.read(buf) } catch (_: java.net.SocketTimeoutException) { continue }
                    if (n == -1) {
                        Log.w(TAG, "TAK server closed connection")
                        _connected = false; break
                    }
                    buffer.append(buf, 0, n)
                    while (true) {
                        // Framing trace: for a buffer holding "<event…>…</event><ev", the first
                        // event is cut at endIdx + 8 (the length of "</event>") and "<ev" waits
                        // for more data.
                        val endIdx = buffer.indexOf("</event>")
                        if (endIdx == -1) break
                        val eventXml = buffer.substring(0, endIdx + 8)
                        buffer.delete(0, endIdx + 8)
                        parseCoTEvent(eventXml)
                    }
                    // Caps memory when no closing tag arrives; a partial event is discarded.
                    if (buffer.length > 100_000) buffer.clear()
                }
            } catch (e: Exception) {
                if (_connected) { Log.w(TAG, "TAK read error: ${e.message}"); _connected = false }
            }
        }
    }

    private fun parseCoTEvent(xml: String) {
        try {
            // Each match takes the first occurrence of the attribute anywhere in the event,
            // including nested elements.
            val uidMatch = Regex("""uid="([^"]+)"""").find(xml)
            val uid = uidMatch?.groupValues?.get(1) ?: return
            val typeMatch = Regex("""type="([^"]+)"""").find(xml)
            val type = typeMatch?.groupValues?.get(1) ?: ""
            val latMatch = Regex("""lat="([^"]+)"""").find(xml)
            val lat = latMatch?.groupValues?.get(1)?.toDoubleOrNull() ?: return
            val lonMatch = Regex("""lon="([^"]+)"""").find(xml)
            val lon = lonMatch?.groupValues?.get(1)?.toDoubleOrNull() ?: return
            val callsignMatch = Regex("""callsign="([^"]+)"""").find(xml)
            // Events without a callsign are labelled by their uid.
            val callsign = callsignMatch?.groupValues?.get(1) ?: uid

            // Events whose uid starts with "CHAZ-" are ignored, which covers both this node's PLI
            // and the peer PLIs this bridge sends.
            if (uid.startsWith("CHAZ-")) return  // skip our own PLIs
            // Keyed by uid, so a repeated event replaces the earlier marker and refreshes its
            // timestamp.
            _takMarkers[uid] = TakMarker(
                uid = uid, callsign = callsign,
                latitude = lat, longitude = lon,
                type = type, lastUpdateMs = System.currentTimeMillis()
            )
            Log.d(TAG, "TAK marker: $callsign ($uid) @ $lat,$lon type=$type")
        } catch (e: Exception) { Log.w(TAG, "CoT parse error: ${e.message}") }
    }
}
