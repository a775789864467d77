package app.mesh

import android.util.Log
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.data.ChatMessageEntity
import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.data.ConversationEntity
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.transport.TransportType

@Suppress("unused")
private suspend fun chatPersistTask(service: ChazMeshService, peerId: String, msgId: String, fromName: String, text: String, transport: TransportType) {
        try {
                val db = ChatDatabase.getInstance(service.applicationContext)
                val dao = db.chatDao()
                val chatKey = peerId

                dao.insertMessage(
                        ChatMessageEntity(
                                id = msgId.ifEmpty { "$peerId-${System.currentTimeMillis()}" },
                                chatKey = chatKey,
                                senderName = peerId,
                                senderId = fromName,
                                text = text,
                                isOutgoing = false,
                                status = 2,
                                transport = transport.displayName
                        )
                )

                val conv = dao.getConversation(chatKey)
                if (conv != null) {
                        dao.incrementUnread(chatKey, text, System.currentTimeMillis())
                } else {
                        dao.upsertConversation(
                                ConversationEntity(
                                        chatKey = chatKey,
                                        displayName = fromName,
                                        lastMessage = text,
                                        lastTimestamp = System.currentTimeMillis(),
                                        unreadCount = 1
                                )
                        )
                }

                if (msgId.isNotEmpty()) {
                        val appId = (service.application as ChazApplication).localNodeId()
                        service.sendControlMessage(peerId, "CHAZ-DELIVERED|$msgId|$appId")
                }

                if (service.activeChatKey != chatKey) {
                        service.showChatNotification(peerId, fromName, text)
                }
                service.xmppClient?.relayMessage(fromName, text)
        } catch (e: Exception) {
                Log.d("CHAZ-MeshService", "Chat persist error: ${e.message}")
        }
}
