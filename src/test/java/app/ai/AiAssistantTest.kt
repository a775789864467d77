package app.ai

import app.flow.FlowOperator
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import net.almelix.mesh.StandIn
import net.almelix.mesh.config.ChazConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiAssistantTest {
    private val replies = mutableListOf<String>()
    private val errors = mutableListOf<String>()

    private fun assistant(url: String) = AiAssistant(ChazConfig(aiOllamaUrl = url, aiDefaultModel = "mistral")).apply {
        onResponse = { replies.add(it) }
        onError = { errors.add(it) }
    }

    @Test
    fun modelsAreListedAndAPromptStreamsOneReplyWithTheKeptHistory() = runBlocking {
        StandIn("ollama.py", "40950", "llama3.2", "mistral").use {
            val assistant = assistant("http://127.0.0.1:40950/")
            assertEquals(listOf("llama3.2", "mistral"), assistant.listModels())

            assistant.maxTurns = 1
            val older = listOf("one", "first", "two", "second").mapIndexed { i, text -> AiMessage(if (i % 2 == 0) "user" else "assistant", text) }
            assistant.history.addAll(older)
            val chunks = assistant.chat("hello there").toList()

            assertTrue(chunks.size > 2 && chunks.last().done && chunks.dropLast(1).none { it.done })
            val reply = chunks.joinToString("") { it.text }
            assertEquals("mistral read 3 messages, the last: hello there", reply)
            assertEquals(listOf(reply), replies)
            assertEquals(older.takeLast(2) + AiMessage("user", "hello there"), assistant.history)
            assertEquals(emptyList<String>(), errors)
        }
    }

    @Test
    fun anUnreachableServerEndsInOnErrorAndAFailedStream() = runBlocking {
        val assistant = assistant("http://127.0.0.1:40951")
        assertEquals(emptyList<String>(), assistant.listModels())
        assertEquals(1, errors.size)

        val caught = mutableListOf<Throwable>()
        val chunks = FlowOperator(assistant.chat("hello"), 9) { caught.add(it) }.toList()
        assertEquals(emptyList<StreamChunk>(), chunks)
        assertEquals(1, caught.size)
    }
}
