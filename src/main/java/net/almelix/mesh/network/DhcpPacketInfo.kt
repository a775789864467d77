package net.almelix.mesh.network

/** The fields of a received BOOTP/DHCP message that [ChazDhcpServer] answers from. */
class DhcpPacketInfo(
    val op: Byte,
    val htype: Byte,
    val hlen: Byte,
    val hops: Byte,
    val xid: Int,
    val secs: Short,
    val flags: Short,
    val ciaddr: ByteArray,
    val yiaddr: ByteArray,
    val siaddr: ByteArray,
    val giaddr: ByteArray,
    val chaddr: ByteArray,
    val sname: ByteArray,
    val file: ByteArray,
    val messageType: Byte,
    val requestedIp: ByteArray?,
    val hostname: String,
    val paramRequestList: ByteArray?,
    val macAddress: String
)
