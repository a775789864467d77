/*
 * Forwards a UDP send unchanged to ChazVpnService.relayUdpReplies from a suspend function.
 */
package app.mesh

import net.almelix.mesh.service.ChazVpnService
import java.net.DatagramSocket

internal suspend fun udpSendCoroutine(vpnService: ChazVpnService, host: String, socket: DatagramSocket, payload: ByteArray, port: Int) {
    ChazVpnService.relayUdpReplies(vpnService, host, socket, payload, port)
}
