package app.mesh

import android.util.Base64
import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Remote-access tunnels: a local TCP port whose connections are carried to a mesh peer as CHAZ-TNL
 * messages, the peer connecting each one to its own localhost port (listenForTunnels / connectTunnel).
 * `O|id|port|` opens, `A|id|` accepts, `R|id|connect_failed|` refuses, `D|id|base64|` carries bytes,
 * `C|id|` closes.
 */
class TcpTunnelManager(private val scope: CoroutineScope, val sender: Sender) {

    /** How CHAZ-TNL messages reach a peer */
    fun interface Sender {
        suspend fun sendToPeer(peerId: String, data: ByteArray): Boolean
    }

    companion object {
        suspend fun serveConnection(manager: TcpTunnelManager, socket: Socket, peerId: String, remotePort: Int) =
            manager.handleConnection(socket, peerId, remotePort)
    }

    @Volatile var running = true
    val tunnels = ConcurrentHashMap<String, TunnelSession>()
    private val servers = ConcurrentHashMap<Int, ServerSocket>()

    /**
     * Listens on [localPort] of this device's loopback; each connection to it is carried to localhost:[remotePort] on [peerId].
     * A port this manager already listens on stays as it is (Remote Access reopens its saved tunnels on each bind).
     */
    fun openTunnel(remotePort: Int, localPort: Int, peerId: String) {
        if (servers[localPort]?.isClosed == false) return
        val server = ServerSocket(localPort, 50, InetAddress.getLoopbackAddress())
        servers[localPort] = server
        scope.launch { listenForTunnels(this, this@TcpTunnelManager, server, localPort, peerId, remotePort) }
    }

    /** Stops listening on [localPort] (Remote Access closes a tunnel). */
    fun closeTunnel(localPort: Int) {
        servers.remove(localPort)?.let { runCatching { it.close() } }
    }

    fun stop() {
        running = false
        servers.values.forEach { runCatching { it.close() } }
        tunnels.values.forEach { runCatching { it.socket.close() } }
        servers.clear()
        tunnels.clear()
    }

    /** An accepted local connection: asks the peer to open its side, then pumps once it accepts. */
    suspend fun handleConnection(socket: Socket, peerId: String, remotePort: Int) {
        val session = TunnelSession(UUID.randomUUID().toString().take(8), peerId, socket.localPort, socket,
            TunnelState.CONNECTING, TunnelDirection.OUTBOUND)
        tunnels[session.tunnelId] = session
        sender.sendToPeer(peerId, "CHAZ-TNL|O|${session.tunnelId}|$remotePort|\n".toByteArray())
        if (withTimeoutOrNull(15_000) { session.ackDeferred.await() } == true) {
            session.state = TunnelState.ACTIVE
            pumpTunnel(session)
        } else {
            Log.w("CHAZ-Tunnel", "Tunnel ${session.tunnelId} to $peerId:$remotePort refused")
            tunnels.remove(session.tunnelId)
            socket.close()
        }
    }

    /** Local socket to the peer as D messages until either end closes. */
    suspend fun pumpTunnel(session: TunnelSession) {
        val buffer = ByteArray(16 * 1024)
        try {
            val input = session.socket.getInputStream()
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                session.bytesSent.addAndGet(count.toLong())
                val data = Base64.encodeToString(buffer, 0, count, Base64.NO_WRAP)
                // Bytes the peer did not get end the tunnel, so the stream never skips any
                if (!sender.sendToPeer(session.peerId, "CHAZ-TNL|D|${session.tunnelId}|$data|\n".toByteArray())) break
            }
        } catch (e: IOException) {
            // socket closed
        }
        session.state = TunnelState.CLOSED
        if (tunnels.remove(session.tunnelId) != null) sendClose(session)
        session.socket.close()
    }

    private suspend fun sendClose(tunnel: TunnelSession) {
        sender.sendToPeer(
            tunnel.peerId,
            "CHAZ-TNL|C|${tunnel.tunnelId}|\n".toByteArray()
        )
    }

    /** A CHAZ-TNL message that arrived from [peerId], split at '|'. */
    fun onMessage(peerId: String, parts: List<String>) {
        if (parts.size < 3) return
        val session = tunnels[parts[2]]
        when (parts[1]) {
            "O" -> parts.getOrNull(3)?.toIntOrNull()?.let { port ->
                scope.launch { connectTunnel(this@TcpTunnelManager, peerId, parts[2], port) }
            }
            "A" -> session?.ackDeferred?.complete(true)
            "R" -> session?.ackDeferred?.complete(false)
            "D" -> if (session != null && parts.size > 3) {
                val data = runCatching { Base64.decode(parts[3], Base64.NO_WRAP) }.getOrNull() ?: return
                session.bytesReceived.addAndGet(data.size.toLong())
                runCatching { session.socket.getOutputStream().write(data) }
            }
            "C" -> tunnels.remove(parts[2])?.let { it.state = TunnelState.CLOSED; runCatching { it.socket.close() } }
        }
    }
}
