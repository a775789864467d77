package net.almelix.mesh.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One chat message; status: 0 pending, 1 sent, 2 delivered, 3 read. */
@Entity(tableName = "chat_messages")
data class ChatMessageEntity(
    @PrimaryKey val msgId: String,
    val conversationId: String,
    val senderId: String,
    val senderName: String,
    val text: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isOutgoing: Boolean,
    val status: Int,
    val transportName: String = ""
)
