/*
 * Caches the four views of one AI chat message row, looked up once when the holder is built, so
 * binding code can fill the bubble, role, text and timestamp without repeated findViewById calls.
 */
package app.mesh.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import net.almelix.mesh.R;

public final class AiMessageViewHolder extends RecyclerView.ViewHolder {

    public final LinearLayout bubbleContainer;

    public final TextView textRole;

    public final TextView textMessage;

    public final TextView textTimestamp;

    public AiMessageViewHolder(View view) {
        super(view);
        // Each lookup is checked for null before the cast, so an item layout missing any of these
        // ids fails here with an exception; a view of the wrong class fails at the cast instead.
        View viewFindViewById = view.findViewById(R.id.bubbleContainer);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById, "findViewById(...)");
        this.bubbleContainer = (LinearLayout) viewFindViewById;
        View viewFindViewById2 = view.findViewById(R.id.textRole);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById2, "findViewById(...)");
        this.textRole = (TextView) viewFindViewById2;
        View viewFindViewById3 = view.findViewById(R.id.textMessage);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById3, "findViewById(...)");
        this.textMessage = (TextView) viewFindViewById3;
        View viewFindViewById4 = view.findViewById(R.id.textTimestamp);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById4, "findViewById(...)");
        this.textTimestamp = (TextView) viewFindViewById4;
    }
}
