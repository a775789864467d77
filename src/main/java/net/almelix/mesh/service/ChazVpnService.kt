package net.almelix.mesh.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import app.mesh.TcpSession
import app.mesh.UdpSession
import app.mesh.relayDnsQuery
import app.mesh.socks5ConnectTask
import app.mesh.udpForwardCoroutine
import app.mesh.vpnStartTask
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import stubs.TunStandIn

private const val TAG = "CHAZ-VPN"
private const val VPN_MTU = 1400

/**
 * The VPN client: the device's IP traffic comes in through the TUN interface and leaves through a
 * mesh gateway: TCP through its SOCKS5 proxy (19760), DNS through its DNS relay (19761), other UDP
 * through its UDP relay (19762). The replies go back into the TUN as IP packets.
 * Actions `net.almelix.mesh.vpn.START` (extra `gateway_ip`) and `net.almelix.mesh.vpn.STOP`.
 */
class ChazVpnService : VpnService() {

    companion object {
        const val ACTION_START = "net.almelix.mesh.vpn.START"
        const val ACTION_STOP = "net.almelix.mesh.vpn.STOP"

        @Volatile @JvmStatic var isRunning = false
        @Volatile @JvmStatic var activeSessions = 0
        @Volatile @JvmStatic var totalRelayedBytes = 0L

        fun formatIp(ip: ByteArray): String = ip.joinToString(".") { (it.toInt() and 0xFF).toString() }

        fun buildUdpPacket(srcIp: ByteArray, dstIp: ByteArray, srcPort: Int, dstPort: Int, payload: ByteArray): ByteArray {
            val udp = ByteBuffer.allocate(8 + payload.size).putShort(srcPort.toShort()).putShort(dstPort.toShort())
                .putShort((8 + payload.size).toShort()).putShort(0).put(payload).array()
            val sum = checksum(udp, pseudoHeaderSum(srcIp, dstIp, 17, udp.size))
            ByteBuffer.wrap(udp).putShort(6, (if (sum == 0) 0xFFFF else sum).toShort())
            return ipPacket(srcIp, dstIp, 17, udp)
        }

        fun buildTcpPacket(srcIp: ByteArray, dstIp: ByteArray, srcPort: Int, dstPort: Int, seq: Long, ack: Long, flags: Int, payload: ByteArray): ByteArray {
            val tcp = ByteBuffer.allocate(20 + payload.size).putShort(srcPort.toShort()).putShort(dstPort.toShort())
                .putInt(seq.toInt()).putInt(ack.toInt()).put(0x50).put(flags.toByte()).putShort(0xFFFF.toShort())
                .putShort(0).putShort(0).put(payload).array()
            ByteBuffer.wrap(tcp).putShort(16, checksum(tcp, pseudoHeaderSum(srcIp, dstIp, 6, tcp.size)).toShort())
            return ipPacket(srcIp, dstIp, 6, tcp)
        }

        /** IPv4 header (no options, don't fragment, TTL 64) in front of [body] */
        private fun ipPacket(srcIp: ByteArray, dstIp: ByteArray, protocol: Int, body: ByteArray): ByteArray {
            val packet = ByteBuffer.allocate(20 + body.size).put(0x45).put(0).putShort((20 + body.size).toShort())
                .putShort(0).putShort(0x4000).put(64).put(protocol.toByte()).putShort(0).put(srcIp, 0, 4).put(dstIp, 0, 4)
                .put(body).array()
            ByteBuffer.wrap(packet).putShort(10, checksum(packet.copyOf(20), 0L).toShort())
            return packet
        }

        private fun pseudoHeaderSum(srcIp: ByteArray, dstIp: ByteArray, protocol: Int, length: Int): Long =
            checksumWords(srcIp.copyOf(4) + dstIp.copyOf(4)) + protocol + length

        private fun checksumWords(data: ByteArray): Long {
            var sum = 0L
            for (i in data.indices step 2) {
                val low = if (i + 1 < data.size) data[i + 1].toInt() and 0xFF else 0
                sum += ((data[i].toInt() and 0xFF) shl 8) or low
            }
            return sum
        }

        /** The Internet checksum of [data], starting from [initial] */
        private fun checksum(data: ByteArray, initial: Long): Int {
            var sum = initial + checksumWords(data)
            while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
            return sum.inv().toInt() and 0xFFFF
        }

        /** Replies of one UDP flow from the gateway's relay, `[4-byte IPv4][2-byte port][payload]`, into the TUN. */
        fun relayUdpReplies(service: ChazVpnService, key: String, socket: DatagramSocket, srcIp: ByteArray, srcPort: Int) {
            val buffer = ByteArray(65_535)
            try {
                while (isRunning) {
                    val reply = DatagramPacket(buffer, buffer.size)
                    socket.receive(reply)
                    if (reply.length < 6) continue
                    val port = ((buffer[4].toInt() and 0xFF) shl 8) or (buffer[5].toInt() and 0xFF)
                    val packet = buildUdpPacket(buffer.copyOf(4), srcIp, port, srcPort, buffer.copyOfRange(6, reply.length))
                    service.writeToTun(packet)
                    service.downloadBytes.addAndGet(packet.size.toLong())
                }
            } catch (e: Exception) {
                Log.d(TAG, "UDP flow $key ended: ${e.message}")
            } finally {
                service.udpSessions.remove(key)
                socket.close()
            }
        }
    }

    @Volatile var gatewayIp: String = ""
    val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    val tcpSessions = ConcurrentHashMap<String, TcpSession>()
    val udpSessions = ConcurrentHashMap<String, UdpSession>()
    @Volatile var sessionCount = 0
    @Volatile var tunBytesWritten = 0L
    val downloadBytes = AtomicLong()

    val FLAG_FIN = 0x01
    val FLAG_SYN = 0x02
    val FLAG_RST = 0x04
    val FLAG_PSH = 0x08
    val FLAG_ACK = 0x10

    private var tun: ParcelFileDescriptor? = null
    private var tunInput: InputStream? = null
    private var tunOutput: OutputStream? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> intent.getStringExtra("gateway_ip")?.let { start(it) }
            ACTION_STOP -> {
                stop()
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }

    /** Without a TUN of its own (the stand-in) there is no route back into the VPN to protect from. */
    override fun protect(socket: DatagramSocket): Boolean = tun == null || super.protect(socket)

    private fun start(gateway: String) {
        stop()
        gatewayIp = gateway
        tun = runCatching {
            Builder().setSession("CHAZ mesh gateway").setMtu(VPN_MTU).addAddress("10.0.0.2", 32).addRoute("0.0.0.0", 0).establish()
        }.getOrNull()
        val descriptor = tun?.fileDescriptor
        if (descriptor != null) {
            tunInput = FileInputStream(descriptor)
            tunOutput = FileOutputStream(descriptor)
        } else {
            val device = TunStandIn.open()
            tunInput = device.input
            tunOutput = device.output
        }
        isRunning = true
        serviceScope.launch { vpnStartTask(this@ChazVpnService, 0) }
        serviceScope.launch { vpnStartTask(this@ChazVpnService, 1) }
        Log.i(TAG, "VPN started through gateway $gateway")
    }

    private fun stop() {
        if (!isRunning) return
        isRunning = false
        serviceScope.coroutineContext.cancelChildren()
        tcpSessions.values.forEach { it.job?.cancel(); runCatching { it.captiveSocket.close() } }
        udpSessions.values.forEach { it.readJob?.cancel(); runCatching { it.socket.close() } }
        tcpSessions.clear()
        udpSessions.clear()
        listOf(tunInput, tunOutput, tun).forEach { runCatching { it?.close() } }
        tun = null
        tunInput = null
        tunOutput = null
        sessionCount = 0
        activeSessions = 0
        Log.i(TAG, "VPN stopped")
    }

    fun writeToTun(packet: ByteArray) {
        val output = tunOutput ?: return
        try {
            synchronized(output) { output.write(packet) }
        } catch (e: Exception) {
            Log.d(TAG, "TUN write failed: ${e.message}")
        }
    }

    /** Reads IP packets from the TUN and hands each flow to its relay. */
    suspend fun readTunLoop() {
        val input = tunInput ?: return
        val buffer = ByteArray(32_767)
        while (isRunning) {
            val length = try { input.read(buffer) } catch (e: Exception) { break }
            if (length < 0) break
            if (length < 20 || (buffer[0].toInt() shr 4) != 4) continue
            try {
                handlePacket(buffer.copyOf(length))
            } catch (e: Exception) {
                Log.d(TAG, "Packet dropped: ${e.message}")
            }
        }
    }

    suspend fun statsLoop() {
        while (isRunning) {
            activeSessions = tcpSessions.size + udpSessions.size
            totalRelayedBytes = tunBytesWritten + downloadBytes.get()
            delay(1_000)
        }
    }

    private fun port(packet: ByteArray, offset: Int) = ((packet[offset].toInt() and 0xFF) shl 8) or (packet[offset + 1].toInt() and 0xFF)

    private fun handlePacket(packet: ByteArray) {
        val header = (packet[0].toInt() and 0x0F) * 4
        val total = minOf(packet.size, port(packet, 2))
        val srcIp = packet.copyOfRange(12, 16)
        val dstIp = packet.copyOfRange(16, 20)
        val srcPort = port(packet, header)
        val dstPort = port(packet, header + 2)
        val key = "${formatIp(srcIp)}:$srcPort-${formatIp(dstIp)}:$dstPort"
        when (packet[9].toInt()) {
            17 -> {
                val payload = packet.copyOfRange(header + 8, total)
                if (dstPort == 53) {
                    serviceScope.launch { relayDnsQuery(this@ChazVpnService, payload, dstIp, srcIp, dstPort, srcPort) }
                } else {
                    udpForwardCoroutine(this, key, payload, dstIp, dstPort, srcIp, srcPort)
                }
            }
            6 -> handleTcp(packet, header, total, key, srcIp, dstIp, srcPort, dstPort)
        }
    }

    /** SYN opens a SOCKS5 session; data goes to its socket and is acknowledged; FIN or RST ends it. */
    private fun handleTcp(packet: ByteArray, header: Int, total: Int, key: String, srcIp: ByteArray, dstIp: ByteArray, srcPort: Int, dstPort: Int) {
        val seq = ByteBuffer.wrap(packet, header + 4, 4).int.toLong() and 0xFFFFFFFFL
        val flags = packet[header + 13].toInt() and 0x3F
        val payload = packet.copyOfRange(header + ((packet[header + 12].toInt() shr 4) and 0x0F) * 4, total)
        val session = tcpSessions[key]
        if (flags and FLAG_SYN != 0) {
            if (session == null) serviceScope.launch { socks5ConnectTask(this@ChazVpnService, key, srcIp, srcPort, dstIp, dstPort, seq, false) }
            return
        }
        if (session == null) return
        if (payload.isNotEmpty() && seq != (session.clientSeqNum and 0xFFFFFFFFL)) {
            // A segment that does not start at the next byte expected (a retransmission) is not written upstream again
            writeToTun(buildTcpPacket(dstIp, srcIp, dstPort, srcPort, session.mySeqNum, session.clientSeqNum, FLAG_ACK, ByteArray(0)))
        } else if (payload.isNotEmpty()) {
            val updated = tcpSessions.computeIfPresent(key) { _, s -> s.copy(clientSeqNum = seq + payload.size) } ?: return
            session.captiveSocket.getOutputStream().write(payload)
            tunBytesWritten += payload.size.toLong()
            writeToTun(buildTcpPacket(dstIp, srcIp, dstPort, srcPort, updated.mySeqNum, updated.clientSeqNum, FLAG_ACK, ByteArray(0)))
        }
        if (flags and (FLAG_FIN or FLAG_RST) != 0) {
            val last = tcpSessions.remove(key) ?: session
            last.job?.cancel()
            runCatching { last.captiveSocket.close() }
            sessionCount--
            activeSessions = sessionCount
            if (flags and FLAG_FIN != 0) {
                writeToTun(buildTcpPacket(dstIp, srcIp, dstPort, srcPort, last.mySeqNum, seq + payload.size + 1, FLAG_FIN or FLAG_ACK, ByteArray(0)))
            }
        }
    }
}
