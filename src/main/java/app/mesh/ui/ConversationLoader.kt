/*
 * Reads the conversation flow from the chat database and renders each emission with
 * showConversations. collectLatest cancels a render that is still running when newer data arrives.
 */
package app.mesh.ui

import app.mesh.coroutine.showConversations
import kotlinx.coroutines.flow.collectLatest
import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.ui.ConversationListActivity

suspend fun ConversationLoader(activity: ConversationListActivity) {
    val convs = ChatDatabase.getInstance(activity.applicationContext).chatDao().getAllConversations()
    convs.collectLatest { showConversations(activity, it) }
}
