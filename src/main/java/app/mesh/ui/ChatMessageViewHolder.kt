package app.mesh.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.almelix.mesh.R

/** A row of the chat screen's message list (item_chat_message). */
class ChatMessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val bubble: LinearLayout = view.requireViewById(R.id.bubbleContainer)
    val senderText: TextView = view.requireViewById(R.id.textSenderName)
    val statusText: TextView = view.requireViewById(R.id.textStatus)
    val messageText: TextView = view.requireViewById(R.id.textMessage)
    val timestampText: TextView = view.requireViewById(R.id.textTimestamp)
}
