/*
 * Suspending entry point that only passes the activity to AiChatActivity.refresh.
 */
package app.mesh.ui

import net.almelix.mesh.ui.AiChatActivity

suspend fun AiChatStartLambda(activity: AiChatActivity) {
    AiChatActivity.refresh(activity)
}
