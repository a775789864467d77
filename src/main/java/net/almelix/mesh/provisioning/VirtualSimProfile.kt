/*
 * Holds one virtual SIM profile and converts it to and from org.json objects. toJson writes every
 * field except ki and opc, so a round trip through toJson and fromJson leaves those two empty.
 * fromJson prefers camelCase keys, falls back to snake_case ones, and otherwise uses the same
 * defaults as the constructor.
 */
package net.almelix.mesh.provisioning

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class VirtualSimProfile(
    val vsimId: String = "",
    val imsi: String = "",
    val ki: String = "",
    val opc: String = "",
    val plmn: String = "00101",
    val apn: String = "chaz.mesh",
    val bandPriority: List<String> = listOf("n48", "n41", "n71"),
    val frequencyChannel: Int = 636666,
    val txPowerDbm: Int = 23,
    val assignedTo: String = "",
    val revoked: Boolean = false,
    val createdAt: Long = 0L
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("vsimId", vsimId)
        put("imsi", imsi)
        put("plmn", plmn)
        put("apn", apn)
        // The band list is written as a JSON array of strings, the shape fromJson reads back one
        // element at a time.
        put("bandPriority", JSONArray(bandPriority))
        put("frequencyChannel", frequencyChannel)
        put("txPowerDbm", txPowerDbm)
        put("assignedTo", assignedTo)
        put("revoked", revoked)
        put("createdAt", createdAt)
    }

    companion object {
        // Accepts both camelCase and snake_case keys.
        @Throws(JSONException::class)
        fun fromJson(j: JSONObject): VirtualSimProfile {
            val bands = mutableListOf<String>()
            val arr = j.optJSONArray("bandPriority")
            if (arr != null) for (i in 0 until arr.length()) bands.add(arr.getString(i))
            // The snake_case array is read only when the camelCase one is missing or empty; if
            // both are empty, the default bands n48, n41, n71 are used.
            if (bands.isEmpty()) {
                val snake = j.optJSONArray("band_priority")
                if (snake != null) for (i in 0 until snake.length()) bands.add(snake.getString(i))
            }
            // Each camelCase key wins over its snake_case twin, and vsimId falls back to
            // profile_id. revoked has no snake_case fallback.
            return VirtualSimProfile(
                vsimId = j.optString("vsimId", j.optString("profile_id", "")),
                imsi = j.optString("imsi", ""),
                ki = j.optString("ki", ""),
                opc = j.optString("opc", ""),
                plmn = j.optString("plmn", "00101"),
                apn = j.optString("apn", "chaz.mesh"),
                bandPriority = if (bands.isEmpty()) listOf("n48", "n41", "n71") else bands,
                frequencyChannel = j.optInt("frequencyChannel", j.optInt("frequency_channel", 636666)),
                txPowerDbm = j.optInt("txPowerDbm", j.optInt("tx_power_dbm", 23)),
                assignedTo = j.optString("assignedTo", j.optString("assigned_to", "")),
                revoked = j.optBoolean("revoked", false),
                createdAt = j.optLong("createdAt", j.optLong("created_at", 0L))
            )
        }
    }
}
