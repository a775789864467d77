/*
 * Wraps the activity_node_detail layout in an object holding typed references to its ScrollView
 * root and five child views, so callers read fields instead of repeating id lookups. Both inflate
 * overloads funnel into bind, which resolves every child before building the object, so a returned
 * instance never has a null field.
 */
package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.almelix.mesh.R;

public final class ActivityNodeDetailBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button buttonBack;

    @NonNull
    public final Button buttonPing;

    @NonNull
    public final TextView textDetails;

    @NonNull
    public final TextView textStats;

    @NonNull
    public final TextView textTitle;

    private ActivityNodeDetailBinding(@NonNull ScrollView rootView, @NonNull Button buttonBack,
            @NonNull Button buttonPing, @NonNull TextView textDetails, @NonNull TextView textStats,
            @NonNull TextView textTitle) {
        this.rootView = rootView;
        this.buttonBack = buttonBack;
        this.buttonPing = buttonPing;
        this.textDetails = textDetails;
        this.textStats = textStats;
        this.textTitle = textTitle;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityNodeDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing a null parent means the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityNodeDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent false, inflate returns the layout's own root rather than the parent,
        // and that root is what bind must receive; attaching is then done by hand, which needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.activity_node_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityNodeDetailBinding bind(@NonNull View rootView) {
        int id;
        // Each step writes its id before searching, so a break leaves id naming the first view not
        // found; if buttonBack resolves but buttonPing does not, the message carries the resource
        // name of buttonPing.
        missingId: {
            id = R.id.buttonBack;
            Button buttonBack = ViewBindings.findChildViewById(rootView, id);
            if (buttonBack == null) {
                break missingId;
            }

            id = R.id.buttonPing;
            Button buttonPing = ViewBindings.findChildViewById(rootView, id);
            if (buttonPing == null) {
                break missingId;
            }

            id = R.id.textDetails;
            TextView textDetails = ViewBindings.findChildViewById(rootView, id);
            if (textDetails == null) {
                break missingId;
            }

            id = R.id.textStats;
            TextView textStats = ViewBindings.findChildViewById(rootView, id);
            if (textStats == null) {
                break missingId;
            }

            id = R.id.textTitle;
            TextView textTitle = ViewBindings.findChildViewById(rootView, id);
            if (textTitle == null) {
                break missingId;
            }

            // The cast requires the root to be a ScrollView; any other root type throws
            // ClassCastException here.
            return new ActivityNodeDetailBinding((ScrollView) rootView, buttonBack, buttonPing,
                    textDetails, textStats, textTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
