package net.almelix.mesh.sigma

import android.util.Log
import kotlinx.coroutines.launch
import net.almelix.mesh.data.ChatDatabase
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection

internal fun SigmaXmppManager.loadRosterContacts(conn: XMPPTCPConnection) {
    scope.launch {
        try {
            val roster = Roster.getInstanceFor(conn)
            if (!roster.isLoaded) roster.reloadAndWait()

            val db = ChatDatabase.getInstance(context)
            roster.entries.forEach { entry ->
                val jid = entry.jid.asBareJid().toString()
                val presence = roster.getPresence(entry.jid)
                db.chatDao().upsertSigmaContact(SigmaContactEntity(
                    jid = jid,
                    displayName = entry.name ?: jid.substringBefore("@"),
                    isOnline = presence?.isAvailable ?: false,
                    lastSeen = System.currentTimeMillis()
                ))
            }
            Log.i("CHAZ-SigmaXmpp", "Loaded ${roster.entries.size} roster contacts")
        } catch (e: Exception) {
            Log.w("CHAZ-SigmaXmpp", "Roster load error: ${e.message}")
        }
    }
}
