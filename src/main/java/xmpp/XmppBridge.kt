/*
 * Connects the mesh to an XMPP server through the Smack library. connect logs in on a background
 * coroutine, then joins the configured multi-user chat room under this node's name and registers a
 * message listener there. relayMessage forwards mesh text to that room and sendDirectMessage sends
 * one-to-one chats, both on the IO scope; getContacts reads the roster of the stored connection.
 * The connect coroutine writes the connection, chat manager, room and ready flag, and the other
 * methods read them, so sends are skipped until the fields they depend on are set.
 */
package xmpp

import android.content.Context
import android.util.Log
import net.almelix.mesh.config.ChazConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.service.ChazMeshService
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart

/**
 * Each connect call builds a new connection and overwrites the stored connection, chat manager and
 * room.
 */
class XmppBridge(internal val context: Context, internal val meshService: ChazMeshService) {
    private var connection: XMPPTCPConnection? = null
    private var chatManager: ChatManager? = null
    private var mucChat: MultiUserChat? = null
    private val scope = CoroutineScope(Dispatchers.IO)
    @Volatile var ready = false
    var listener: SessionRegistry? = null

    fun connect(config: ChazConfig) {
        // Needs both a host and a user; sigmaServerHost serves as both the XMPP domain and the
        // host to dial.
        if (config.sigmaServerHost.isEmpty() || config.sigmaXmppUser.isEmpty()) {
            Log.w("CHAZ-SigmaXmpp", "XMPP connect skipped: missing server host or user")
            return
        }

        scope.launch {
            try {
                val xmppConfig = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(config.sigmaServerHost)
                    .setHost(config.sigmaServerHost)
                    .setUsernameAndPassword(config.sigmaXmppUser, config.sigmaXmppPassword)
                    .build()
                // connect and then login block this coroutine in order; a failure in either is
                // caught, logged and leaves ready false.
                connection = XMPPTCPConnection(xmppConfig)
                connection?.connect()
                connection?.login()
                chatManager = ChatManager.getInstanceFor(connection)
                // ready is set before the room join, so a failed join still allows direct
                // messages, while relayMessage keeps returning early because mucChat stays null.
                ready = true
                Log.i("CHAZ-SigmaXmpp", "XMPP connected")

                joinMuc(connection!!, config)
            } catch (e: Exception) {
                Log.e("CHAZ-SigmaXmpp", "XMPP connect failed: ${e.message}")
                ready = false
            }
        }
    }

    private fun joinMuc(connection: XMPPTCPConnection, config: ChazConfig) {
        try {
            val mucManager = MultiUserChatManager.getInstanceFor(connection)
            // A malformed room address or node name throws here and is only logged, which leaves
            // mucChat null.
            val roomJid = JidCreate.entityBareFrom(config.sigmaMucRoom)
            val room = mucManager.getMultiUserChat(roomJid)
            val application = context.applicationContext as ChazApplication
            room.join(Resourcepart.from(application.nodeName))
            // Stored only after join returns, so relayMessage never targets a room that was not
            // joined.
            mucChat = room

            room.addMessageListener(MucMessageListener(application, this))
            Log.i("CHAZ-SigmaXmpp", "Joined MUC: ${config.sigmaMucRoom}")
        } catch (e: Exception) {
            Log.e("CHAZ-SigmaXmpp", "MUC join failed: ${e.message}")
        }
    }

    fun relayMessage(senderName: String, text: String) {
        // The checks run on the caller's thread, so a message is dropped, not queued, when the
        // room isn't joined or the link is down; sender Alpha with text hi goes out as [Alpha via
        // mesh] hi.
        if (mucChat == null || !ready || connection?.isConnected != true) return
        val formatted = "[$senderName via mesh] $text"
        scope.launch {
            try {
                mucChat?.sendMessage(formatted)
                Log.d("CHAZ-SigmaXmpp", "Relayed to XMPP MUC: $formatted")
            } catch (e: Exception) {
                Log.e("CHAZ-SigmaXmpp", "XMPP MUC send failed: ${e.message}")
            }
        }
    }

    /**
     * Runs on the caller's thread and returns an empty list only when no connection object exists;
     * for a bare JID a@b the SIP URI is sip:a@b, and a JID without @ gets an empty URI.
     */
    fun getContacts(): List<Contact> {
        if (connection == null) return emptyList()
        val roster = Roster.getInstanceFor(connection)
        return roster.entries.map { entry ->
            val presence = roster.getPresence(entry.jid)
            val jid = entry.jid.asBareJid().toString()
            val localpart = jid.substringBefore("@")
            val domainpart = jid.substringAfter("@", "")
            // A null presence counts as unavailable.
            val available = presence?.isAvailable ?: false
            Contact(
                jid = jid,
                name = entry.name ?: entry.jid.localpartOrNull?.toString() ?: jid,
                sipUri = if (domainpart.isNotEmpty()) "sip:$localpart@$domainpart" else "",
                available = available
            )
        }
    }

    /**
     * Sends asynchronously, and with no chat manager yet the send is skipped; the log shows only
     * the first 30 characters.
     */
    fun sendDirectMessage(jid: String, text: String) {
        scope.launch {
            try {
                val chat = chatManager?.chatWith(
                    JidCreate.entityBareFrom(jid)
                )
                chat?.send(text)
                Log.d("CHAZ-SigmaXmpp", "Sent DM to $jid: ${text.take(30)}")
            } catch (e: Exception) {
                Log.e("CHAZ-SigmaXmpp", "DM send failed to $jid: ${e.message}")
            }
        }
    }
}
