/*
 * Binds the activity_peers layout to an object with typed fields for its LinearLayout root, a back
 * button, a list container and a count label. The inflate overloads inflate the layout and pass
 * the root to bind, which returns an instance only after finding all three children and otherwise
 * throws an exception naming the first one it could not find.
 */
package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.almelix.mesh.R;

public final class ActivityPeersBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button buttonBack;

    @NonNull
    public final LinearLayout layoutPeerList;

    @NonNull
    public final TextView textPeerCount;

    private ActivityPeersBinding(@NonNull LinearLayout rootView, @NonNull Button buttonBack,
            @NonNull LinearLayout layoutPeerList, @NonNull TextView textPeerCount) {
        this.rootView = rootView;
        this.buttonBack = buttonBack;
        this.layoutPeerList = layoutPeerList;
        this.textPeerCount = textPeerCount;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPeersBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPeersBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated unattached so the returned view is the layout root bind needs; when
        // attachToParent is true the parent must be non-null for addView.
        View root = inflater.inflate(R.layout.activity_peers, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPeersBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in a fixed order and each records its id before searching, so the error path
        // after the block reports the earliest child that was not found.
        missingId: {
            id = R.id.buttonBack;
            Button buttonBack = ViewBindings.findChildViewById(rootView, id);
            if (buttonBack == null) {
                break missingId;
            }

            id = R.id.layoutPeerList;
            LinearLayout layoutPeerList = ViewBindings.findChildViewById(rootView, id);
            if (layoutPeerList == null) {
                break missingId;
            }

            id = R.id.textPeerCount;
            TextView textPeerCount = ViewBindings.findChildViewById(rootView, id);
            if (textPeerCount == null) {
                break missingId;
            }

            // The cast requires a LinearLayout root and throws ClassCastException for any other
            // root type.
            return new ActivityPeersBinding((LinearLayout) rootView, buttonBack, layoutPeerList,
                    textPeerCount);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
