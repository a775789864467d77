/*
 * Records whether one contact is online by rewriting its stored row with the new flag and
 * timestamp, keeping any display name and derived address already stored.
 */
package xmpp

import android.util.Log

import net.almelix.mesh.data.ChatDatabase

/** Updates the online/offline presence status of a single contact in the local DB. */
internal class PresenceUpdater(
    private val jid: String,
    private val owner: XmppBridge,
    private val available: Boolean
) {
    suspend fun update() {
        try {
            val localPart = jid.substringBefore("@")
            val db = ChatDatabase.getInstance(owner.context)
            val existing = db.chatDao().getSigmaContact(jid)
            db.chatDao().upsertSigmaContact(
                SigmaContactEntity(
                    jid = jid,
                    displayName = existing?.displayName ?: localPart,
                    sipDerivedAddress = existing?.sipDerivedAddress ?: "",
                    isOnline = available,
                    updatedAt = System.currentTimeMillis()
                )
            )
        } catch (e: Exception) {
            Log.w("CHAZ-SigmaXmpp", "Contact presence update error: ${e.message}")
        }
    }
}
