/*
 * Shows conversations in a RecyclerView list. ListAdapter with CONVERSATION_DIFF works out which
 * rows changed, onCreateViewHolder inflates item_conversation rows, and onBindViewHolder fills
 * each row from its ConversationEntity using the activity's timeFormat.
 */
package app.mesh.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import androidx.recyclerview.widget.ListAdapter;
import net.almelix.mesh.R;
import net.almelix.mesh.data.ConversationEntity;
import net.almelix.mesh.ui.ConversationListActivity;

public final class ConversationListAdapter extends ListAdapter<ConversationEntity, ConversationViewHolder> {
    public final ConversationListActivity activity;

    public ConversationListAdapter(ConversationListActivity conversationListActivity) {
        super(MessageDiffCallbacks.CONVERSATION_DIFF);
        this.activity = conversationListActivity;
    }

    @Override
    public final void onBindViewHolder(ConversationViewHolder holder, int position) {
        ConversationEntity conversationEntity = getItem(position);
        holder.nameView.setText(conversationEntity.getDisplayName());
        // An empty last-message text shows a placeholder instead.
        holder.lastMessageView.setText(conversationEntity.getLastMessageText().length() == 0 ? "No messages yet" : conversationEntity.getLastMessageText());
        // A time of 0 or less counts as no message time and leaves the time field blank.
        holder.timeView.setText(conversationEntity.getLastMessageTime() > 0 ? activity.timeFormat.format(new Date(conversationEntity.getLastMessageTime())) : "");
        // The badge is hidden with GONE when nothing is unread, so it takes no space in the row.
        if (conversationEntity.getUnreadCount() > 0) {
            holder.unreadView.setVisibility(View.VISIBLE);
            holder.unreadView.setText(String.valueOf(conversationEntity.getUnreadCount()));
        } else {
            holder.unreadView.setVisibility(View.GONE);
        }
        // The listener is set on every bind so a recycled row acts on the conversation it shows
        // now, not on the one it showed before.
        holder.itemView.setOnClickListener(new ActionClickListener(this, 1, conversationEntity));
    }

    @Override
    public final ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation, parent, false);
        return new ConversationViewHolder(inflate);
    }
}
