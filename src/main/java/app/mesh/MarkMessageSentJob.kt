/*
 * Sets one stored chat message to status 2 through the chat DAO, and silently swallows any
 * exception, including one from a null or too-short id list.
 */
package app.mesh

import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.service.ChazMeshService

class MarkMessageSentJob(
    private val service: ChazMeshService,
    private val messageIds: List<String>?,
) {
    suspend fun run() {
        try {
            val db = ChatDatabase.getInstance(service.applicationContext)
            val dao = db.chatDao()
            // Index 1 holds the message id
            dao.updateMessageStatus(messageIds!![1], 2)
        } catch (e: Exception) {
            // Best effort
        }
    }
}
