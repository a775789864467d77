package app.mesh.ui

import app.mesh.coroutine.MeshCoroutine
import kotlinx.coroutines.flow.collectLatest
import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.ui.ConversationListActivity

suspend fun ConversationLoader(arg0: ConversationListActivity) {
    val convs = ChatDatabase.getInstance(arg0.applicationContext).chatDao().getAllConversations()
    convs.collectLatest { MeshCoroutine(arg0, it) }
}
