package net.almelix.mesh.vlan

import android.util.Log
import net.almelix.mesh.transport.TransportType
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * VLAN manager for handling tagged frames.
 */
class VlanManager {

    private val vlans = ConcurrentHashMap<Int, VlanConfig>()

    /**
     * Add a VLAN configuration.
     */
    fun addVlan(config: VlanConfig) {
        vlans[config.vlanId] = config
        Log.i("CHAZ-VLAN", "VLAN ${config.vlanId} added: ${config.name}")
    }

    /**
     * Remove a VLAN.
     */
    fun removeVlan(vlanId: Int) {
        vlans.remove(vlanId)
        Log.i("CHAZ-VLAN", "VLAN $vlanId removed")
    }

    /**
     * Get VLAN configuration.
     */
    fun getVlan(vlanId: Int): VlanConfig? = vlans[vlanId]

    /**
     * Get all configured VLANs.
     */
    fun getAllVlans(): List<VlanConfig> = vlans.values.toList()

    /**
     * Tag a payload with VLAN header.
     */
    fun tagFrame(payload: ByteArray, vlanId: Int, priority: Int = 0): ByteArray {
        // Unknown VLAN IDs get no tag; the same payload array comes back.
        val config = vlans[vlanId] ?: return payload

        if (!config.tagged) {
            // Untagged - pass through
            return payload
        }

        // Build 802.1Q tag
        val buffer = ByteBuffer.allocate(4 + payload.size)

        // Tag Protocol Identifier (2 bytes, 802.1Q Ethertype)
        buffer.putShort(VLAN_ETHERTYPE)

        // Tag Control Information (2 bytes)
        // PCP (3 bits) | DEI (1 bit) | VID (12 bits)
        val tci = ((priority and 0x07) shl 13) or (vlanId and 0x0FFF)
        // Example: priority 5, VLAN 100 gives 0xA064; DEI stays 0 and larger IDs keep only their
        // low 12 bits.
        buffer.putShort(tci.toShort())

        // Payload
        buffer.put(payload)

        return buffer.array()
    }

    /**
     * Untag a tagged frame.
     */
    fun untagFrame(data: ByteArray): VlanFrame? {
        // Inputs shorter than a tag return null, even untagged ones.
        if (data.size < 4) return null

        val buffer = ByteBuffer.wrap(data)

        val tpid = buffer.short
        // Frames without the 802.1Q TPID count as VLAN 1 and keep all bytes, uncopied.
        if (tpid != VLAN_ETHERTYPE) {
            // Not 802.1Q tagged
            return VlanFrame(vlanId = 1, priority = 0, payload = data)
        }

        // The mask undoes sign extension, since PCP 4 to 7 sets the top bit.
        val tci = buffer.short.toInt() and 0xFFFF
        val priority = (tci shr 13) and 0x07
        val vlanId = tci and 0x0FFF

        val payload = ByteArray(data.size - 4)
        buffer.get(payload)

        return VlanFrame(vlanId = vlanId, priority = priority, payload = payload)
    }

    /**
     * Check if transport is allowed for VLAN.
     */
    fun isTransportAllowed(vlanId: Int, transport: TransportType): Boolean {
        // VLANs with no configuration allow every transport.
        return vlans[vlanId]?.allowedTransports?.contains(transport) ?: true
    }
}
