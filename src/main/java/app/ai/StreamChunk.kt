package app.ai

/** A piece of a streamed AI reply; [done] marks the last one. */
data class StreamChunk(val text: String, val done: Boolean)
