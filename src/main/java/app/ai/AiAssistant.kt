package app.ai

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import net.almelix.mesh.config.ChazConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The AI chat back end: talks to an Ollama server at [ChazConfig.aiOllamaUrl], lists its
 * models (GET /api/tags) and streams chat replies (POST /api/chat), sending the kept
 * [history] with each prompt. Replies, errors and status go to the three callbacks.
 */
class AiAssistant(config: ChazConfig) {
    private val baseUrl = config.aiOllamaUrl.trimEnd('/')
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.MINUTES)
        .build()

    var enabled = config.aiEnabled
    var selectedModel = config.aiDefaultModel

    /** The conversation so far; at most [maxTurns] turns (a prompt and its reply) are kept. */
    val history = mutableListOf<AiMessage>()
    var maxTurns = 10

    var onResponse: ((String) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onStatus: ((String) -> Unit)? = null

    /** The names of the models the server has installed; empty (after onError) when it cannot be reached. */
    suspend fun listModels(): List<String> = try {
        val names = withContext(Dispatchers.IO) {
            client.newCall(Request.Builder().url("$baseUrl/api/tags").build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val models = JSONObject(response.body!!.string()).getJSONArray("models")
                List(models.length()) { models.getJSONObject(it).getString("name") }
            }
        }
        onStatus?.invoke("Connected to $baseUrl: ${names.size} models")
        names
    } catch (e: Exception) {
        onError?.invoke("Ollama at $baseUrl: ${e.message}")
        emptyList()
    }

    /**
     * Sends [prompt] with the kept history to [selectedModel] and emits the reply as it streams
     * in, ending with a chunk whose done is true; the whole reply then goes to onResponse.
     * Failures end the flow with their exception. The caller adds the reply to [history].
     */
    fun chat(prompt: String): Flow<StreamChunk> = flow {
        check(enabled) { "AI assistant is disabled" }
        while (history.size > maxTurns * 2) history.removeAt(0)
        history.add(AiMessage("user", prompt))
        val messages = JSONArray()
        history.forEach { messages.put(JSONObject().put("role", it.role).put("content", it.content)) }
        val body = JSONObject().put("model", selectedModel).put("messages", messages).put("stream", true)
        val request = Request.Builder().url("$baseUrl/api/chat")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}: ${response.body?.string()}")
            val source = response.body!!.source()
            val reply = StringBuilder()
            while (true) {
                val line = source.readUtf8Line() ?: throw IOException("Reply ended before done")
                if (line.isBlank()) continue
                val json = JSONObject(line)
                if (json.has("error")) throw IOException(json.getString("error"))
                val chunk = StreamChunk(json.optJSONObject("message")?.optString("content") ?: "", json.optBoolean("done"))
                reply.append(chunk.text)
                emit(chunk)
                if (chunk.done) break
            }
            onResponse?.invoke(reply.toString())
        }
    }.flowOn(Dispatchers.IO)
}
