package app.mesh.call

import android.content.Context
import android.content.SharedPreferences
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.provisioning.ProvisioningPayload
import net.almelix.mesh.provisioning.VirtualSimProfile
import org.json.JSONArray

/**
 * The provisioning profile store: profiles by id in its preferences, their vSIMs by vsimId in
 * ChazConfig.vsimProfiles.
 */
class CallBinding(context: Context) {
    private val configManager = (context.applicationContext as ChazApplication).configManager
    val prefs: SharedPreferences = context.getSharedPreferences("chaz_provisioning", Context.MODE_PRIVATE)
    val profiles = LinkedHashMap<String, ProvisioningPayload>()
    val vsims = LinkedHashMap<String, VirtualSimProfile>()

    init {
        val stored = JSONArray(prefs.getString("profiles", null) ?: "[]")
        for (i in 0 until stored.length()) ProvisioningPayload.fromJson(stored.getJSONObject(i)).let { profiles[it.id] = it }
        val vsimJson = configManager.config.vsimProfiles
        val storedVsims = JSONArray(vsimJson.ifBlank { "[]" })
        for (i in 0 until storedVsims.length()) VirtualSimProfile.fromJson(storedVsims.getJSONObject(i)).let { vsims[it.vsimId] = it }
    }

    fun save() {
        prefs.edit().putString("profiles", JSONArray(profiles.values.map { it.toJson() }).toString()).apply()
        val vsimJson = JSONArray(vsims.values.map { it.toJson() }).toString()
        configManager.update { copy(vsimProfiles = vsimJson) }
    }
}
