/*
 * Relays DNS queries from the tunnel to a gateway and manages TCP tunnels to mesh peers. A DNS
 * query goes out over a fresh UDP socket, and the gateway's answer is wrapped in a UDP packet and
 * written back into the tunnel. Accepted local TCP connections go to the tunnel manager. Inbound
 * tunnel requests open a loopback connection, register the session in the manager's tunnels map,
 * announce acceptance and pump data. They send a rejection instead if any step fails.
 */
package app.mesh

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.almelix.mesh.network.GatewayRelayServer
import net.almelix.mesh.service.ChazVpnService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

// ── DNS Relay ──────────────────────────────────────────────────────────────

internal suspend fun relayDnsQuery(vpnService: ChazVpnService, query: ByteArray, srcIp: ByteArray, dstIp: ByteArray, srcPort: Int, dstPort: Int) {
    try {
        val socket = DatagramSocket()
        val respBuf = ByteArray(4096)
        val respPacket = DatagramPacket(respBuf, respBuf.size)
        try {
            vpnService.protect(socket)
            // With a 5-second timeout, receive throws when the gateway is silent. The outer catch
            // then only logs, and nothing is written back to the tunnel.
            socket.soTimeout = 5000

            val gwAddr = InetAddress.getByName(vpnService.gatewayIp)
            val outPacket = DatagramPacket(query, query.size, gwAddr, GatewayRelayServer.DNS_PORT)
            socket.send(outPacket)

            socket.receive(respPacket)
        } finally {
            socket.close()
        }

        // Trims the 4096-byte buffer to what arrived: a 120-byte answer yields a 120-byte payload.
        val resp = respBuf.copyOf(respPacket.length)
        val responsePacket = ChazVpnService.buildUdpPacket(srcIp, dstIp, srcPort, dstPort, resp)
        vpnService.writeToTun(responsePacket)
        // Counts the whole built packet, not only the DNS payload in resp.
        vpnService.downloadBytes.addAndGet(responsePacket.size.toLong())
        Log.d("CHAZ-VPN", "DNS resolved via gateway (${query.size} -> ${resp.size})")
    } catch (e: Exception) {
        Log.d("CHAZ-VPN", "DNS relay failed: ${e.message}")
    }
}

// ── Mesh Tunnel ────────────────────────────────────────────────────────────

/**
 * Listens for inbound tunnel connections on [localPort] and routes traffic
 * to the [peerId] mesh node on [remotePort].
 */
internal suspend fun listenForTunnels(
    scope: CoroutineScope,
    manager: TcpTunnelManager,
    server: java.net.ServerSocket,
    localPort: Int,
    peerId: String,
    remotePort: Int,
) {
    try {
        // Closing the server makes accept throw IOException. The loop breaks there only once
        // running is false; otherwise the condition rechecks isClosed.
        while (manager.running && !server.isClosed) {
            try {
                val socket = server.accept()
                socket.tcpNoDelay = true
                // Each connection gets its own coroutine, so a slow handler never stalls accept.
                scope.launch { manager.handleConnection(socket, peerId, remotePort) }
            } catch (e: java.io.IOException) {
                if (!manager.running) break
            }
        }
    } catch (e: Exception) {
        Log.e("CHAZ-Tunnel", "Listener on port $localPort failed: ${e.message}")
    }
}

/**
 * Connects an inbound tunnel to localhost:[remotePort] and reports
 * acceptance ("CHAZ-TNL|A|...") or rejection ("CHAZ-TNL|R|...") to [peerId].
 */
internal suspend fun connectTunnel(
    manager: TcpTunnelManager,
    peerId: String,
    tunnelId: String,
    remotePort: Int,
) {
    try {
        val socket = java.net.Socket(
            InetAddress.getLoopbackAddress(),
            remotePort
        )
        socket.tcpNoDelay = true
        val session = TunnelSession(
            tunnelId = tunnelId,
            peerId = peerId,
            localPort = remotePort,
            socket = socket,
            state = TunnelState.ACTIVE,
            direction = TunnelDirection.INBOUND,
        )
        // The session is registered before the accept message goes out, so peer traffic answering
        // it can find the tunnel.
        manager.tunnels[tunnelId] = session

        // Send accept.
        manager.sender.sendToPeer(peerId, "CHAZ-TNL|A|$tunnelId|\n".toByteArray())

        Log.i("CHAZ-Tunnel", "Tunnel $tunnelId connected to localhost:$remotePort")

        // Pump data for the session.
        manager.pumpTunnel(session)
    } catch (e: Exception) {
        Log.w("CHAZ-Tunnel", "Failed to connect tunnel $tunnelId to localhost:$remotePort: ${e.message}")
        // Any exception in the try, including from sendToPeer or pumpTunnel, produces this
        // rejection.
        manager.sender.sendToPeer(peerId, "CHAZ-TNL|R|$tunnelId|connect_failed|\n".toByteArray())
    }
}
