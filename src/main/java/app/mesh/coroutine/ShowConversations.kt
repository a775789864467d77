package app.mesh.coroutine

import net.almelix.mesh.data.ConversationEntity
import net.almelix.mesh.ui.ConversationListActivity

/** Shows the conversations ConversationLoader collects. */
fun showConversations(activity: ConversationListActivity, conversations: List<ConversationEntity>) {
    activity.adapter.submitList(conversations)
}
