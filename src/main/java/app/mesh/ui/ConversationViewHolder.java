package app.mesh.ui;

import android.view.View;
import android.widget.TextView;

import net.almelix.mesh.R;

public final class ConversationViewHolder extends f2.o1_2 {
    public final TextView lastMessageView;
    public final TextView timeView;
    public final TextView unreadView;
    public final TextView nameView;

    public ConversationViewHolder(View view) {
        super(view);
        View findViewById = view.findViewById(R.id.textName);
        g6.j_2.e(findViewById, "findViewById(...)");
        this.nameView = (TextView) findViewById;
        View findViewById2 = view.findViewById(R.id.textLastMessage);
        g6.j_2.e(findViewById2, "findViewById(...)");
        this.lastMessageView = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.textTime);
        g6.j_2.e(findViewById3, "findViewById(...)");
        this.timeView = (TextView) findViewById3;
        View findViewById4 = view.findViewById(R.id.textUnread);
        g6.j_2.e(findViewById4, "findViewById(...)");
        this.unreadView = (TextView) findViewById4;
    }
}
