/*
 * Binds one message list for either of two chat screens. The constructor used fixes a mode flag
 * and its diff callback, and both onCreateViewHolder and onBindViewHolder branch on that flag, so
 * the holders, the item types and the activity cast must all match the mode chosen at
 * construction. Items are typed Any: mode 0 casts each item to ChatMessage and mode 1 casts it to
 * ChatMessageEntity, so submitting the other type fails at bind time. Each bind rebuilds the
 * bubble's layout params, colour and labels from the item alone, aligning the user's own messages
 * to the end and all others to the start.
 */
package app.mesh.ui

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import net.almelix.mesh.R
import net.almelix.mesh.data.ChatMessageEntity
import net.almelix.mesh.ui.AiChatActivity
import net.almelix.mesh.ui.ChatActivity

internal class MessageListAdapter : ListAdapter<Any, RecyclerView.ViewHolder> {
    /**
     * Set to 0 when built for AiChatActivity and 1 for ChatActivity. Any value other than 0 takes
     * the chat branch in both overridden methods.
     */
    val kind: Int
    /**
     * Held as the base type. Each bind casts it back to the concrete activity that matches kind,
     * and uses it for colour lookups and its timeFormat.
     */
    val activity: AppCompatActivity

    constructor(activity: AiChatActivity) : super(MessageDiffCallbacks.aiMessages) {
        kind = 0
        this.activity = activity
    }

    constructor(activity: ChatActivity) : super(MessageDiffCallbacks.chatMessages) {
        kind = 1
        this.activity = activity
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (kind) {
            0 -> {
                val aiHolder = holder as AiMessageViewHolder
                val aiActivity = activity as AiChatActivity
                val bubble = aiHolder.bubbleContainer
                val roleText = aiHolder.textRole
                val msg = getItem(position) as ChatMessage
                // A fresh params object on every bind means the gravity of a recycled holder's
                // previous item never carries over.
                val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val role = msg.role
                val content = msg.content
                val streaming = msg.isStreaming

                // Any role other than exactly "user" is drawn as the AI side, with start gravity
                // and the accent label colour.
                if (role == "user") {
                    params.gravity = Gravity.END
                    bubble.setBackgroundColor(ContextCompat.getColor(aiActivity, R.color.primarySurface))
                    roleText.text = "YOU"
                    roleText.setTextColor(ContextCompat.getColor(aiActivity, R.color.primary))
                } else {
                    params.gravity = Gravity.START
                    bubble.setBackgroundColor(ContextCompat.getColor(aiActivity, R.color.surfaceVariant))
                    roleText.text = if (streaming) "AI (streaming...)" else "AI"
                    roleText.setTextColor(ContextCompat.getColor(aiActivity, R.color.accent))
                }
                bubble.layoutParams = params

                // An empty message that is still streaming shows a placeholder. An empty message
                // that has finished streaming shows blank text.
                aiHolder.textMessage.text = if (content.length == 0 && streaming) "Thinking..." else content
                // The timestamp is treated as epoch milliseconds and formatted with the activity's
                // shared formatter.
                aiHolder.textTimestamp.text = aiActivity.timeFormat.format(Date(msg.timestamp))
            }
            else -> {
                val chatHolder = holder as ChatMessageViewHolder
                val chatActivity = activity as ChatActivity
                val bubble = chatHolder.bubble
                val senderText = chatHolder.senderText
                val statusText = chatHolder.statusText
                val msg = getItem(position) as ChatMessageEntity
                val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                if (msg.isOutgoing) {
                    params.gravity = Gravity.END
                    bubble.setBackgroundColor(ContextCompat.getColor(chatActivity, R.color.primarySurface))
                    senderText.visibility = View.GONE
                } else {
                    params.gravity = Gravity.START
                    bubble.setBackgroundColor(ContextCompat.getColor(chatActivity, R.color.surfaceVariant))
                    // Sender names appear only on incoming messages when the activity has a
                    // groupId. Otherwise the label is hidden, and it is set explicitly in every
                    // branch so a recycled view never keeps a stale name.
                    if (chatActivity.groupId != null) {
                        senderText.visibility = View.VISIBLE
                        senderText.text = msg.senderName
                    } else {
                        senderText.visibility = View.GONE
                    }
                }
                bubble.layoutParams = params

                chatHolder.messageText.text = msg.text
                chatHolder.timestampText.text = chatActivity.timeFormat.format(Date(msg.timestamp))

                // Status marks: 0 gives an hourglass, 1 one tick, 2 and 3 two ticks, and any other
                // value empty text. Only status 3 gets the primary colour, so for example status 2
                // shows two ticks in the hint colour.
                if (msg.isOutgoing) {
                    statusText.visibility = View.VISIBLE
                    val statusMark = when (msg.status) {
                        0 -> "⏳"
                        1 -> "✓"
                        2, 3 -> "✓✓"
                        else -> ""
                    }
                    statusText.text = statusMark
                    if (msg.status == 3) {
                        statusText.setTextColor(ContextCompat.getColor(chatActivity, R.color.primary))
                    } else {
                        statusText.setTextColor(ContextCompat.getColor(chatActivity, R.color.textHint))
                    }
                } else {
                    // Incoming messages hide the status view, which a recycled outgoing holder may
                    // have left visible.
                    statusText.visibility = View.GONE
                }
            }
        }
    }

    /**
     * viewType is ignored, and the holder class and layout are chosen solely by kind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (this.kind) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ai_chat_message, parent, false)
                AiMessageViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false)
                ChatMessageViewHolder(view)
            }
        }
    }
}
