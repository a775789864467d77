package app.mesh.call

import android.util.Base64
import net.almelix.mesh.provisioning.ProvisioningPayload
import org.json.JSONObject

/** A provisioning link read: the profile it carries. */
data class ProvisionResult(val profile: ProvisioningPayload) {
    companion object {
        const val LINK_PREFIX = "chaz://provision/"

        /** `chaz://provision/<the profile's JSON, base64url>`; null when the text is no such link. */
        fun parse(link: String): ProvisionResult? {
            if (!link.startsWith(LINK_PREFIX)) return null
            return try {
                val json = Base64.decode(link.removePrefix(LINK_PREFIX), Base64.URL_SAFE or Base64.NO_WRAP)
                ProvisionResult(ProvisioningPayload.fromJson(JSONObject(String(json, Charsets.UTF_8))))
            } catch (e: Exception) {
                null
            }
        }
    }
}
