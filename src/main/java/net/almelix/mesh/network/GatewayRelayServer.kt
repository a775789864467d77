package net.almelix.mesh.network

import android.util.Log
import java.io.Closeable
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val TAG = "CHAZ-Gateway"

/**
 * What a gateway node serves the VPN clients of the mesh (ChazVpnService on the other nodes):
 * the SOCKS5 proxy (no auth, CONNECT to an IPv4 address) on TCP 19760, the DNS relay on UDP 19761,
 * which asks the resolver [dnsServer] gives, and the UDP relay on UDP 19762, whose frames are
 * `[4-byte IPv4][2-byte port][payload]` both ways. A client on another host reaches no loopback
 * service of this node through them.
 */
class GatewayRelayServer(private val dnsServer: () -> Pair<String, Int>) {
    companion object {
        const val SOCKS_PORT = 19760
        const val DNS_PORT = 19761
        const val UDP_PORT = 19762
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val sockets = CopyOnWriteArrayList<Closeable>()
    private val udpFlows = ConcurrentHashMap<SocketAddress, DatagramSocket>()

    @Volatile var running = false
        private set

    fun start() {
        if (running) return
        try {
            val proxy = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(SOCKS_PORT)) }
            val dns = DatagramSocket(DNS_PORT)
            val udp = DatagramSocket(UDP_PORT)
            sockets.addAll(listOf(proxy, dns, udp))
            running = true
            scope.launch {
                while (isActive) {
                    val client = try { proxy.accept() } catch (e: Exception) { break }
                    launch { client.use { serveSocks(it) } }
                }
            }
            receiveLoop(dns) { packet -> relayDns(dns, packet.data.copyOf(packet.length), packet.socketAddress) }
            receiveLoop(udp) { packet -> relayUdp(udp, packet.data.copyOf(packet.length), packet.socketAddress) }
            Log.i(TAG, "Gateway relays on TCP $SOCKS_PORT, UDP $DNS_PORT and $UDP_PORT")
        } catch (e: Exception) {
            Log.e(TAG, "Gateway relays failed to start: ${e.message}")
            stop()
        }
    }

    fun stop() {
        running = false
        (sockets + udpFlows.values).forEach { runCatching { it.close() } }
        sockets.clear()
        udpFlows.clear()
        scope.coroutineContext.cancelChildren()
    }

    private fun receiveLoop(socket: DatagramSocket, handle: (DatagramPacket) -> Unit) = scope.launch {
        val buffer = ByteArray(65_535)
        while (isActive) {
            val packet = DatagramPacket(buffer, buffer.size)
            try { socket.receive(packet) } catch (e: Exception) { break }
            runCatching { handle(packet) }
        }
    }

    /** SOCKS5: greeting, CONNECT to an IPv4 address, then bytes both ways until either side closes. */
    private fun serveSocks(client: Socket) {
        try {
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            if (input.readUnsignedByte() != 5) return
            input.skipBytes(input.readUnsignedByte())
            output.write(byteArrayOf(5, 0))
            val request = ByteArray(4).also { input.readFully(it) }
            if (request[1].toInt() != 1 || request[3].toInt() != 1) {
                output.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0))
                return
            }
            val address = InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) })
            val port = input.readUnsignedShort()
            if (refused(address, client.inetAddress)) {
                output.write(byteArrayOf(5, 2, 0, 1, 0, 0, 0, 0, 0, 0))
                return
            }
            val target = try {
                Socket().apply { connect(InetSocketAddress(address, port), 10_000) }
            } catch (e: Exception) {
                output.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0))
                return
            }
            target.use {
                output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                scope.launch { runCatching { input.copyTo(target.getOutputStream()); target.shutdownOutput() } }
                target.getInputStream().copyTo(output)
            }
        } catch (e: Exception) {
            Log.d(TAG, "SOCKS5 session ended: ${e.message}")
        }
    }

    /** This node's own loopback (or any-local) address, asked for by a client that is not on this node */
    private fun refused(target: InetAddress, client: InetAddress) =
        (target.isLoopbackAddress || target.isAnyLocalAddress) && !client.isLoopbackAddress

    /** One DNS query: asked of the upstream resolver, its answer sent back to the client. */
    private fun relayDns(server: DatagramSocket, query: ByteArray, client: SocketAddress) = scope.launch {
        try {
            DatagramSocket().use { upstream ->
                upstream.soTimeout = 5_000
                val (host, port) = dnsServer()
                upstream.send(DatagramPacket(query, query.size, InetAddress.getByName(host), port))
                val answer = DatagramPacket(ByteArray(4096), 4096)
                upstream.receive(answer)
                server.send(DatagramPacket(answer.data, answer.length, client))
            }
        } catch (e: Exception) {
            Log.d(TAG, "DNS relay failed: ${e.message}")
        }
    }

    /** A framed datagram goes out from the client's own socket; replies come back framed with their sender. */
    private fun relayUdp(server: DatagramSocket, frame: ByteArray, client: SocketAddress) {
        if (frame.size < 6) return
        if (refused(InetAddress.getByAddress(frame.copyOf(4)), (client as InetSocketAddress).address)) return
        val flow = udpFlows.getOrPut(client) {
            DatagramSocket().also { socket ->
                socket.soTimeout = 60_000
                scope.launch {
                    val buffer = ByteArray(65_535)
                    try {
                        while (isActive) {
                            val reply = DatagramPacket(buffer, 6, buffer.size - 6)
                            socket.receive(reply)
                            System.arraycopy(reply.address.address, 0, buffer, 0, 4)
                            buffer[4] = (reply.port shr 8).toByte()
                            buffer[5] = reply.port.toByte()
                            server.send(DatagramPacket(buffer, reply.length + 6, client))
                        }
                    } catch (e: Exception) {
                        Log.d(TAG, "UDP flow of $client ended: ${e.message}")
                    } finally {
                        udpFlows.remove(client)
                        socket.close()
                    }
                }
            }
        }
        val port = ((frame[4].toInt() and 0xFF) shl 8) or (frame[5].toInt() and 0xFF)
        flow.send(DatagramPacket(frame, 6, frame.size - 6, InetAddress.getByAddress(frame.copyOf(4)), port))
    }
}
