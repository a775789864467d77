package app.mesh.ui

import net.almelix.mesh.ChazApplication
import net.almelix.mesh.data.ConversationEntity
import net.almelix.mesh.data.GroupEntity
import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.ui.ConversationListActivity

suspend fun GroupCreator(arg0: ConversationListActivity, arg1: String, arg2: String, arg3: ChazApplication, arg4: String) {
    val db = ChatDatabase.getInstance(arg0.applicationContext)
    db.chatDao().insertGroup(GroupEntity(arg1, arg2, arg3.nodeId, arg4))
    db.chatDao().upsertConversation(ConversationEntity("group-$arg1", arg2, isGroup = true, memberIds = arg4))
}
