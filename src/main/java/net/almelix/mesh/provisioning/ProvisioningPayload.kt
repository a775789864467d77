package net.almelix.mesh.provisioning

import net.almelix.mesh.config.ChazConfig
import org.json.JSONObject

/**
 * A provisioning profile: the network settings a `chaz://provision/` link hands a node, its vSIM,
 * and who activated it when (seconds).
 */
data class ProvisioningPayload(
    val id: String,
    val networkName: String,
    val networkKey: String,
    val channel: Int,
    val txPower: Int,
    val hopLimit: Int,
    val vsim: VirtualSimProfile? = null,
    val activatedBy: String = "",
    val activatedAt: Long = 0L
) {
    /** The settings with this profile applied (activation): network, passphrase, LoRa channel and power, hop limit. */
    fun applyTo(settings: ChazConfig): ChazConfig = settings.copy(
        networkName = networkName,
        networkPassphrase = networkKey,
        loraChannel = channel,
        loraTxPower = txPower,
        maxHops = hopLimit,
        provisionedAt = System.currentTimeMillis()
    )

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("networkName", networkName)
        put("networkKey", networkKey)
        put("channel", channel)
        put("txPower", txPower)
        put("hopLimit", hopLimit)
        vsim?.let { put("vsim", it.toJson()) }
        put("activatedBy", activatedBy)
        put("activatedAt", activatedAt)
    }

    companion object {
        fun fromJson(j: JSONObject): ProvisioningPayload = ProvisioningPayload(
            id = j.getString("id"),
            networkName = j.getString("networkName"),
            networkKey = j.getString("networkKey"),
            channel = j.optInt("channel", 0),
            txPower = j.optInt("txPower", 22),
            hopLimit = j.optInt("hopLimit", 15),
            vsim = j.optJSONObject("vsim")?.let { VirtualSimProfile.fromJson(it) },
            activatedBy = j.optString("activatedBy", ""),
            activatedAt = j.optLong("activatedAt", 0L)
        )
    }
}
