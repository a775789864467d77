/*
 * Opens an outbound TCP flow for a client intercepted on the TUN device by going through the
 * gateway's SOCKS5 relay, then plays the server side of the TCP handshake back to that client. The
 * socket greets with no authentication and issues an IPv4 CONNECT. On success it stores a session
 * in tcpSessions under peerId, writes a SYN-ACK, and starts a reader coroutine. That coroutine
 * turns each chunk received from the relay into a PSH-ACK packet and advances the stored sequence
 * number. A failure during setup sends an RST-ACK to the client and closes the socket.
 */
package app.mesh

import android.util.Log
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.almelix.mesh.network.GatewayRelayServer
import net.almelix.mesh.service.ChazVpnService
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

internal suspend fun socks5ConnectTask(service: ChazVpnService, peerId: String, sourceIp: ByteArray, sourcePort: Int, destIp: ByteArray, destPort: Int, clientSeq: Long, useMesh: Boolean) {
        val captive = Socket()
        try {
                // protect keeps this socket's traffic out of the VPN, so it reaches the gateway
                // instead of looping back into this service.
                service.protect(captive)
                captive.connect(
                        InetSocketAddress(service.gatewayIp, GatewayRelayServer.SOCKS_PORT),
                        10_000
                )
                // Reads block at most 30 s. A timeout raises an IOException, which ends the reader
                // loop below.
                captive.soTimeout = 30_000
                captive.tcpNoDelay = true
                val cIn = captive.getInputStream()
                val cOut = captive.getOutputStream()

                // SOCKS5 greeting: version 5, one method, no authentication
                cOut.write(byteArrayOf(0x05, 0x01, 0x00))
                cOut.flush()

                // A single read may return fewer bytes than asked for, so the loop fills all 2
                // bytes. EOF throws, and the catch block then sends an RST.
                val reply = ByteArray(2)
                var off = 0
                while (off < 2) {
                        val n = cIn.read(reply, off, 2 - off)
                        if (n < 0) throw IOException("EOF")
                        off += n
                }

                // Any reply other than version 5 with method 0 closes the socket and returns
                // without sending an RST.
                if (reply[0] != 0x05.toByte() || reply[1] != 0x00.toByte()) {
                        Log.e("CHAZ-VPN", "SOCKS5 auth failed")
                        captive.close()
                        return
                }

                // CONNECT request for an IPv4 address
                val req = ByteArray(10)
                // The request bytes are version 5, command 1 (CONNECT), reserved 0, and address
                // type 1 (IPv4). destIp must hold at least 4 bytes.
                req[0] = 0x05
                req[1] = 0x01
                req[2] = 0x00
                req[3] = 0x01
                System.arraycopy(destIp, 0, req, 4, 4)
                // The port is written big-endian, e.g. 443 = 0x01BB gives req[8] = 0x01 and req[9]
                // = 0xBB.
                req[8] = ((destPort shr 8) and 0xFF).toByte()
                req[9] = (destPort and 0xFF).toByte()
                cOut.write(req)
                cOut.flush()

                // The 10-byte reply is the IPv4-sized reply. Only byte 1, the reply code, is
                // checked, and 0 means success.
                val cReply = ByteArray(10)
                off = 0
                while (off < 10) {
                        val n = cIn.read(cReply, off, 10 - off)
                        if (n < 0) throw IOException("EOF")
                        off += n
                }

                if (cReply[1] != 0x00.toByte()) {
                        Log.d("CHAZ-VPN", "SOCKS5 connect refused: ${cReply[1]}")
                        captive.close()
                        return
                }

                // The server-side sequence starts at a fixed 1000. The ack number is the client's
                // SYN sequence plus one, e.g. 5000 gives 5001.
                val mySeq = 1000L
                val session =
                        TcpSession(
                                captiveSocket = captive,
                                sourceIp = sourceIp.copyOf(),
                                sourcePort = sourcePort,
                                destIp = destIp.copyOf(),
                                destPort = destPort,
                                mySeqNum = mySeq,
                                clientSeqNum = clientSeq + 1,
                                state = 1,
                                job = null,
                                viaMesh = useMesh
                        )
                // The job is started lazily so no data packet can be written before the session is
                // stored and the SYN-ACK is sent.
                val readJob =
                        service.serviceScope.launch(start = CoroutineStart.LAZY) {
                                try {
                                        val input = session.captiveSocket.getInputStream()
                                        val buf = ByteArray(64 * 1024)
                                        while (isActive && !session.captiveSocket.isClosed) {
                                                val count = input.read(buf)
                                                if (count <= 0) break

                                                // The session is looked up fresh for each chunk
                                                // because updates replace the map entry with copies.
                                                // If the entry is gone, the chunk is read and
                                                // dropped.
                                                val current = service.tcpSessions[peerId]
                                                if (current != null) {
                                                        val ackPkt =
                                                                ChazVpnService.buildTcpPacket(
                                                                        current.destIp,
                                                                        current.sourceIp,
                                                                        current.destPort,
                                                                        current.sourcePort,
                                                                        current.mySeqNum,
                                                                        current.clientSeqNum,
                                                                        service.FLAG_PSH or service.FLAG_ACK,
                                                                        buf.copyOf(count)
                                                                )
                                                        service.writeToTun(ackPkt)
                                                        // The sequence advances by the bytes sent, e.g. 1001
                                                        // plus a 512-byte chunk gives 1513 for the next
                                                        // packet.
                                                        service.tcpSessions[peerId] =
                                                                current.copy(
                                                                        mySeqNum = current.mySeqNum + count
                                                                )
                                                }
                                        }
                                } catch (e: IOException) {
                                        // socket closed
                                }
                        }
                // The stored copy carries the job handle. Every later sequence update replaces
                // this entry and keeps that handle.
                service.tcpSessions[peerId] = session.copy(job = readJob)
                service.sessionCount++
                ChazVpnService.activeSessions = service.sessionCount

                val synAckPkt =
                        ChazVpnService.buildTcpPacket(
                                destIp,
                                sourceIp,
                                destPort,
                                sourcePort,
                                session.mySeqNum,
                                session.clientSeqNum,
                                service.FLAG_SYN or service.FLAG_ACK,
                                ByteArray(0)
                        )
                service.writeToTun(synAckPkt)

                // The SYN-ACK consumes one sequence number, so the first data byte uses 1001.
                service.tcpSessions[peerId] =
                        service.tcpSessions[peerId]!!.copy(mySeqNum = session.mySeqNum + 1)
                // The remote's data follows the SYN-ACK, from the sequence number after it
                readJob.start()

                Log.d("CHAZ-VPN", "SOCKS5 session: ${ChazVpnService.formatIp(destIp)}:$destPort${if (useMesh) " [MESH]" else ""}")
        } catch (e: Exception) {
                Log.d("CHAZ-VPN", "SOCKS5 connect failed for $peerId: ${e.message}")
                // The RST-ACK uses sequence 0 and acknowledges clientSeq + 1, which refuses the
                // client's connection attempt.
                val rst = ChazVpnService.buildTcpPacket(destIp, sourceIp, destPort, sourcePort, 0L, clientSeq + 1, service.FLAG_RST or service.FLAG_ACK, ByteArray(0))
                service.writeToTun(rst)
                captive.close()
        }
}
