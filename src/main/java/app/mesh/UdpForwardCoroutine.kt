package app.mesh

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.launch
import net.almelix.mesh.network.GatewayRelayServer
import net.almelix.mesh.service.ChazVpnService

/**
 * VPN UDP: one protected socket per flow ([key]), its datagrams framed to the gateway's UDP relay on 19762;
 * the replies come back through [udpSendCoroutine]. Kind 1 is a mesh flow, with a shorter timeout.
 */
internal fun udpForwardCoroutine(vpnService: ChazVpnService, key: String, payload: ByteArray, destIp: ByteArray, destPort: Int, sourceIp: ByteArray, sourcePort: Int, kind: Int = 0) {
    try {
        var session = vpnService.udpSessions[key]
        if (session == null) {
            val datagramSocket = DatagramSocket()
            vpnService.protect(datagramSocket)
            datagramSocket.soTimeout = if (kind == 0) 15000 else 10000
            val readJob = vpnService.serviceScope.launch { udpSendCoroutine(vpnService, key, datagramSocket, sourceIp, sourcePort) }
            val udpSession = UdpSession(datagramSocket, sourceIp.copyOf(), sourcePort, destIp.copyOf(), destPort, readJob)
            session = vpnService.udpSessions.putIfAbsent(key, udpSession) ?: udpSession
        }
        session.lastActivity = System.currentTimeMillis()
        // Relay frame: 4-byte destination address, 2-byte big-endian port, then the payload.
        val frame = ByteArray(payload.size + 6)
        System.arraycopy(destIp, 0, frame, 0, 4)
        frame[4] = ((destPort shr 8) and 255).toByte()
        frame[5] = (destPort and 255).toByte()
        System.arraycopy(payload, 0, frame, 6, payload.size)
        session.socket.send(DatagramPacket(frame, frame.size, InetAddress.getByName(vpnService.gatewayIp), GatewayRelayServer.UDP_PORT))
        vpnService.tunBytesWritten += payload.size.toLong()
        ChazVpnService.totalRelayedBytes = vpnService.tunBytesWritten
    } catch (e: Exception) {
        Log.w("CHAZ-VPN", "${if (kind == 0) "UDP" else "Mesh UDP"} forward failed for $key: ${e.message}")
        vpnService.udpSessions.remove(key)?.let { removed ->
            removed.readJob?.cancel()
            runCatching { removed.socket.close() }
        }
    }
}
