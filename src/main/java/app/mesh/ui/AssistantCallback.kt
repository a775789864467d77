package app.mesh.ui

import net.almelix.mesh.ui.AiChatActivity

/** The AI assistant's callbacks on the AI chat screen: 0 reply, 1 error, 2 status. */
class AssistantCallback(val activity: AiChatActivity, val kind: Int) : (String) -> Unit {
    /** The reply goes into the AI message being streamed, or a new one when there is none. */
    private fun reply(text: String) {
        val last = activity.messages.lastIndex
        if (last >= 0 && activity.messages[last].role == "assistant") activity.updateMessage(last, text, false)
        else activity.addMessage(ChatMessage("assistant", text, 8))
    }

    override fun invoke(text: String) {
        activity.runOnUiThread {
            when (kind) {
                0 -> reply(text)
                1 -> reply("Error: $text")
                else -> activity.textStatus.text = text
            }
        }
    }
}
