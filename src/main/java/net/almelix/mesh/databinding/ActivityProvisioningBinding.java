/*
 * Wraps the activity_provisioning layout in an object with typed references to its LinearLayout
 * root and seventeen child views, covering six buttons, a text input, containers, two scroll views
 * and six text views. Callers get an instance from inflate, which inflates the layout and then
 * delegates to bind, or by calling bind on a root they already hold. bind fetches every child in
 * declaration order and constructs the object only when none is absent, so each public field is
 * non-null for the life of the instance. The first child that cannot be found ends the process
 * with an exception carrying that child's resource name.
 */
package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.almelix.mesh.R;

public final class ActivityProvisioningBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button buttonActivate;

    @NonNull
    public final Button buttonApplyUri;

    @NonNull
    public final Button buttonBack;

    @NonNull
    public final Button buttonCancel;

    @NonNull
    public final Button buttonManageVsim;

    @NonNull
    public final Button buttonScanQr;

    @NonNull
    public final EditText editProvisionUri;

    @NonNull
    public final LinearLayout layoutActions;

    @NonNull
    public final FrameLayout scannerContainer;

    @NonNull
    public final ScrollView scrollExistingProfiles;

    @NonNull
    public final ScrollView scrollProfileDetails;

    @NonNull
    public final TextView textExistingProfiles;

    @NonNull
    public final TextView textExpiredWarning;

    @NonNull
    public final TextView textProfileInfo;

    @NonNull
    public final TextView textProvisionStatus;

    @NonNull
    public final TextView textVsimHeader;

    @NonNull
    public final TextView textVsimInfo;

    /**
     * Called only from bind once all seventeen lookups have succeeded; the long parameter list
     * mirrors the field order.
     */
    private ActivityProvisioningBinding(@NonNull LinearLayout rootView,
            @NonNull Button buttonActivate, @NonNull Button buttonApplyUri,
            @NonNull Button buttonBack, @NonNull Button buttonCancel,
            @NonNull Button buttonManageVsim, @NonNull Button buttonScanQr,
            @NonNull EditText editProvisionUri, @NonNull LinearLayout layoutActions,
            @NonNull FrameLayout scannerContainer, @NonNull ScrollView scrollExistingProfiles,
            @NonNull ScrollView scrollProfileDetails, @NonNull TextView textExistingProfiles,
            @NonNull TextView textExpiredWarning, @NonNull TextView textProfileInfo,
            @NonNull TextView textProvisionStatus, @NonNull TextView textVsimHeader,
            @NonNull TextView textVsimInfo) {
        this.rootView = rootView;
        this.buttonActivate = buttonActivate;
        this.buttonApplyUri = buttonApplyUri;
        this.buttonBack = buttonBack;
        this.buttonCancel = buttonCancel;
        this.buttonManageVsim = buttonManageVsim;
        this.buttonScanQr = buttonScanQr;
        this.editProvisionUri = editProvisionUri;
        this.layoutActions = layoutActions;
        this.scannerContainer = scannerContainer;
        this.scrollExistingProfiles = scrollExistingProfiles;
        this.scrollProfileDetails = scrollProfileDetails;
        this.textExistingProfiles = textExistingProfiles;
        this.textExpiredWarning = textExpiredWarning;
        this.textProfileInfo = textProfileInfo;
        this.textProvisionStatus = textProvisionStatus;
        this.textVsimHeader = textVsimHeader;
        this.textVsimInfo = textVsimInfo;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityProvisioningBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent, so the inflated root is neither attached nor given layout params by a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityProvisioningBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating unattached returns the layout's own root, which is what bind expects; passing
        // parent still supplies layout params, and the manual addView that follows requires parent
        // to be non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_provisioning, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityProvisioningBinding bind(@NonNull View rootView) {
        int id;
        // Every step sets id before its lookup, so breaking out of this block leaves id set to the
        // child that was not found; if buttonActivate and buttonApplyUri resolve but buttonBack
        // does not, the message names buttonBack.
        missingId: {
            id = R.id.buttonActivate;
            Button buttonActivate = ViewBindings.findChildViewById(rootView, id);
            if (buttonActivate == null) {
                break missingId;
            }

            id = R.id.buttonApplyUri;
            Button buttonApplyUri = ViewBindings.findChildViewById(rootView, id);
            if (buttonApplyUri == null) {
                break missingId;
            }

            id = R.id.buttonBack;
            Button buttonBack = ViewBindings.findChildViewById(rootView, id);
            if (buttonBack == null) {
                break missingId;
            }

            id = R.id.buttonCancel;
            Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
            if (buttonCancel == null) {
                break missingId;
            }

            id = R.id.buttonManageVsim;
            Button buttonManageVsim = ViewBindings.findChildViewById(rootView, id);
            if (buttonManageVsim == null) {
                break missingId;
            }

            id = R.id.buttonScanQr;
            Button buttonScanQr = ViewBindings.findChildViewById(rootView, id);
            if (buttonScanQr == null) {
                break missingId;
            }

            id = R.id.editProvisionUri;
            // The generic lookup casts to the declared type on assignment, so a view with this id
            // but of another class throws ClassCastException here rather than taking the
            // missing-view path.
            EditText editProvisionUri = ViewBindings.findChildViewById(rootView, id);
            if (editProvisionUri == null) {
                break missingId;
            }

            id = R.id.layoutActions;
            LinearLayout layoutActions = ViewBindings.findChildViewById(rootView, id);
            if (layoutActions == null) {
                break missingId;
            }

            id = R.id.scannerContainer;
            // Looked up like every other child; only its presence and FrameLayout type are checked
            // here, and nothing is placed into it by this class.
            FrameLayout scannerContainer = ViewBindings.findChildViewById(rootView, id);
            if (scannerContainer == null) {
                break missingId;
            }

            id = R.id.scrollExistingProfiles;
            // The two ScrollViews are stored separately from the text views they may wrap, so
            // callers can scroll or hide each container independently of its contents.
            ScrollView scrollExistingProfiles = ViewBindings.findChildViewById(rootView, id);
            if (scrollExistingProfiles == null) {
                break missingId;
            }

            id = R.id.scrollProfileDetails;
            ScrollView scrollProfileDetails = ViewBindings.findChildViewById(rootView, id);
            if (scrollProfileDetails == null) {
                break missingId;
            }

            id = R.id.textExistingProfiles;
            TextView textExistingProfiles = ViewBindings.findChildViewById(rootView, id);
            if (textExistingProfiles == null) {
                break missingId;
            }

            id = R.id.textExpiredWarning;
            TextView textExpiredWarning = ViewBindings.findChildViewById(rootView, id);
            if (textExpiredWarning == null) {
                break missingId;
            }

            id = R.id.textProfileInfo;
            TextView textProfileInfo = ViewBindings.findChildViewById(rootView, id);
            if (textProfileInfo == null) {
                break missingId;
            }

            id = R.id.textProvisionStatus;
            TextView textProvisionStatus = ViewBindings.findChildViewById(rootView, id);
            if (textProvisionStatus == null) {
                break missingId;
            }

            id = R.id.textVsimHeader;
            TextView textVsimHeader = ViewBindings.findChildViewById(rootView, id);
            if (textVsimHeader == null) {
                break missingId;
            }

            id = R.id.textVsimInfo;
            TextView textVsimInfo = ViewBindings.findChildViewById(rootView, id);
            if (textVsimInfo == null) {
                break missingId;
            }

            // Reached only after all seventeen lookups returned views; the cast requires the root
            // to be a LinearLayout and throws ClassCastException otherwise.
            return new ActivityProvisioningBinding((LinearLayout) rootView, buttonActivate,
                    buttonApplyUri, buttonBack, buttonCancel, buttonManageVsim, buttonScanQr,
                    editProvisionUri, layoutActions, scannerContainer, scrollExistingProfiles,
                    scrollProfileDetails, textExistingProfiles, textExpiredWarning, textProfileInfo,
                    textProvisionStatus, textVsimHeader, textVsimInfo);
        }
        // Converts the id left by the failed step into a readable resource name for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
