package net.almelix.mesh.sigma

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import net.almelix.mesh.ChazApplication
import net.almelix.mesh.config.ChazConfig
import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.data.ChatMessageEntity
import net.almelix.mesh.data.ConversationEntity
import net.almelix.mesh.service.ChazMeshService

import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.roster.RosterListener
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart

private const val TAG = "CHAZ-SigmaXmpp"

/**
 * XMPP client for SIGMA.
 * Handles 1:1 XMPP messaging and MUC group chat.
 */
class SigmaXmppManager(
    private val context: Context,
    private val service: ChazMeshService
) {
    private var connection: XMPPTCPConnection? = null
    private var chatManager: ChatManager? = null
    private var muc: MultiUserChat? = null
    @Volatile private var _connected = false
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    val isConnected: Boolean get() = _connected && connection?.isConnected == true

    /** Who is told of each incoming direct message (CallActivity and SigmaCallManager, for CHAZ-SIP- signalling) */
    val messageListeners = SessionRegistry()

    fun connect(config: ChazConfig) {
        if (config.sigmaServerHost.isEmpty() || config.sigmaXmppUser.isEmpty()) {
            Log.w(TAG, "XMPP connect skipped: missing server host or user")
            return
        }
        scope.launch {
            try {
                val svcName = JidCreate.domainBareFrom(config.sigmaServerHost)
                val builder = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(svcName)
                    .setHost(config.sigmaServerHost)
                    .setPort(config.sigmaXmppPort)
                    .setKeystoreType(null)
                    .setSendPresence(true)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                if (config.sigmaXmppUser.contains("@")) {
                    val localpart = config.sigmaXmppUser.substringBefore("@")
                    builder.setUsernameAndPassword(localpart, config.sigmaXmppPassword)
                } else {
                    builder.setUsernameAndPassword(config.sigmaXmppUser, config.sigmaXmppPassword)
                }
                val conn = XMPPTCPConnection(builder.build())

                // Auto-reconnect
                val reconnectionManager = ReconnectionManager.getInstanceFor(conn)
                reconnectionManager.enableAutomaticReconnection()
                reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY)

                // Listening before login: the server delivers stored messages as soon as the presence is in
                chatManager = ChatManager.getInstanceFor(conn).also { cm ->
                    cm.addIncomingListener { from: EntityBareJid, msg: Message, _ ->
                        val body = msg.body ?: return@addIncomingListener
                        if (body.isEmpty()) return@addIncomingListener
                        synchronized(messageListeners.listeners) { messageListeners.listeners.toList() }.forEach { it.onXmppMessage(from.toString(), body) }
                        if (!body.startsWith("CHAZ-SIP-")) handleIncomingXmppMessage(from.toString(), body)
                    }
                }
                conn.connect()
                try { conn.login() } catch (e: Exception) { conn.disconnect(); throw e }
                connection = conn
                _connected = true
                Log.i(TAG, "XMPP connected to ${config.sigmaServerHost}:${config.sigmaXmppPort} as ${config.sigmaXmppUser} (resource=${conn.user?.resourceOrNull})")
                if (config.sigmaMucRoom.isNotEmpty()) {
                    joinMuc(conn, config)
                }
                setupRosterListener(conn)
                loadRosterContacts(conn)
            } catch (e: Exception) {
                Log.e(TAG, "XMPP connect error: ${e.message}", e)
            }
        }
    }

    fun disconnect() {
        _connected = false
        // Started atomically so the cleanup still runs although the scope is cancelled right after
        scope.launch(start = CoroutineStart.ATOMIC) {
            try {
                runCatching { muc?.leave() } // a dropped connection can't leave the room, but is still closed below
                muc = null
                connection?.disconnect()
                connection = null
                chatManager = null
                Log.i(TAG, "XMPP disconnected")
            } catch (e: Exception) {
                Log.w(TAG, "XMPP disconnect error: ${e.message}")
            }
        }
        scope.cancel()
    }

    fun sendXmppMessage(jid: String, text: String) {
        scope.launch {
            try {
                val conn = connection ?: return@launch
                val entityJid = JidCreate.entityBareFrom(jid)
                val chat = ChatManager.getInstanceFor(conn).chatWith(entityJid)
                chat.send(text)
                Log.i(TAG, "XMPP sent to $jid: ${text.take(50)}")
            } catch (e: Exception) {
                Log.e(TAG, "XMPP send failed to $jid: ${e.message}")
            }
        }
    }

    fun sendMucMessage(text: String) {
        scope.launch {
            try {
                muc?.sendMessage(text)
                Log.i(TAG, "XMPP MUC sent: ${text.take(50)}")
            } catch (e: Exception) {
                Log.e(TAG, "XMPP MUC send failed: ${e.message}")
            }
        }
    }

    fun bridgeMeshToMuc(senderName: String, text: String) {
        if (muc != null && isConnected) {
            sendMucMessage("[$senderName via mesh] $text")
        }
    }

    fun getRosterContacts(): List<SigmaContactEntry> {
        val conn = connection ?: return emptyList()
        val roster = Roster.getInstanceFor(conn)
        return roster.entries.map { entry ->
            val presence = roster.getPresence(entry.jid)
            SigmaContactEntry(
                jid = entry.jid.asBareJid().toString(),
                displayName = entry.name ?: entry.jid.localpartOrNull?.toString() ?: entry.jid.toString(),
                isOnline = presence?.isAvailable == true
            )
        }
    }

    private fun handleIncomingXmppMessage(fromJid: String, text: String) {
        val conversationId = "xmpp-$fromJid"
        val displayName = fromJid.substringBefore("@")
        val msgId = "xmpp-${System.nanoTime()}-${fromJid.hashCode()}"
        scope.launch {
            try {
                val db = ChatDatabase.getInstance(context)
                val dao = db.chatDao()
                dao.insertMessage(ChatMessageEntity(
                    msgId,
                    conversationId,
                    fromJid,
                    displayName,
                    text,
                    isOutgoing = false,
                    status = 2,
                    transportName = "SIGMA XMPP"
                ))
                val existing = dao.getConversation(conversationId)
                if (existing != null) {
                    dao.incrementUnread(conversationId, text, System.currentTimeMillis())
                } else {
                    dao.upsertConversation(ConversationEntity(
                        conversationId = conversationId, displayName = displayName,
                        lastMessageText = text, lastMessageTime = System.currentTimeMillis(), unreadCount = 1
                    ))
                }
                val contact = dao.getSigmaContact(fromJid)
                dao.upsertSigmaContact(SigmaContactEntity(
                    jid = fromJid, displayName = contact?.displayName ?: displayName, sipUri = contact?.sipUri ?: "",
                    isOnline = true, lastSeen = System.currentTimeMillis()
                ))
                if (service.activeChatConversationId != conversationId) {
                    service.showChatNotification(fromJid, displayName, text)
                }
                Log.i(TAG, "XMPP msg from $fromJid: ${text.take(50)}")
            } catch (e: Exception) {
                Log.e(TAG, "XMPP message persist error: ${e.message}")
            }
        }
    }

    private fun joinMuc(conn: XMPPTCPConnection, config: ChazConfig) {
        try {
            val mucManager = MultiUserChatManager.getInstanceFor(conn)
            val roomJid: EntityBareJid = JidCreate.entityBareFrom(config.sigmaMucRoom)
            val room = mucManager.getMultiUserChat(roomJid)
            val app = context.applicationContext as ChazApplication
            val nick = Resourcepart.from(app.nodeName)
            room.join(nick)
            muc = room
            room.addMessageListener { msg ->
                val body = msg.body
                if (body.isNullOrEmpty()) return@addMessageListener
                val fromJid = msg.from ?: return@addMessageListener
                val nickPart = fromJid.resourceOrNull?.toString() ?: return@addMessageListener
                if (nickPart == app.nodeName) return@addMessageListener
                handleIncomingMucMessage(nickPart, body)
            }
            Log.i(TAG, "Joined MUC: ${config.sigmaMucRoom}")
        } catch (e: Exception) {
            Log.e(TAG, "MUC join failed: ${e.message}")
        }
    }

    private fun handleIncomingMucMessage(fromNick: String, text: String) {
        val conversationId = "sigma-muc"
        val msgId = "muc-${System.nanoTime()}-${fromNick.hashCode()}"
        scope.launch {
            try {
                val db = ChatDatabase.getInstance(context)
                val dao = db.chatDao()
                dao.insertMessage(ChatMessageEntity(
                    msgId, conversationId,
                    fromNick, fromNick,
                    text, isOutgoing = false, status = 2, transportName = "SIGMA MUC"
                ))
                val existing = dao.getConversation(conversationId)
                if (existing != null) {
                    dao.incrementUnread(conversationId, "$fromNick: $text", System.currentTimeMillis())
                } else {
                    dao.upsertConversation(ConversationEntity(
                        conversationId = conversationId, displayName = "SIGMA Group",
                        isGroup = true, lastMessageText = "$fromNick: $text",
                        lastMessageTime = System.currentTimeMillis(), unreadCount = 1
                    ))
                }
                if (service.activeChatConversationId != conversationId) {
                    service.showChatNotification(fromNick, fromNick, text)
                }
            } catch (e: Exception) {
                Log.e(TAG, "MUC message persist error: ${e.message}")
            }
        }
    }

    private fun setupRosterListener(conn: XMPPTCPConnection) {
        val roster = Roster.getInstanceFor(conn)
        roster.addRosterListener(object : RosterListener {
            override fun entriesAdded(addresses: Collection<Jid>?) {
                addresses?.forEach { jid -> updateContactPresence(jid.asBareJid().toString(), roster.getPresence(jid.asBareJid()).isAvailable) }
            }
            override fun entriesUpdated(addresses: Collection<Jid>?) {}
            override fun entriesDeleted(addresses: Collection<Jid>?) {}
            override fun presenceChanged(presence: Presence) {
                val from = presence.from ?: return
                val bareJid = from.asBareJid() ?: return
                updateContactPresence(bareJid.toString(), presence.isAvailable)
            }
        })
    }

    private fun updateContactPresence(jid: String, isOnline: Boolean) {
        scope.launch {
            try {
                val db = ChatDatabase.getInstance(context)
                val dao = db.chatDao()
                val existing = dao.getSigmaContact(jid)
                // Upsert with updated presence
                dao.upsertSigmaContact(SigmaContactEntity(
                    jid = jid, displayName = existing?.displayName ?: jid.substringBefore("@"),
                    sipUri = existing?.sipUri ?: "", isOnline = isOnline, lastSeen = System.currentTimeMillis()
                ))
            } catch (e: Exception) {
                Log.w(TAG, "Presence update error: ${e.message}")
            }
        }
    }

    private fun loadRosterContacts(conn: XMPPTCPConnection) {
        scope.launch {
            try {
                val roster = Roster.getInstanceFor(conn)
                if (!roster.isLoaded) roster.reloadAndWait()
                val db = ChatDatabase.getInstance(context)
                val dao = db.chatDao()
                roster.entries.forEach { entry ->
                    val presence = roster.getPresence(entry.jid)
                    val stored = dao.getSigmaContact(entry.jid.asBareJid().toString())
                    dao.upsertSigmaContact(SigmaContactEntity(
                        jid = entry.jid.asBareJid().toString(),
                        displayName = entry.name ?: entry.jid.localpartOrNull?.toString() ?: entry.jid.toString(),
                        sipUri = stored?.sipUri ?: "",
                        isOnline = presence?.isAvailable == true,
                        lastSeen = if (presence?.isAvailable == true) System.currentTimeMillis() else 0L
                    ))
                }
                Log.i(TAG, "Loaded ${roster.entries.size} roster contacts")
            } catch (e: Exception) {
                Log.w(TAG, "Roster load error: ${e.message}")
            }
        }
    }
}
