package net.almelix.mesh.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A 1:1 or group conversation; memberIds is a comma list. */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val conversationId: String,
    val displayName: String,
    val isGroup: Boolean = false,
    val lastMessageText: String = "",
    val lastMessageTime: Long = System.currentTimeMillis(),
    val unreadCount: Int = 0,
    val memberIds: String = ""
)
