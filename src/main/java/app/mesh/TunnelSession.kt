package app.mesh

import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred

enum class TunnelState { CONNECTING, ACTIVE, CLOSED }

enum class TunnelDirection { INBOUND, OUTBOUND }

/**
 * A single active TCP tunnel session.
 */
data class TunnelSession(
    val tunnelId: String,
    val peerId: String,
    val localPort: Int,
    val socket: Socket,
    var state: TunnelState,
    val direction: TunnelDirection,
    val createdAt: Long = System.currentTimeMillis(),
    val bytesSent: AtomicLong = AtomicLong(0L),
    val bytesReceived: AtomicLong = AtomicLong(0L),
    /** Completed by the peer's answer: true for A (accepted), false for R (refused) */
    val ackDeferred: CompletableDeferred<Boolean> = CompletableDeferred(),
)
