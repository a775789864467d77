/*
 * Holds the four TextViews of one inflated item_conversation row, looked up once when the holder
 * is made so that each bind only sets text.
 */
package app.mesh.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.almelix.mesh.R;

public final class ConversationViewHolder extends RecyclerView.ViewHolder {
    public final TextView lastMessageView;
    public final TextView timeView;
    public final TextView unreadView;
    public final TextView nameView;

    public ConversationViewHolder(View view) {
        super(view);
        View findViewById = view.findViewById(R.id.textName);
        // If the layout lacks an id the field is null, and a view of another type makes this cast
        // throw ClassCastException.
        this.nameView = (TextView) findViewById;
        View findViewById2 = view.findViewById(R.id.textLastMessage);
        this.lastMessageView = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.textTime);
        this.timeView = (TextView) findViewById3;
        View findViewById4 = view.findViewById(R.id.textUnread);
        this.unreadView = (TextView) findViewById4;
    }
}
