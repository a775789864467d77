/*
 * Binds the activity_routes layout to an object holding typed fields for its LinearLayout root, a
 * back button, a route list container and a count label. Both inflate overloads inflate the layout
 * and pass its root to bind, which checks that all three children exist before constructing the
 * object and throws an exception naming the first absent one otherwise.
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

public final class ActivityRoutesBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button buttonBack;

    @NonNull
    public final LinearLayout layoutRouteList;

    @NonNull
    public final TextView textRouteCount;

    private ActivityRoutesBinding(@NonNull LinearLayout rootView, @NonNull Button buttonBack,
            @NonNull LinearLayout layoutRouteList, @NonNull TextView textRouteCount) {
        this.rootView = rootView;
        this.buttonBack = buttonBack;
        this.layoutRouteList = layoutRouteList;
        this.textRouteCount = textRouteCount;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityRoutesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityRoutesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching returns the layout root rather than the parent, which is
        // what bind requires; attaching is done afterwards and then needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_routes, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityRoutesBinding bind(@NonNull View rootView) {
        int id;
        // The lookup order fixes which id is reported when several views are absent: since id is
        // overwritten before each search, a break leaves the earliest unresolved one.
        missingId: {
            id = R.id.buttonBack;
            Button buttonBack = ViewBindings.findChildViewById(rootView, id);
            if (buttonBack == null) {
                break missingId;
            }

            id = R.id.layoutRouteList;
            LinearLayout layoutRouteList = ViewBindings.findChildViewById(rootView, id);
            if (layoutRouteList == null) {
                break missingId;
            }

            id = R.id.textRouteCount;
            TextView textRouteCount = ViewBindings.findChildViewById(rootView, id);
            if (textRouteCount == null) {
                break missingId;
            }

            // The cast requires the root to be a LinearLayout and throws ClassCastException for
            // any other root.
            return new ActivityRoutesBinding((LinearLayout) rootView, buttonBack, layoutRouteList,
                    textRouteCount);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
