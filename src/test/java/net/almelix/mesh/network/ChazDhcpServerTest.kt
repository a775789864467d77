package net.almelix.mesh.network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChazDhcpServerTest {
    private val loopback = InetAddress.getByName("127.0.0.1")

    /** A BOOTREQUEST with message type [type] from [mac], asking for [requestedIp] if given. */
    private fun request(type: Int, mac: Int, requestedIp: ByteArray? = null): ByteArray {
        val buffer = ByteBuffer.allocate(300)
        buffer.put(1).put(1).put(6).put(0).putInt(0x1234 + mac).putShort(0).putShort(0)
        buffer.put(ByteArray(16))                          // ciaddr, yiaddr, siaddr, giaddr
        buffer.put(byteArrayOf(2, 0, 0, 0, 0, mac.toByte())).put(ByteArray(10))
        buffer.put(ByteArray(192)).putInt(0x63825363)
        buffer.put(53).put(1).put(type.toByte())
        if (requestedIp != null) buffer.put(50).put(4).put(requestedIp)
        buffer.put(0xFF.toByte())
        return buffer.array().copyOf(buffer.position())
    }

    /** Sends [packet] until the server answers; returns (message type, yiaddr). */
    private fun exchange(client: DatagramSocket, packet: ByteArray): Pair<Int, ByteArray> {
        val reply = DatagramPacket(ByteArray(576), 576)
        repeat(20) {
            client.send(DatagramPacket(packet, packet.size, loopback, 6700))
            try {
                client.receive(reply)
                return reply.data[242].toInt() to reply.data.copyOfRange(16, 20)
            } catch (_: SocketTimeoutException) {}
        }
        throw AssertionError("no DHCP reply")
    }

    @Test
    fun offersFromThePoolAcksARequestAndNaksATakenAddress() {
        val server = ChazDhcpServer(gatewayIp = "10.147.17.1", replyAddress = "127.0.0.1")
        DatagramSocket(6800).use { client ->
            client.soTimeout = 250
            server.start()
            try {
                val (offerType, offered) = exchange(client, request(1, mac = 1))
                assertEquals(2, offerType)
                assertEquals(listOf(10, 147, 17), offered.take(3).map { it.toInt() and 0xFF })
                assertTrue((offered[3].toInt() and 0xFF) in 100..200)

                val (ackType, acked) = exchange(client, request(3, mac = 1, requestedIp = offered))
                assertEquals(5, ackType)
                assertEquals(offered.toList(), acked.toList())
                assertEquals("10.147.17.${offered[3].toInt() and 0xFF}", server.getLease("02:00:00:00:00:01")!!.ipAddress)

                val (nakType, _) = exchange(client, request(3, mac = 2, requestedIp = offered))
                assertEquals(6, nakType)
            } finally {
                server.stop()
            }
        }
    }

    @Test
    fun anOfferNeverRequestedGoesBackToThePool() {
        val server = ChazDhcpServer(gatewayIp = "10.147.17.1", poolStart = 100, poolEnd = 100, replyAddress = "127.0.0.1")
        DatagramSocket(6800).use { client ->
            client.soTimeout = 250
            server.start()
            try {
                assertEquals(2, exchange(client, request(1, mac = 1)).first)
                // The client never requests it: two cleanups later another client is offered the one address
                repeat(2) { server.cleanupExpiredLeases() }
                runCatching { while (true) client.receive(DatagramPacket(ByteArray(576), 576)) } // any late offer to the first
                val (offerType, offered) = exchange(client, request(1, mac = 2))
                assertEquals(2, offerType)
                assertEquals(100, offered[3].toInt() and 0xFF)
            } finally {
                server.stop()
            }
        }
    }
}
