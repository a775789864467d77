/*
 * Runs a small DHCP server over UDP for a mesh network, handing out addresses of the form
 * prefix.suffix from a pool of last-octet values. start() launches one coroutine that binds the
 * socket through DhcpReceiveLoop and, as a child of that coroutine, runs DhcpLeaseCleanupLoop.
 * Each received datagram goes through handleDhcpPacket, which parses it and passes it to the
 * discover, request or release handler. Those handlers move suffixes between three shared
 * structures: the free pool, pending offers awaiting a request, and confirmed leases keyed by MAC.
 * Replies are built as byte arrays and sent to replyAddress on the client port.
 */
package net.almelix.mesh.network

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * gatewayIp is used as the server identifier, as siaddr and as the router option in replies.
 * meshIpPrefix must be three dotted octets, because addresses are built by appending ".suffix" and
 * parseIpToBytes requires exactly four parts.
 */
class ChazDhcpServer(
    internal val meshIpPrefix: String = "10.147.17",
    private val gatewayIp: String,
    internal val poolStart: Int = 100,
    internal val poolEnd: Int = 200,
    private val subnetMask: String = "255.255.255.0",
    private val leaseDurationMs: Long = 3600000L, // 1 hour
    private val replyAddress: String = "255.255.255.255"
) {
    /**
     * Keys are colon-separated uppercase hex strings as built by parseDhcpPacket, e.g.
     * "0A:1B:2C:3D:4E:5F". A MAC passed to assignStaticLease only matches client traffic if it
     * uses the same format.
     */
    private val leases = ConcurrentHashMap<String, DhcpLease>() // keyed by MAC
    /**
     * Holds the free last-octet values. The set behind the wrapper keeps insertion order, so
     * allocateIp hands out the initial values in ascending order, and values that come back are
     * appended at the end.
     */
    private val ipPool = Collections.synchronizedSet(mutableSetOf<Int>())
    /**
     * DhcpReceiveLoop sets this once the socket is bound, and stop() clears it. While it is null,
     * sendResponse sends nothing.
     */
    internal var serverSocket: DatagramSocket? = null
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * This is the parent coroutine that holds both loops; isRunning() and stop() act on it.
     */
    private var serverJob: Job? = null

    // Pending offers: MAC -> offered IP suffix (before DHCPREQUEST confirms)
    private val pendingOffers = ConcurrentHashMap<String, Int>()

    // Offers still pending at the last cleanup: one still pending at the next goes back to the pool
    private val staleOffers = mutableMapOf<String, Int>()

    companion object {
        // Non-standard UDP ports used by the server and its clients
        internal const val MESH_DHCP_PORT = 6700
        private const val MESH_DHCP_CLIENT_PORT = 6800

        // DHCP message types
        private const val DHCPDISCOVER: Byte = 1
        private const val DHCPOFFER: Byte = 2
        private const val DHCPREQUEST: Byte = 3
        private const val DHCPACK: Byte = 5
        private const val DHCPNAK: Byte = 6
        private const val DHCPRELEASE: Byte = 7
        private const val DHCPINFORM: Byte = 8

        // DHCP option codes
        private const val OPT_SUBNET_MASK: Byte = 1
        private const val OPT_ROUTER: Byte = 3
        private const val OPT_DNS: Byte = 6
        private const val OPT_REQUESTED_IP: Byte = 50
        private const val OPT_LEASE_TIME: Byte = 51
        private const val OPT_MESSAGE_TYPE: Byte = 53
        private const val OPT_SERVER_IP: Byte = 54
        private const val OPT_HOSTNAME: Byte = 12
        private const val OPT_PARAMETER_REQUEST: Byte = 55
        private const val OPT_END: Byte = 0xFF.toByte()
        private const val OPT_PAD: Byte = 0

        // DHCP OP codes
        private const val BOOTREQUEST: Byte = 1
        private const val BOOTREPLY: Byte = 2

        // Magic cookie
        private const val DHCP_MAGIC_COOKIE = 0x63825363

        // Cleanup interval
        internal const val CLEANUP_INTERVAL_MS = 60000L // 60 seconds
    }

    init {
        // Populate the IP pool
        for (i in poolStart..poolEnd) {
            // With the defaults this fills suffixes 100 through 200 inclusive, which is 101
            // addresses. If poolStart is above poolEnd, the pool stays empty.
            ipPool.add(i)
        }
    }

    fun start() {
        // Prevents a second attempt to bind the same port while the job is active.
        if (isRunning()) return
        serverJob = scope.launch {
            // Cleanup runs as a child of serverJob, so cancelling serverJob stops it too. The
            // receive loop runs in the parent coroutine itself.
            launch(block = DhcpLeaseCleanupLoop(this@ChazDhcpServer))
            DhcpReceiveLoop(this@ChazDhcpServer).invoke(this)
        }
    }

    fun stop() {
        serverJob?.cancel()
        // Closing the socket makes a blocked receive() throw, which lets the receive loop see the
        // cancelled scope and exit. Cancellation alone does not interrupt that blocking call.
        serverSocket?.close()
        serverSocket = null
        Log.i("CHAZ-DHCP", "DHCP server stopped")
    }

    fun isRunning(): Boolean = serverJob?.isActive == true

    fun getActiveLeases(): List<DhcpLease> = leases.values.filter { it.isActive && !it.isExpired() }

    fun getLease(macAddress: String): DhcpLease? = leases[macAddress]

    /**
     * Takes the next free suffix rather than one the caller chooses, and returns null when the
     * pool is empty. Any previous lease for the MAC is released first and its suffix returned to
     * the pool, so re-assigning moves the device to a new address.
     */
    fun assignStaticLease(macAddress: String, hostname: String = ""): DhcpLease? {
        val ipSuffix = allocateIp() ?: return null
        val ip = "$meshIpPrefix.$ipSuffix"
        val lease = DhcpLease(macAddress, ip, hostname = hostname, leaseDurationMs = leaseDurationMs)
        releaseLease(macAddress)
        leases[macAddress] = lease
        Log.i("CHAZ-DHCP", "Static lease assigned: $macAddress -> ${lease.ipAddress}")
        return lease
    }

    fun releaseLease(macAddress: String) {
        val lease = leases[macAddress]
        if (lease != null) {
            val ipSuffix = lease.ipAddress.substringAfterLast(".").toIntOrNull()
            if (ipSuffix != null) ipPool.add(ipSuffix)
            leases.remove(macAddress)
            Log.i("CHAZ-DHCP", "Lease released: $macAddress")
        }
    }

    internal fun cleanupExpiredLeases() {
        // Takes a snapshot of the expired entries first. Each one is then removed only if the map
        // still holds that same lease object, so a lease renewed by handleRequest between snapshot
        // and removal is kept.
        val expired = leases.filter { it.value.isExpired() }
        for ((mac, lease) in expired) {
            if (!leases.remove(mac, lease)) continue
            val ipSuffix = lease.ipAddress.substringAfterLast(".").toIntOrNull()
            if (ipSuffix != null) ipPool.add(ipSuffix)
            Log.i("CHAZ-DHCP", "Expired lease cleaned: $mac -> ${lease.ipAddress}")
        }
        // Offers expire in two passes: an offer seen in the previous pass that is still pending
        // with the same suffix is reclaimed. For example, an offer made at 10 s is snapshotted at
        // 60 s and reclaimed at 120 s if no request confirmed it.
        for ((mac, ipSuffix) in staleOffers) {
            if (pendingOffers.remove(mac, ipSuffix)) ipPool.add(ipSuffix)
        }
        staleOffers.clear()
        staleOffers.putAll(pendingOffers)
    }

    internal fun handleDhcpPacket(packet: DatagramPacket) {
        // Only the received part of the buffer belongs to the DHCP message
        val dhcpPayload = packet.data.copyOfRange(0, packet.length)

        Log.d("CHAZ-DHCP", "DHCP packet received: ${dhcpPayload.size} bytes from ${packet.address}")

        // 240 bytes is the fixed header (1+1+1+1+4+2+2+4×4+16+64+128 = 236) plus the 4-byte magic
        // cookie. Anything shorter would run past the end of the data during the fixed reads in
        // parseDhcpPacket.
        if (dhcpPayload.size < 240) {
            Log.w("CHAZ-DHCP", "DHCP packet too short (${dhcpPayload.size} bytes), ignoring")
            return
        }

        // Null means a bad cookie or a missing message-type option; both cases are already logged.
        val dhcpInfo = parseDhcpPacket(dhcpPayload) ?: return

        if (dhcpInfo.op != BOOTREQUEST) {
            Log.d("CHAZ-DHCP", "Ignoring non-request DHCP packet (op=${dhcpInfo.op})")
            return
        }

        when (dhcpInfo.messageType) {
            DHCPDISCOVER -> handleDiscover(dhcpInfo)
            DHCPREQUEST -> handleRequest(dhcpInfo)
            DHCPRELEASE -> handleRelease(dhcpInfo)
            DHCPINFORM -> {
                Log.d("CHAZ-DHCP", "DHCPINFORM from ${dhcpInfo.macAddress}, not handled")
            }
            else -> Log.d("CHAZ-DHCP", "Unhandled DHCP message type: ${dhcpInfo.messageType} from ${dhcpInfo.macAddress}")
        }
    }

    /**
     * The offered address is chosen in this order: the address of an unexpired lease, then an
     * outstanding offer, then a fresh pool suffix. Reusing the pending offer keeps repeated
     * DISCOVERs from draining the pool. No lease is created here; that waits for a matching
     * REQUEST.
     */
    private fun handleDiscover(info: DhcpPacketInfo) {
        Log.i("CHAZ-DHCP", "DHCPDISCOVER from ${info.macAddress} (hostname='${info.hostname}')")

        val existingLease = leases[info.macAddress]
        val ipSuffix: Int

        if (existingLease != null && !existingLease.isExpired()) {
            // Re-offer existing active lease IP
            ipSuffix = existingLease.ipAddress.substringAfterLast(".").toIntOrNull() ?: run {
                Log.w("CHAZ-DHCP", "Invalid IP suffix in existing lease: ${existingLease.ipAddress}")
                return
            }
            Log.i("CHAZ-DHCP", "Re-offering existing lease IP: ${existingLease.ipAddress}")
        } else {
            // Check pending offers first (client may discover multiple times before request)
            val pendingSuffix = pendingOffers[info.macAddress]
            if (pendingSuffix != null) {
                ipSuffix = pendingSuffix
                Log.d("CHAZ-DHCP", "Re-offering pending IP: $meshIpPrefix.$ipSuffix")
            } else {
                val allocated = allocateIp() ?: run {
                    Log.w("CHAZ-DHCP", "DHCP pool exhausted, cannot offer IP to ${info.macAddress}")
                    return
                }
                ipSuffix = allocated
                // Recorded so that handleRequest can confirm the offer and cleanup can reclaim it
                // if it is never confirmed.
                pendingOffers[info.macAddress] = ipSuffix
                Log.d("CHAZ-DHCP", "Allocated new IP from pool: $meshIpPrefix.$ipSuffix")
            }
        }

        val offeredIp = "$meshIpPrefix.$ipSuffix"
        val offerPacket = buildDhcpResponse(info, DHCPOFFER, offeredIp)
        sendResponse(offerPacket)
        Log.i("CHAZ-DHCP", "DHCPOFFER sent: ${info.macAddress} -> $offeredIp")
    }

    private fun handleRequest(info: DhcpPacketInfo) {
        Log.i("CHAZ-DHCP", "DHCPREQUEST from ${info.macAddress} (hostname='${info.hostname}')")

        // Determine the requested IP
        var requestedIp: String? = null
        if (info.requestedIp != null) {
            requestedIp = formatIp(info.requestedIp)
        } else if (!isZeroIp(info.ciaddr)) {
            requestedIp = formatIp(info.ciaddr)
        }

        val existingLease = leases[info.macAddress]
        val pendingSuffix = pendingOffers[info.macAddress]

        if (requestedIp != null && pendingSuffix != null && requestedIp == "$meshIpPrefix.$pendingSuffix") {
            // Request matches a pending offer — confirm the lease
            pendingOffers.remove(info.macAddress)
        } else if (existingLease != null && !existingLease.isExpired() &&
            (requestedIp == null || requestedIp == existingLease.ipAddress)
        ) {
            // Client renewing its existing lease
            requestedIp = existingLease.ipAddress
            if (requestedIp.substringAfterLast(".").toIntOrNull() == null) {
                Log.w("CHAZ-DHCP", "Invalid IP suffix in existing lease: $requestedIp")
                return
            }
        } else if (pendingSuffix != null && requestedIp == null) {
            // Pending offer exists, confirm it
            requestedIp = "$meshIpPrefix.$pendingSuffix"
            pendingOffers.remove(info.macAddress)
        } else {
            // Unknown request — NAK
            Log.w("CHAZ-DHCP", "DHCPREQUEST for unknown IP $requestedIp from ${info.macAddress}, sending NAK")
            val nakPacket = buildDhcpResponse(info, DHCPNAK, "0.0.0.0")
            sendResponse(nakPacket)
            return
        }

        // Create or update the lease
        val lease = DhcpLease(
            macAddress = info.macAddress,
            ipAddress = requestedIp!!,
            hostname = info.hostname,
            leaseDurationMs = leaseDurationMs
        )
        // If the MAC held a lease on a different address, that lease is released first so its
        // suffix returns to the pool. The new lease then takes the entry.
        leases[info.macAddress]?.takeIf { it.ipAddress != requestedIp }?.let { releaseLease(it.macAddress) }
        leases[info.macAddress] = lease

        val ackPacket = buildDhcpResponse(info, DHCPACK, requestedIp)
        sendResponse(ackPacket)
        Log.i("CHAZ-DHCP", "DHCPACK sent: ${info.macAddress} -> $requestedIp (lease ${leaseDurationMs / 1000}s)")
    }

    /**
     * Frees both an unconfirmed offer and a confirmed lease for the MAC, so a client releasing
     * mid-handshake gives its suffix back at once.
     */
    private fun handleRelease(info: DhcpPacketInfo) {
        Log.i("CHAZ-DHCP", "DHCPRELEASE from ${info.macAddress}")
        val pendingSuffix = pendingOffers.remove(info.macAddress)
        if (pendingSuffix != null) ipPool.add(pendingSuffix)
        releaseLease(info.macAddress)
    }

    private fun parseDhcpPacket(data: ByteArray): DhcpPacketInfo? {
        // Reads the fixed BOOTP fields in wire order, which is big-endian. The caller has already
        // checked for at least 240 bytes, so these reads stay in bounds.
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val op = buffer.get()
        val htype = buffer.get()
        val hlen = buffer.get()
        val hops = buffer.get()
        val xid = buffer.int
        val secs = buffer.short
        val flags = buffer.short
        val ciaddr = ByteArray(4).also { buffer.get(it) }
        val yiaddr = ByteArray(4).also { buffer.get(it) } // your (client) IP
        val siaddr = ByteArray(4).also { buffer.get(it) }
        val giaddr = ByteArray(4).also { buffer.get(it) }
        val chaddr = ByteArray(16).also { buffer.get(it) } // client hardware address
        val sname = ByteArray(64).also { buffer.get(it) } // server hostname
        val file = ByteArray(128).also { buffer.get(it) } // boot file

        // Verify magic cookie
        val magicCookie = buffer.int
        if (magicCookie != DHCP_MAGIC_COOKIE) {
            Log.w("CHAZ-DHCP", "Invalid DHCP magic cookie: 0x${Integer.toHexString(magicCookie)}")
            return null
        }

        // Parse the MAC address
        val mac = (0 until hlen.toInt().coerceIn(0, 6)).joinToString(":") {
            String.format("%02X", chaddr[it])
        }

        // Parse options
        var messageType: Byte = 0
        var requestedIp: ByteArray? = null
        var hostname: String = ""
        var paramRequestList: ByteArray? = null

        // Options are code, length and data. Pad has no length byte, and end stops parsing. A code
        // with no length byte left, or a length longer than what remains, ends the loop but keeps
        // the options already read. Unknown codes are skipped by consuming their data.
        while (buffer.hasRemaining()) {
            val optionCode = buffer.get()
            if (optionCode == OPT_END) break
            if (optionCode == OPT_PAD) continue
            if (!buffer.hasRemaining()) break

            // Masking reads the length as unsigned, so 0xC8 means 200, not -56.
            val optionLen = buffer.get().toInt() and 0xFF
            if (buffer.remaining() < optionLen) {
                Log.w("CHAZ-DHCP", "DHCP option $optionCode truncated (need $optionLen, have ${buffer.remaining()})")
                break
            }

            val optionData = ByteArray(optionLen)
            buffer.get(optionData)

            when (optionCode) {
                OPT_MESSAGE_TYPE -> {
                    if (optionData.isNotEmpty()) messageType = optionData[0]
                }
                OPT_REQUESTED_IP -> {
                    // Option 50 is kept only when it is exactly 4 bytes, so formatIp's size check
                    // in handleRequest holds.
                    if (optionLen == 4) requestedIp = optionData
                }
                OPT_HOSTNAME -> {
                    // Trailing NUL bytes are stripped from the hostname.
                    hostname = String(optionData, Charsets.UTF_8).trimEnd('\u0000')
                }
                OPT_PARAMETER_REQUEST -> {
                    paramRequestList = optionData
                }
            }
        }

        // Zero is not a message type the server defines, so it means the option was absent or
        // empty.
        if (messageType == 0.toByte()) {
            Log.w("CHAZ-DHCP", "DHCP packet missing message type option (53)")
            return null
        }

        Log.d("CHAZ-DHCP", "Parsed DHCP: type=$messageType mac=$mac xid=0x${Integer.toHexString(xid)} hostname=$hostname")

        return DhcpPacketInfo(
            op = op,
            htype = htype,
            hlen = hlen,
            hops = hops,
            xid = xid,
            secs = secs,
            flags = flags,
            ciaddr = ciaddr,
            yiaddr = yiaddr,
            siaddr = siaddr,
            giaddr = giaddr,
            chaddr = chaddr,
            sname = sname,
            file = file,
            messageType = messageType,
            requestedIp = requestedIp,
            hostname = hostname,
            paramRequestList = paramRequestList,
            macAddress = mac
        )
    }

    private fun buildDhcpResponse(requestInfo: DhcpPacketInfo, messageType: Byte, offeredIp: String): ByteArray {
        // 576 bytes is enough for any reply. An OFFER or ACK fills 240 header-and-cookie bytes
        // plus 3+6+6+6+6+10+1 = 38 option bytes, 278 in all. A NAK takes 240+3+6+1 = 250. flip()
        // then lets only the written part be copied out.
        val buffer = ByteBuffer.allocate(576).order(ByteOrder.BIG_ENDIAN)

        // DHCP header (236 bytes)
        buffer.put(BOOTREPLY)
        buffer.put(requestInfo.htype)
        buffer.put(requestInfo.hlen)
        buffer.put(0) // hops
        buffer.putInt(requestInfo.xid) // transaction ID (must match request)
        buffer.putShort(0) // seconds
        buffer.putShort(requestInfo.flags)

        // ciaddr: client IP, echoed from the request
        buffer.put(requestInfo.ciaddr)
        // yiaddr: your IP — the IP being offered to the client
        if (messageType == DHCPNAK) {
            buffer.put(byteArrayOf(0, 0, 0, 0))
        } else {
            buffer.put(parseIpToBytes(offeredIp))
        }
        // siaddr: server IP (us)
        buffer.put(parseIpToBytes(gatewayIp))
        // giaddr: gateway relay address (preserve from request)
        buffer.put(requestInfo.giaddr)
        // chaddr: client hardware address (echo back)
        buffer.put(requestInfo.chaddr)
        // sname + file: zero
        buffer.put(ByteArray(64)) // sname
        buffer.put(ByteArray(128)) // file

        // Magic cookie (0x63825363)
        buffer.putInt(DHCP_MAGIC_COOKIE)

        // Option: DHCP Message Type
        buffer.put(OPT_MESSAGE_TYPE)
        buffer.put(1) // length
        buffer.put(messageType)

        // Option: DHCP Server Identifier
        val serverIpBytes = parseIpToBytes(gatewayIp)
        buffer.put(OPT_SERVER_IP)
        buffer.put(4)
        buffer.put(serverIpBytes)

        if (messageType != DHCPNAK) {
            // Option: Lease Time
            val leaseTimeSecs = (leaseDurationMs / 1000).toInt()
            buffer.put(OPT_LEASE_TIME)
            buffer.put(4)
            buffer.putInt(leaseTimeSecs)

            // Option: Subnet Mask
            buffer.put(OPT_SUBNET_MASK)
            buffer.put(4)
            buffer.put(parseIpToBytes(subnetMask))

            // Option: Router
            buffer.put(OPT_ROUTER)
            buffer.put(4)
            buffer.put(parseIpToBytes(gatewayIp))

            // Option: DNS
            buffer.put(OPT_DNS)
            // A length of 8 covers two 4-byte resolver addresses.
            buffer.put(8)
            buffer.put(parseIpToBytes("8.8.8.8"))
            buffer.put(parseIpToBytes("1.1.1.1"))
        }

        // Option: End
        buffer.put(OPT_END)

        buffer.flip()
        val result = ByteArray(buffer.limit())
        buffer.get(result)
        return result
    }

    private fun sendResponse(packet: ByteArray) {
        try {
            // The reply goes to replyAddress (limited broadcast by default) on the client port,
            // not back to the packet's sender. Errors, including an unresolvable address, are
            // logged and dropped.
            val broadcastAddr = InetAddress.getByName(replyAddress)
            val response = DatagramPacket(packet, packet.size, broadcastAddr, MESH_DHCP_CLIENT_PORT)
            serverSocket?.send(response)
        } catch (e: Exception) {
            Log.e("CHAZ-DHCP", "Failed to send DHCP response: ${e.message}")
        }
    }

    private fun allocateIp(): Int? {
        // Locking the wrapper set makes the pick and the removal one step. It also covers the
        // iteration inside firstOrNull, which the synchronized wrapper does not lock by itself.
        synchronized(ipPool) {
            val nextIp = ipPool.firstOrNull() ?: return null
            ipPool.remove(nextIp)
            return nextIp
        }
    }

    private fun isZeroIp(ip: ByteArray): Boolean {
        return ip.all { it == 0.toByte() }
    }

    private fun formatIp(bytes: ByteArray): String {
        require(bytes.size == 4) { "IP byte array must be 4 bytes" }
        // Masking turns signed bytes back into 0..255, e.g. byte -1 prints as 255.
        return bytes.joinToString(".") { (it.toInt() and 0xFF).toString() }
    }

    private fun parseIpToBytes(ip: String): ByteArray {
        val parts = ip.split(".")
        require(parts.size == 4) { "Invalid IP address: $ip" }
        // Each part goes through Int to Byte, so 255 becomes byte -1, which is 0xFF on the wire. A
        // non-numeric part throws.
        return ByteArray(4) { parts[it].toInt().toByte() }
    }
}
