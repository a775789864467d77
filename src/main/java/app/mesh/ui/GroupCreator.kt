/*
 * Saves a new group. It inserts a GroupEntity with the local node as creator, then upserts a group
 * conversation whose id is "group-" plus the group id. Both rows hold the same comma-separated
 * member string.
 */
package app.mesh.ui

import net.almelix.mesh.ChazApplication
import net.almelix.mesh.data.ConversationEntity
import net.almelix.mesh.data.GroupEntity
import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.ui.ConversationListActivity

suspend fun GroupCreator(activity: ConversationListActivity, groupId: String, groupName: String, app: ChazApplication, memberIds: String) {
    val db = ChatDatabase.getInstance(activity.applicationContext)
    db.chatDao().insertGroup(GroupEntity(groupId, groupName, app.nodeId, memberIds))
    db.chatDao().upsertConversation(ConversationEntity("group-$groupId", groupName, isGroup = true, memberIds = memberIds))
}
