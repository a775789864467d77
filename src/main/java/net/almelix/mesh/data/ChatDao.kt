package net.almelix.mesh.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import net.almelix.mesh.sigma.SigmaContactEntity

@Dao
interface ChatDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: ChatMessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertConversation(conversation: ConversationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSigmaContact(contact: SigmaContactEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroup(group: GroupEntity)

    @Query("UPDATE conversations SET unreadCount = unreadCount + 1, lastMessageText = :lastText, lastMessageTime = :lastTime WHERE conversationId = :conversationId")
    suspend fun incrementUnread(conversationId: String, lastText: String, lastTime: Long)

    @Query("UPDATE conversations SET unreadCount = 0 WHERE conversationId = :conversationId")
    suspend fun markConversationRead(conversationId: String)

    @Query("UPDATE chat_messages SET status = :status WHERE msgId = :msgId")
    suspend fun updateMessageStatus(msgId: String, status: Int)

    @Query("SELECT * FROM conversations ORDER BY lastMessageTime DESC")
    fun getAllConversations(): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM chat_messages WHERE conversationId = :convId ORDER BY timestamp ASC")
    fun getMessagesForConversation(convId: String): Flow<List<ChatMessageEntity>>

    @Query("SELECT * FROM conversations WHERE conversationId = :convId")
    suspend fun getConversation(convId: String): ConversationEntity?

    @Query("SELECT * FROM groups ORDER BY createdAt DESC")
    fun getAllGroups(): Flow<List<GroupEntity>>

    @Query("SELECT * FROM groups WHERE groupId = :groupId")
    suspend fun getGroup(groupId: String): GroupEntity?

    @Query("SELECT * FROM sigma_contacts ORDER BY isOnline DESC, displayName ASC")
    fun getSigmaContacts(): Flow<List<SigmaContactEntity>>

    @Query("SELECT * FROM sigma_contacts WHERE jid = :jid")
    suspend fun getSigmaContact(jid: String): SigmaContactEntity?
}
