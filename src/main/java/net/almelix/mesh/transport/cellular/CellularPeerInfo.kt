/*
 * Describes one cellular peer that only needs a phone number; every other text field defaults to
 * an empty string.
 */
package net.almelix.mesh.transport.cellular

/**
 * lastSeen defaults to the creation time in epoch milliseconds, and dataPort defaults to
 * CellularTransport.DATA_PORT.
 */
data class CellularPeerInfo(
    val phoneNumber: String,
    val nodeId: String = "",
    val nodeName: String = "",
    val networkId: String = "",
    val meshIp: String = "",
    val cellularIp: String = "",
    val dataPort: Int = CellularTransport.DATA_PORT,
    val isGateway: Boolean = false,
    val lastSeen: Long = System.currentTimeMillis()
)
