/*
 * Binds the server port with broadcast enabled and publishes the socket to the server. It then
 * passes each received datagram to handleDhcpPacket until the scope is cancelled. start() runs it
 * inside the server job.
 */
package net.almelix.mesh.network

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

import java.net.DatagramPacket
import java.net.DatagramSocket

// Binds the server socket and handles incoming packets while the scope is active
internal class DhcpReceiveLoop(
    private val server: ChazDhcpServer
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val socket = DatagramSocket(ChazDhcpServer.MESH_DHCP_PORT)
            socket.broadcast = true
            server.serverSocket = socket

            Log.i(
                "CHAZ-DHCP",
                "DHCP server started on port ${ChazDhcpServer.MESH_DHCP_PORT}, pool: ${server.meshIpPrefix}.${server.poolStart}-${server.poolEnd}"
            )

            // One buffer is reused for every packet. packet.length limits each parse to the bytes
            // that arrived, and datagrams over 1024 bytes are cut short.
            val buffer = ByteArray(1024)
            while (scope.isActive) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    server.serverSocket?.receive(packet)
                    server.handleDhcpPacket(packet)
                } catch (e: Exception) {
                    // After stop() closes the socket, receive() throws, but the scope is already
                    // cancelled, so that expected error is not logged.
                    if (scope.isActive) {
                        Log.e("CHAZ-DHCP", "DHCP receive error: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("CHAZ-DHCP", "DHCP server failed to start: ${e.message}")
        }
    }
}
