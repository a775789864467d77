package app.mesh

import java.net.DatagramSocket
import kotlinx.coroutines.Job

/** A VPN UDP flow carried through the gateway's UDP relay; [readJob] relays its replies. */
data class UdpSession(
    val socket: DatagramSocket,
    val srcIp: ByteArray,
    val srcPort: Int,
    val dstIp: ByteArray,
    val dstPort: Int,
    val readJob: Job?,
) {
    @Volatile var lastActivity: Long = System.currentTimeMillis()
}
