package net.almelix.mesh.sigma

import android.util.Log
import kotlinx.coroutines.launch
import net.almelix.mesh.data.ChatDatabase

internal fun SigmaXmppManager.updateContactPresence(jid: String, isOnline: Boolean) {
    scope.launch {
        try {
            val displayName = jid.substringBefore("@")
            val db = ChatDatabase.getInstance(context)
            // Upsert with updated presence
            db.chatDao().upsertSigmaContact(SigmaContactEntity(
                jid = jid,
                displayName = displayName,
                isOnline = isOnline,
                lastSeen = System.currentTimeMillis()
            ))
        } catch (e: Exception) {
            Log.w("CHAZ-SigmaXmpp", "Contact presence update error: ${e.message}")
        }
    }
}
