/*
 * Saves an incoming group message with status 2, then raises its conversation's unread count and
 * preview, then notifies the user unless that conversation is open. Any failure is logged and
 * skips the remaining steps.
 */
package app.mesh

import android.util.Log
import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.data.ChatMessageEntity
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.transport.TransportType

class PersistGroupMessageJob(
    private val service: ChazMeshService,
    private val messageId: String,
    private val conversationId: String,
    private val senderId: String,
    private val senderName: String,
    private val text: String,
    private val transportType: TransportType,
) {
    suspend fun run() {
        try {
            val db = ChatDatabase.getInstance(service.applicationContext)
            val dao = db.chatDao()

            // isOutgoing is false because the message came from another node.
            val msg = ChatMessageEntity(
                msgId = messageId,
                conversationId = conversationId,
                senderId = senderId,
                senderName = senderName,
                text = text,
                isOutgoing = false,
                status = 2,
                transportName = transportType.displayName
            )

            dao.insertMessage(msg)

            // The message row is inserted even when no conversation exists; in that case only the
            // unread update is skipped.
            val conv = dao.getConversation(conversationId)
            if (conv != null) {
                // The preview joins sender and text, so sender Node7 and text hi give "Node7: hi".
                dao.incrementUnread(conversationId, "$senderName: $text", System.currentTimeMillis())
            }

            // Notify unless this conversation is currently open
            if (service.activeChatConversationId != conversationId) {
                service.showChatNotification(senderId, senderName, text)
            }

        } catch (e: Exception) {
            Log.e("CHAZ-MeshService", "Group msg persist error: ${e.message}")
        }
    }
}
