package app.ai

/** One message of the AI chat history, as the Ollama chat API takes it: role "user" or "assistant". */
data class AiMessage(val role: String, val content: String)
