package net.almelix.mesh.vlan

/**
 * 802.1Q VLAN support for CHAZ Mesh.
 *
 * Provides VLAN tagging and isolation for mesh traffic over any transport.
 */

private const val TAG = "CHAZ-VLAN"

// 802.1Q Ethertype
internal const val VLAN_ETHERTYPE: Short = 0x8100.toShort()
