package net.almelix.mesh.vlan

/**
 * A frame's VLAN tag fields and its payload without the VLAN header.
 */
data class VlanFrame(
    val vlanId: Int,
    val priority: Int,
    val payload: ByteArray
) {
    /**
     * Equality compares VLAN ID and payload bytes by content; priority is ignored, matching
     * hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VlanFrame) return false
        return vlanId == other.vlanId && payload.contentEquals(other.payload)
    }
    override fun hashCode(): Int = 31 * vlanId + payload.contentHashCode()
}
