package net.almelix.mesh.ui

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import net.almelix.mesh.R
import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatScreensTest : MeshWithPeer(41110, 41111, "PEER-C", "Charlie", 41112) {

    private fun texts(root: android.view.View, id: Int) = allViews(root).filter { it.id == id }.map { (it as TextView).text.toString() }

    @Test
    fun aSentChatShowsItsDeliveredTick() {
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("peerId", peer.id).putExtra("peerName", peer.name)).setup().get()
        idle()
        assertTrue(service.get().activeChatConversationId == peer.id)
        chat.binding.editMessage.setText("hello charlie")
        chat.binding.buttonSend.tap()
        val sent = peer.expect("CHAZ-CHAT|").split("|")
        assertEquals("hello charlie", sent[4])
        peer.send("CHAZ-DELIVERED|${sent[3]}|${peer.id}")
        waitFor {
            idle(100)
            layout(chat.window.decorView)
            texts(chat.window.decorView, R.id.textStatus) == listOf("\u2713\u2713")
        }
        assertEquals(listOf("hello charlie"), texts(chat.window.decorView, R.id.textMessage))
    }

    @Test
    fun aReceivedChatShowsInTheListWithItsUnreadCountAndIsReadWhenOpened() {
        peer.send("CHAZ-CHAT|${peer.id}|Charlie|m-41|are you there")
        val list = Robolectric.buildActivity(ConversationListActivity::class.java).setup().get()
        // The peer's row: its name, the last message and the unread badge
        fun row() = allViews(list.binding.recyclerConversations).firstOrNull { v ->
            v.parent == list.binding.recyclerConversations && texts(v, R.id.textName) == listOf(peer.name)
        }
        waitFor {
            idle(100)
            layout(list.window.decorView)
            row()?.let { texts(it, R.id.textUnread) == listOf("1") } == true
        }
        assertEquals(listOf("are you there"), texts(row()!!, R.id.textLastMessage))
        row()!!.performClick()
        val open = org.robolectric.Shadows.shadowOf(list).nextStartedActivity
        val chat = Robolectric.buildActivity(ChatActivity::class.java, open).setup()
        assertEquals("CHAZ-READ|m-41|${app.nodeId}", peer.expect("CHAZ-READ|"))
        fun unread() = runBlocking { ChatDatabase.getInstance(app).chatDao().getConversation(peer.id)!!.unreadCount }
        waitFor { idle(100); unread() == 0 }

        // A message that comes while the chat is paused is read once the chat is in front again
        chat.pause()
        peer.send("CHAZ-CHAT|${peer.id}|Charlie|m-42|still there?")
        waitFor { idle(100); unread() == 1 }
        idle(1000)
        assertEquals(1, unread())
        chat.resume()
        assertEquals("CHAZ-READ|m-42|${app.nodeId}", peer.expect("CHAZ-READ|"))
        waitFor { idle(100); unread() == 0 }
    }

    @Test
    fun aGroupIsCreatedWithThePickedPeers() {
        val list = Robolectric.buildActivity(ConversationListActivity::class.java).setup().get()
        idle()
        list.binding.fabNewMessage.performClick()
        idle()
        val picker = dialog()
        picker.pick(picker.listView.adapter.count - 1)
        findAll<EditText>(dialog().window!!.decorView)[0].setText("Team")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        val create = peer.expect("CHAZ-GROUP-CREATE|").split("|")
        assertEquals("Team", create[2])
        assertEquals(setOf(peer.id, app.nodeId), create[4].split(",").toSet())
        waitFor { runBlocking { ChatDatabase.getInstance(app).chatDao().getGroup(create[1]) } != null }
    }
}
