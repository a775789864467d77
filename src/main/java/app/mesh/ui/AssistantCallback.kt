package app.mesh.ui

import net.almelix.mesh.ui.AiChatActivity

/** The AI assistant's callbacks on the AI chat screen: 0 reply, 1 error, 2 status. */
class AssistantCallback(val activity: AiChatActivity, val kind: Int) : (String) -> Unit {
    override fun invoke(text: String) {
        activity.runOnUiThread {
            when (kind) {
                0 -> activity.addMessage(ChatMessage("assistant", text, 8))
                1 -> activity.addMessage(ChatMessage("assistant", "Error: $text", 8))
                else -> activity.textStatus.text = text
            }
        }
    }
}
