package app.mesh.ui

import androidx.recyclerview.widget.DiffUtil
import net.almelix.mesh.data.ChatMessageEntity
import net.almelix.mesh.data.ConversationEntity

/** Item identity for the AI chat, chat and conversation lists. */
object MessageDiffCallbacks {
    @JvmField val aiMessages = diff<Any> { (it as ChatMessage).id }
    @JvmField val chatMessages = diff<Any> { (it as ChatMessageEntity).msgId }
    @JvmField val CONVERSATION_DIFF = diff<ConversationEntity> { it.conversationId }

    private fun <T : Any> diff(key: (T) -> String) = object : DiffUtil.ItemCallback<T>() {
        override fun areItemsTheSame(oldItem: T, newItem: T) = key(oldItem) == key(newItem)
        @Suppress("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
    }
}
