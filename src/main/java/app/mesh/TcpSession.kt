package app.mesh

import java.net.Socket
import kotlinx.coroutines.Job

/** A VPN TCP flow carried through the gateway's SOCKS5 proxy, with its sequence numbers. */
data class TcpSession(
    val captiveSocket: Socket,
    val sourceIp: ByteArray,
    val sourcePort: Int,
    val destIp: ByteArray,
    val destPort: Int,
    val mySeqNum: Long,
    val clientSeqNum: Long,
    val state: Int,
    val job: Job?,
    val viaMesh: Boolean,
)
