package app.mesh.ui

import net.almelix.mesh.ui.AiChatActivity

suspend fun AiChatStartLambda(arg0: AiChatActivity) {
    AiChatActivity.refresh(arg0)
}
