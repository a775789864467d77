/*
 * Creates a chat group from a list of fields by inserting a group row and upserting a matching
 * conversation marked as a group, then informs listeners. A list with fewer than five entries
 * throws on indexing, and the exception is logged and dropped.
 */
package app.mesh

import android.util.Log
import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.data.ConversationEntity
import net.almelix.mesh.data.GroupEntity
import net.almelix.mesh.service.ChazMeshService

internal suspend fun groupCreateTask(service: ChazMeshService, members: List<String>) {
        try {
                val db = ChatDatabase.getInstance(service.applicationContext)
                val dao = db.chatDao()

                // Index 0 is not read; fields 1 through 4 are passed positionally to GroupEntity.
                dao.insertGroup(
                    GroupEntity(
                        members[1],
                        members[2],
                        members[3],
                        members[4]
                    )
                )
                // The conversation id prefixes field 1, e.g. field "g7" gives "group-g7".
                dao.upsertConversation(
                        ConversationEntity(
                                conversationId = "group-${members[1]}",
                                displayName = members[2],
                                isGroup = true,
                                memberIds = members[4]
                        )
                )

                service.notifyListeners("INFO", "Group created: ${members[2]}")
        } catch (e: Exception) {
                Log.d("CHAZ-MeshService", "Group create error: ${e.message}")
        }
}
