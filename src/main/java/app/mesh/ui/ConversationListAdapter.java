package app.mesh.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import app.mesh.MeshActionHandler;
import net.almelix.mesh.R;
import net.almelix.mesh.data.ConversationEntity;
import net.almelix.mesh.ui.ConversationListActivity;

public final class ConversationListAdapter extends f2.h0_2 {
    public final ConversationListActivity activity;
    public final MeshActionHandler actionHandler;

    public ConversationListAdapter(ConversationListActivity conversationListActivity, MeshActionHandler meshActionHandler) {
        super(MessageDiffCallbacks.CONVERSATION_DIFF);
        this.activity = conversationListActivity;
        this.actionHandler = meshActionHandler;
    }

    @Override
    public final void c(f2.o1_2 holder, int position) {
        ConversationViewHolder conversationViewHolder = (ConversationViewHolder) holder;
        ConversationEntity conversationEntity = (ConversationEntity) c.f.get(position);
        conversationViewHolder.nameView.setText(conversationEntity.getDisplayName());
        conversationViewHolder.lastMessageView.setText(conversationEntity.getLastMessageText().length() == 0 ? "No messages yet" : conversationEntity.getLastMessageText());
        conversationViewHolder.timeView.setText(conversationEntity.getLastMessageTime() > 0 ? activity.timeFormat.format(new Date(conversationEntity.getLastMessageTime())) : "");
        if (conversationEntity.getUnreadCount() > 0) {
            conversationViewHolder.unreadView.setVisibility(0);
            conversationViewHolder.unreadView.setText(String.valueOf(conversationEntity.getUnreadCount()));
        } else {
            conversationViewHolder.unreadView.setVisibility(8);
        }
        conversationViewHolder.a.setOnClickListener(new ActionClickListener(this, 1, conversationEntity));
    }

    @Override
    public final f2.o1_2 d(ViewGroup parent) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation, parent, false);
        g6.j_2.c(inflate);
        return new ConversationViewHolder(inflate);
    }
}
