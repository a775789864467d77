/*
 * Stores one incoming direct message and keeps its conversation row and the sender's contact row
 * up to date. It then notifies the user unless that conversation is open. save() inserts the
 * message first. It then updates the existing conversation or creates one named after the sender
 * with one unread. Finally it upserts the sender as an online contact. All steps share one try
 * block, so an exception logs and skips the remaining steps.
 */
package xmpp

import android.util.Log

import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.data.ChatMessageEntity
import net.almelix.mesh.data.ConversationEntity

/** Persists an incoming XMPP direct message and notifies the user. */
internal class XmppMessageSaver(
    private val owner: XmppBridge,
    private val messageId: String,
    private val convId: String,
    private val fromJid: String,
    private val senderName: String,
    private val body: String
) {
    suspend fun save() {
        try {
            val db = ChatDatabase.getInstance(owner.context)
            val dao = db.chatDao()

            dao.insertMessage(
                ChatMessageEntity(
                    id = messageId,
                    conversationId = convId,
                    senderId = fromJid,
                    senderName = senderName,
                    body = body,
                    isOutgoing = false,
                    status = 2,
                    protocol = "SIGMA XMPP"
                )
            )

            val existing = dao.getConversation(convId)
            if (existing != null) {
                // Unlike the group path, the preview is the bare body with no sender prefix.
                dao.incrementUnread(convId, body, System.currentTimeMillis())
            } else {
                // A new conversation takes the sender's name. An existing one keeps its name,
                // since only the increment call runs.
                dao.upsertConversation(
                    ConversationEntity(
                        id = convId,
                        name = senderName,
                        lastMessage = body,
                        lastMessageTime = System.currentTimeMillis(),
                        unreadCount = 1
                    )
                )
            }

            // Also add to sigma contacts
            val contact = dao.getSigmaContact(fromJid)
            // This overwrites the contact's display name with the current sender name and marks it
            // online. Only a previously stored derived address is kept.
            dao.upsertSigmaContact(
                SigmaContactEntity(
                    jid = fromJid,
                    displayName = senderName,
                    sipDerivedAddress = contact?.sipDerivedAddress ?: "",
                    isOnline = true,
                    updatedAt = System.currentTimeMillis()
                )
            )

            // Show notification if not focused
            if (owner.meshService.activeConversationId != convId) {
                // Here the sender's jid and name are passed as separate arguments, unlike the
                // group path, which passes the nick twice.
                owner.meshService.showChatNotification(fromJid, senderName, body)
            }

            Log.i("CHAZ-SigmaXmpp", "XMPP msg from $fromJid: ${body.take(50)}")
        } catch (e: Exception) {
            Log.e("CHAZ-SigmaXmpp", "XMPP message persist error: ${e.message}")
        }
    }
}
