/*
 * Bridges the mesh to a Cursor-on-Target server over a plain or TLS socket. connect starts a
 * reconnect loop that opens the socket, then runs a keep-alive task and a receive task until the
 * connected flag is cleared. The keep-alive task writes this node's position and each mesh peer
 * with a non-zero position as CoT event XML every 30 seconds. The receive task splits the incoming
 * stream at each closing event tag and stores events from other uids in markers. All three
 * coroutines share the connected flag, and sendCot is synchronized so that writes from different
 * callers don't interleave.
 */
package tak

import android.content.Context
import android.util.Log
import net.almelix.mesh.config.ChazConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.service.ChazMeshService
import java.io.OutputStreamWriter
import java.net.Socket
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Holds one connection at a time, and each openSocket call replaces socket and writer; markers is
 * keyed by uid, so a later event for the same uid overwrites the earlier one.
 */
class TakBridge(private val context: Context, private val meshService: ChazMeshService) {

    private var socket: Socket? = null
    private var writer: OutputStreamWriter? = null
    /**
     * Cleared by a send error, a read error or end of stream; connectLoop polls it to decide when
     * to tear down and retry.
     */
    @Volatile var connected = false

    /**
     * Coroutines run on the IO dispatcher because the socket reads and writes block.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private var connectJob: Job? = null
    private var keepAliveJob: Job? = null
    private var receiveJob: Job? = null
    /**
     * Read by the periodic senders for the callsign prefix; it is stored before the host check, so
     * it is set even when connect returns early.
     */
    private var config: ChazConfig? = null

    // TAK peer markers (incoming CoT from other TAK clients)
    val markers = java.util.concurrent.ConcurrentHashMap<String, TakMarker>()

    /**
     * Formats times in UTC to the millisecond with a literal Z suffix, for the time, start and
     * stale attributes.
     */
    private val cotDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Launches the reconnect loop only when a host is set, and connectJob keeps that job; an empty
     * takServerHost logs a warning and starts nothing.
     */
    fun connect(config: ChazConfig) {
        this.config = config
        if (config.takServerHost.isEmpty()) {
            Log.w("CHAZ-TakBridge", "TAK connect skipped: no server host")
            return
        }
        connectJob = scope.launch { connectLoop(config) }
    }

    private suspend fun connectLoop(config: ChazConfig) {
        // Backoff doubles after each round up to 60 seconds, so waits run 5, 10, 20, 40, 60, 60
        // seconds, and a successful open resets it to 5.
        var delayMs = 5_000L
        while (true) {
            try {
                openSocket(config)
                // A successful connection resets the reconnect backoff
                delayMs = 5_000L

                keepAliveJob = scope.launch { keepAliveLoop() }
                receiveJob = scope.launch { receiveLoop() }

                // Polls every 5 seconds and leaves when connected is cleared or the socket reports
                // that it is not connected.
                while (true) {
                    val s = socket
                    if (!connected || s == null || !s.isConnected) break
                    delay(5_000)
                }
                Log.w("CHAZ-TakBridge", "TAK connection lost, reconnecting...")
            } catch (e: Exception) {
                Log.e("CHAZ-TakBridge", "TAK connect failed: ${e.message}")
            }
            // Teardown runs after both a lost connection and a failed open, so the old tasks are
            // cancelled and the socket is closed before the wait and the next attempt.
            connected = false
            keepAliveJob?.cancel()
            receiveJob?.cancel()
            runCatching { socket?.close() }
            delay(delayMs)
            delayMs = minOf(60_000L, delayMs * 2)
        }
    }

    /**
     * Takes a TLS socket from the default SSL factory when takTls is set, otherwise a plain TCP
     * socket; both connect immediately and throw on failure, which connectLoop catches.
     */
    private fun openSocket(config: ChazConfig) {
        socket = if (config.takTls) {
            SSLSocketFactory.getDefault().createSocket(config.takServerHost, config.takServerPort)
        } else {
            Socket(config.takServerHost, config.takServerPort)
        }
        // The server's certificate must name the configured host (checked at the handshake)
        (socket as? SSLSocket)?.run { sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" } }
        // With a 60-second read timeout a blocked read throws SocketTimeoutException, which
        // receiveLoop treats as a cue to recheck the flag, not as an error.
        socket?.soTimeout = 60_000
        writer = OutputStreamWriter(socket!!.getOutputStream(), Charsets.UTF_8)
        // connected is set only after the writer exists, so keepAliveLoop never starts against a
        // null writer.
        connected = true
        Log.i("CHAZ-TakBridge", "TAK connected to ${config.takServerHost}:${config.takServerPort} (TLS=${config.takTls})")
    }

    /**
     * Synchronized so each event and its newline are written as one unit; a missing writer drops
     * the event, and a write failure clears connected so that connectLoop reconnects.
     */
    @Synchronized
    private fun sendCot(xml: String) {
        try {
            val w = writer ?: return
            w.write(xml)
            w.write("\n")
            w.flush()
        } catch (e: Exception) {
            Log.w("CHAZ-TakBridge", "CoT send error: ${e.message}")
            connected = false
        }
    }

    /**
     * Ampersand is replaced first so the entities added by later steps aren't escaped twice, e.g.
     * a<b&c becomes a&lt;b&amp;c.
     */
    private fun escapeXml(value: String): String =
        value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")

    /**
     * Builds one single-line event with stale 120 seconds after time, so with the 30-second
     * keep-alive a position is resent about four times before it goes stale; only uid and callsign
     * are escaped, and the numbers use Double's toString.
     */
    private fun buildCotEvent(
        uid: String, callsign: String,
        lat: Double, lon: Double, hae: Double, ce: Double,
    ): String {
        val now = System.currentTimeMillis()
        val time = cotDateFormat.format(Date(now))
        val stale = cotDateFormat.format(Date(now + 120_000))
        return """<event uid="${escapeXml(uid)}" type="a-f-G-U-C" how="m-g" time="$time" start="$time" stale="$stale"><point lat="${lat}" lon="${lon}" hae="${hae}" ce="${ce}" le="999999.0"/><detail><contact callsign="${escapeXml(callsign)}"/><__group name="Cyan" role="Team Member"/></detail></event>"""
    }

    // -- Periodic tasks -------------------------------------------------------

    private suspend fun keepAliveLoop() {
        // Each round sends this node's position, then the peers, then sleeps; the flag is checked
        // only before a round.
        while (connected) {
            sendSelfPosition()
            sendPeerMarkers()
            delay(30_000)
        }
    }

    private fun sendPeerMarkers() {
        val prefix = config?.takCallsignPrefix ?: "CHAZ"
        // toMap iterates over a copy, so the mesh service can update peer locations while this
        // loop runs; peers with both coordinates exactly 0.0 are skipped.
        for ((deviceId, loc) in meshService.peerLocations.toMap()) {
            if (loc.latitude == 0.0 && loc.longitude == 0.0) continue
            // Peer uids use the CHAZ- prefix that parseCot skips, so if the server echoes these
            // events back they are not stored as markers.
            val cot = buildCotEvent(
                uid = "CHAZ-$deviceId",
                callsign = "$prefix-${loc.nodeName}",
                lat = loc.latitude, lon = loc.longitude,
                hae = 0.0, ce = 999999.0,
            )
            sendCot(cot)
        }
    }

    private fun sendSelfPosition() {
        val app = context.applicationContext as ChazApplication
        val loc = meshService.lastLocation
        val lat = loc?.latitude ?: 0.0
        val lon = loc?.longitude ?: 0.0
        val alt = loc?.altitude ?: 0.0
        // With no last location the event still goes out at 0.0, 0.0, altitude 0 and ce 999999.0.
        val accuracy = loc?.accuracy?.toDouble() ?: 999999.0
        val prefix = config?.takCallsignPrefix ?: "CHAZ"
        val cot = buildCotEvent(
            uid = "CHAZ-${app.nodeId}",
            callsign = "$prefix-${app.nodeName}",
            lat = lat, lon = lon, hae = alt, ce = accuracy,
        )
        sendCot(cot)
    }

    // -- Incoming CoT parser --------------------------------------------------

    private fun receiveLoop() {
        // Returns at once without a socket; the input is decoded as UTF-8, the same charset the
        // writer uses.
        val reader = socket?.getInputStream()?.bufferedReader(Charsets.UTF_8) ?: return
        val buffer = StringBuilder()
        val chunk = CharArray(4096)
        // Reads raw chunks, not lines, because events need not end in a newline; a timeout loops
        // back to the flag check, while any other error or end of stream (-1) clears connected.
        while (connected) {
            val count = try {
                reader.read(chunk)
            } catch (e: SocketTimeoutException) {
                continue
            } catch (e: Exception) {
                connected = false
                break
            }
            if (count < 0) {
                connected = false
                break
            }
            buffer.append(chunk, 0, count)
            // Hand each complete <event> element to the parser
            var end = buffer.indexOf("</event>")
            while (end >= 0) {
                val eventEnd = end + "</event>".length
                parseCot(buffer.substring(0, eventEnd))
                buffer.delete(0, eventEnd)
                end = buffer.indexOf("</event>")
            }
        }
    }

    /**
     * Pulls attributes with regexes, not an XML parser, using the first uid, type, lat, lon and
     * callsign match anywhere in the text. Events without a uid or a numeric lat and lon are
     * dropped, a missing callsign falls back to the uid, and a missing type becomes empty.
     */
    private fun parseCot(xml: String) {
        try {
            val uid = """uid="([^"]+)"""".toRegex().find(xml)?.groupValues?.get(1) ?: return
            val type = """type="([^"]+)"""".toRegex().find(xml)?.groupValues?.get(1) ?: ""
            val lat = """lat="([^"]+)"""".toRegex().find(xml)?.groupValues?.get(1)?.toDoubleOrNull() ?: return
            val lon = """lon="([^"]+)"""".toRegex().find(xml)?.groupValues?.get(1)?.toDoubleOrNull() ?: return
            val callsign = """callsign="([^"]+)"""".toRegex().find(xml)?.groupValues?.get(1) ?: uid

            // Uids with the CHAZ- prefix, which this bridge uses for its own events, are not
            // stored as markers.
            if (uid.startsWith("CHAZ-")) return

            // The timestamp is the local time of receipt, not the event's own time attribute.
            markers[uid] = TakMarker(uid, callsign, lat, lon, type, System.currentTimeMillis())
            Log.d("CHAZ-TakBridge", "TAK marker: $callsign ($uid) @ $lat,$lon type=$type")
        } catch (e: Exception) {
            Log.w("CHAZ-TakBridge", "CoT parse error: ${e.message}")
        }
    }
}
