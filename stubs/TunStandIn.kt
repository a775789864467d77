// Stand-in for the TUN device that VpnService.Builder.establish() opens on a phone; ChazVpnService takes it where establish() gives no descriptor (under Robolectric).
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS

/**
 * A pipe pair that keeps packet boundaries, as a TUN does: IP packets the apps [send] come out of
 * [input], one packet a read; what the service writes to [output] comes out of [receive].
 */
class TunStandIn {
    private val toService = LinkedBlockingQueue<ByteArray>()
    private val fromService = LinkedBlockingQueue<ByteArray>()
    @Volatile private var closed = false

    val input: InputStream = object : InputStream() {
        override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xFF }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (!closed) {
                val packet = toService.poll(100, MILLISECONDS) ?: continue
                val count = minOf(len, packet.size)
                packet.copyInto(b, off, 0, count)
                return count
            }
            return -1
        }

        override fun close() {
            closed = true
        }
    }

    val output: OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            fromService.add(b.copyOfRange(off, off + len))
        }
    }

    fun send(packet: ByteArray) = toService.add(packet)

    fun receive(timeoutMs: Long): ByteArray? = fromService.poll(timeoutMs, MILLISECONDS)

    companion object {
        /** The device the VPN service opened last: the apps' side of it */
        @Volatile var current: TunStandIn? = null

        fun open(): TunStandIn = TunStandIn().also { current = it }
    }
}
