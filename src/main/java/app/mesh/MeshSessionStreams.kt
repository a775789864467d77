package app.mesh

import app.ai.AiMessage
import app.ai.StreamChunk
import app.mesh.ui.AiChatErrorLambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import net.almelix.mesh.ui.AiChatActivity

/**
 * MeshSessionJob kinds 2-3 (MeshSessionJob.run() hands them on): streaming an AI chat reply into AiChatActivity.
 */
internal suspend fun MeshSessionJob.runStream(kind: Int, index: Int, payload: Any?, target: Any?, extra: Any?): Any? = when (kind) {
        2 -> streamReply(index, target as StringBuilder, extra as AiChatActivity, payload as StreamChunk)
        else -> {
            @Suppress("UNCHECKED_CAST")
            val source = payload as Flow<StreamChunk>
            source.catch { e -> AiChatErrorLambda(target as AiChatActivity, index, e) }
                .collectLatest { chunk -> MeshSessionJob(2, index, chunk, extra, target).run() }
        }
}

private suspend fun streamReply(index: Int, builder: StringBuilder, activity: AiChatActivity, chunk: StreamChunk) {
        builder.append(chunk.text)
        withContext(Dispatchers.Main) {
            activity.updateMessage(index, builder.toString(), !chunk.done)
            activity.uiState.update { it.copy(isAiTyping = !chunk.done) }
        }
        if (chunk.done) {
            val assistant = activity.aiAssistant
            val history = assistant.history
            history.add(AiMessage("assistant", builder.toString()))
            // Keep only the most recent turns
            while (history.size > assistant.maxTurns * 2) {
                history.removeAt(0)
            }
        }
    }
