/*
 * Writes one incoming group chat line into the local database under the fixed conversation id
 * "sigma-muc", then notifies the user unless that conversation is the active one. save() inserts
 * the message first, then either updates the existing conversation row or creates it with one
 * unread. All steps share one try block, so an exception logs and skips whatever steps remain.
 */
package xmpp

import android.util.Log

import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.data.ChatMessageEntity
import net.almelix.mesh.data.ConversationEntity

/** Persists an incoming group chat line and notifies the user. */
internal class MucMessageSaver(
    private val owner: XmppBridge,
    private val messageId: String,
    private val senderNick: String,
    private val body: String
) {
    suspend fun save() {
        try {
            val db = ChatDatabase.getInstance(owner.context)
            val dao = db.chatDao()
            dao.insertMessage(
                ChatMessageEntity(
                    id = messageId,
                    conversationId = "sigma-muc",
                    senderId = senderNick,
                    senderName = senderNick,
                    body = body,
                    isOutgoing = false,
                    status = 2,
                    protocol = "SIGMA MUC"
                )
            )
            val existing = dao.getConversation("sigma-muc")
            if (existing != null) {
                // The preview is prefixed with the sender's nick, e.g. nick "ana" and body "hi"
                // give "ana: hi".
                dao.incrementUnread("sigma-muc", "$senderNick: $body", System.currentTimeMillis())
            } else {
                // The first group message creates the row with unreadCount 1, so later messages
                // take the increment branch.
                dao.upsertConversation(
                    ConversationEntity(
                        id = "sigma-muc", name = "SIGMA Group", isGroup = true,
                        lastMessage = "$senderNick: $body",
                        lastMessageTime = System.currentTimeMillis(), unreadCount = 1
                    )
                )
            }
            if (owner.meshService.activeConversationId != "sigma-muc") {
                // The nick is passed as both the first and second argument.
                owner.meshService.showChatNotification(senderNick, senderNick, body)
            }
        } catch (e: Exception) {
            Log.e("CHAZ-SigmaXmpp", "MUC message persist error: ${e.message}")
        }
    }
}
