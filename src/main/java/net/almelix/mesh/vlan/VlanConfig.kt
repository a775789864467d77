package net.almelix.mesh.vlan

import net.almelix.mesh.transport.TransportType

/**
 * VLAN configuration.
 */
data class VlanConfig(
    val vlanId: Int,
    val name: String = "VLAN $vlanId",
    val description: String = "",
    val tagged: Boolean = true,                         // Use 802.1Q tagging
    val allowedTransports: Set<TransportType> = TransportType.entries.toSet(),
    val priority: Int = 0                               // 0-7 QoS priority
)
