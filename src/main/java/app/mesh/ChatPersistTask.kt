/*
 * Stores an incoming chat message from a mesh peer and then follows up on it. It writes the
 * message row, then either bumps the unread count of the existing conversation or creates that
 * conversation with one unread message. If the message arrived with an id, it sends a delivery
 * receipt to the sender. It then posts a notification unless that chat is open, and hands the text
 * to the XMPP bridge when a client exists. Any exception is logged and swallowed, so every step
 * after the one that threw is skipped.
 */
package app.mesh

import android.util.Log
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.data.ChatMessageEntity
import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.data.ConversationEntity
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.transport.TransportType

internal suspend fun chatPersistTask(service: ChazMeshService, peerId: String, msgId: String, fromName: String, text: String, transport: TransportType) {
        try {
                val db = ChatDatabase.getInstance(service.applicationContext)
                val dao = db.chatDao()
                // Direct conversations are keyed by the sender's peer id, so each peer has exactly
                // one conversation.
                val chatKey = peerId

                // An empty msgId is replaced by "<peerId>-<current millis>" so the row still gets
                // an id.
                dao.insertMessage(
                        ChatMessageEntity(
                                msgId = msgId.ifEmpty { "$peerId-${System.currentTimeMillis()}" },
                                conversationId = chatKey,
                                senderName = fromName,
                                senderId = peerId,
                                text = text,
                                isOutgoing = false,
                                status = 2,
                                transportName = transport.displayName
                        )
                )

                val conv = dao.getConversation(chatKey)
                if (conv != null) {
                        dao.incrementUnread(chatKey, text, System.currentTimeMillis())
                } else {
                        dao.upsertConversation(
                                ConversationEntity(
                                        conversationId = chatKey,
                                        displayName = fromName,
                                        lastMessageText = text,
                                        lastMessageTime = System.currentTimeMillis(),
                                        unreadCount = 1
                                )
                        )
                }

                // The check is on the received msgId, not the generated fallback, so a message
                // without an id is never acknowledged.
                if (msgId.isNotEmpty()) {
                        val nodeId = (service.application as ChazApplication).nodeId
                        service.sendControlMessage(peerId, "CHAZ-DELIVERED|$msgId|$nodeId")
                }

                // The notification is suppressed only while the user is viewing this exact
                // conversation.
                if (service.activeChatConversationId != chatKey) {
                        service.showChatNotification(peerId, fromName, text)
                }
                service.xmppClient?.bridgeMeshToMuc(fromName, text)
        } catch (e: Exception) {
                Log.d("CHAZ-MeshService", "Chat persist error: ${e.message}")
        }
}
