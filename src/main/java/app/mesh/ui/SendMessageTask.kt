/*
 * Persists and sends one chat message from ChatActivity as a suspend lambda whose CoroutineScope
 * argument is unused. It first inserts the message with status 0 and refreshes or creates the
 * conversation row. It then picks exactly one transport by checking, in order, an "xmpp-" id
 * prefix, the "sigma-muc" id, a group id and a peer id, and records the resulting status. Any
 * exception from the database or a transport ends the task with a toast instead of propagating.
 */
package app.mesh.ui

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.data.ChatMessageEntity
import net.almelix.mesh.data.ConversationEntity
import net.almelix.mesh.ui.ChatActivity

/**
 * Stores an outgoing message locally, updates its conversation and then delivers it
 * over XMPP, the shared MUC room, to every group member or to a single mesh peer.
 */
internal class SendMessageTask(
    private val activity: ChatActivity,
    private val msgId: String,
    private val application: ChazApplication,
    private val text: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val database = ChatDatabase.getInstance(activity.applicationContext)
            // The message is stored with status 0 before any send, so it appears locally even when
            // no transport matches or delivery fails.
            val localMsg = ChatMessageEntity(
                msgId, activity.conversationId,
                application.nodeId,
                application.nodeName,
                text, isOutgoing = true, status = 0
            )
            database.chatDao().insertMessage(localMsg)

            // For an existing conversation only the preview text and time change. A missing
            // conversation is created with a fallback name.
            val conversation = database.chatDao().getConversation(activity.conversationId)
            if (conversation != null) {
                database.chatDao().upsertConversation(
                    conversation.copy(lastMessageText = text, lastMessageTime = System.currentTimeMillis())
                )
            } else {
                val conversationId = activity.conversationId
                // The name falls back from the group name to the peer name, then to "Unknown".
                val name = activity.groupName ?: activity.peerName ?: "Unknown"
                // The "sigma-muc" room counts as a group even when the activity has no groupId.
                val isGroup = activity.groupId != null || conversationId == "sigma-muc"
                database.chatDao().upsertConversation(
                    ConversationEntity(conversationId, name, isGroup, text, System.currentTimeMillis())
                )
            }

            // Direct XMPP chat: the conversation id carries the peer address after the prefix
            if (activity.conversationId.startsWith("xmpp-")) {
                val jid = activity.conversationId.removePrefix("xmpp-")
                activity.meshService?.xmppClient?.sendXmppMessage(jid, text)
                // Status 1 here depends only on an XMPP client being present. With no service or
                // no client, the message keeps status 0.
                if (activity.meshService?.xmppClient != null) database.chatDao().updateMessageStatus(msgId, 1)
                return
            }

            if (activity.conversationId == "sigma-muc") {
                activity.meshService?.xmppClient?.sendMucMessage(text)
                if (activity.meshService?.xmppClient != null) database.chatDao().updateMessageStatus(msgId, 1)
                return
            }

            if (activity.groupId != null) {
                val group = database.chatDao().getGroup(activity.groupId!!)
                // Member ids are read as a comma-separated string. A missing group yields an empty
                // list, so nothing is sent and the status stays 0.
                val members = group?.memberIds?.split(",") ?: emptyList()
                // Pipe-delimited fields, in order: group id, sender id, sender name, message id,
                // and the text last.
                val payload = "CHAZ-GROUP-MSG|" + activity.groupId + "|" + application.nodeId + "|" +
                    application.nodeName + "|" + msgId + "|" + text
                var sent = false
                for (memberId in members) {
                    if (memberId != application.nodeId) {
                        // One successful peer is enough to mark the message sent. For example,
                        // members "a,b,me" with only b reachable give status 1.
                        if (activity.meshService?.sendToPeer(memberId, payload) == true) sent = true
                    }
                }
                database.chatDao().updateMessageStatus(msgId, if (sent) 1 else 0)
                return
            }

            // With no peer id, the message stays stored with status 0 and nothing is sent.
            if (activity.peerId == null) {
                return
            }
            val payload = "CHAZ-CHAT|" + application.nodeId + "|" + application.nodeName + "|" +
                msgId + "|" + text
            val service = activity.meshService
            // A missing service counts the same as a failed send.
            val sent = if (service == null) false else service.sendToPeer(activity.peerId!!, payload)
            database.chatDao().updateMessageStatus(msgId, if (sent) 1 else 0)
        } catch (e: Exception) {
            // The toast is posted through runOnUiThread because this coroutine may run off the
            // main thread.
            activity.runOnUiThread {
                Toast.makeText(activity, "Error: " + e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
