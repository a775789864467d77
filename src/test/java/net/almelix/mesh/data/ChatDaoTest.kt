package net.almelix.mesh.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatDaoTest {
    @Test
    fun storesMessagesAndConversationsWithUnreadCountsAndStatus() = runBlocking {
        val dao = ChatDatabase.getInstance(RuntimeEnvironment.getApplication()).chatDao()
        dao.upsertConversation(ConversationEntity("peer-1", "Peer One", lastMessageTime = 1_000))
        dao.upsertConversation(ConversationEntity("group-g1", "Group", isGroup = true, lastMessageTime = 2_000, memberIds = "a,b"))
        dao.insertMessage(ChatMessageEntity("m2", "peer-1", "peer-1", "Peer One", "second", 20, false, 2))
        dao.insertMessage(ChatMessageEntity("m1", "peer-1", "me", "Me", "first", 10, true, 1, "LAN"))

        dao.incrementUnread("peer-1", "second", 3_000)
        dao.incrementUnread("peer-1", "third", 4_000)
        dao.updateMessageStatus("m1", 3)

        assertEquals(listOf("peer-1", "group-g1"), dao.getAllConversations().first().map { it.conversationId })
        val conversation = dao.getConversation("peer-1")!!
        assertEquals(2, conversation.unreadCount)
        assertEquals("third", conversation.lastMessageText)
        val messages = dao.getMessagesForConversation("peer-1").first()
        assertEquals(listOf("m1" to 3, "m2" to 2), messages.map { it.msgId to it.status })

        dao.markConversationRead("peer-1")
        assertEquals(0, dao.getConversation("peer-1")!!.unreadCount)
    }
}
