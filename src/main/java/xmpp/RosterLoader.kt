/*
 * Copies each entry of the connection's XMPP roster into the local contact table. load() first
 * makes sure the roster is loaded. For each entry, it then stores the bare jid, a display name, a
 * derived sip-style address and whether presence reports it available. An exception logs and ends
 * the loop, so entries after a failing one are not written.
 */
package xmpp

import android.util.Log

import net.almelix.mesh.data.ChatDatabase

import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection

/** Syncs XMPP roster contacts into the local SigmaContactEntity table. */
internal class RosterLoader(
    private val connection: XMPPTCPConnection,
    private val owner: XmppBridge
) {
    suspend fun load() {
        try {
            val roster = Roster.getInstanceFor(connection)
            if (!roster.isLoaded) {
                // reloadAndWait blocks until the roster arrives, so the entries read below are
                // filled.
                roster.reloadAndWait()
            }

            val db = ChatDatabase.getInstance(owner.context)
            for (entry in roster.entries) {
                // asBareJid drops any resource part, so each contact is keyed by user@domain only.
                val jid = entry.jid.asBareJid().toString()
                val presence = roster.getPresence(entry.jid)
                val localPart = jid.substringBefore("@")
                val pseudoSip = jid.substringAfter("@", "").takeIf { it.isNotEmpty() }
                    ?.let { "sip:$localPart@$it" } ?: ""

                db.chatDao().upsertSigmaContact(
                    SigmaContactEntity(
                        jid = jid,
                        displayName = entry.name ?: localPart,
                        sipDerivedAddress = pseudoSip,
                        isOnline = presence?.isAvailable == true,
                        updatedAt = System.currentTimeMillis()
                    )
                )
            }
            Log.i("CHAZ-SigmaXmpp", "Loaded ${roster.entries.size} roster contacts")
        } catch (e: Exception) {
            Log.w("CHAZ-SigmaXmpp", "Roster load error: ${e.message}")
        }
    }
}
