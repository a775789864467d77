package net.almelix.mesh.ui

import org.json.JSONObject

/** What the onboarding QR carries: the network to join and this node's mesh address and public key. */
data class ProvisioningConfig(val networkName: String, val publicKeyHex: String, val deviceAddress: String) {
    fun toJson(): String = JSONObject()
        .put("network", networkName)
        .put("publicKey", publicKeyHex)
        .put("deviceAddress", deviceAddress)
        .toString()
}
