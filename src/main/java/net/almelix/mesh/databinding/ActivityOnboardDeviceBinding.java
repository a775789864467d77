/*
 * Wraps the activity_onboard_device layout in an object exposing its LinearLayout root and twelve
 * child views, among them buttons, an image, a spinner, text views and three nested LinearLayouts.
 * A caller either inflates the layout through one of the inflate overloads, which end in bind, or
 * hands an already inflated root to bind directly. bind looks up the children one at a time in a
 * fixed order and builds the object only when all of them exist. The first absent child stops the
 * lookup and is reported by its resource name.
 */
package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.almelix.mesh.R;

public final class ActivityOnboardDeviceBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button buttonBack;

    @NonNull
    public final Button buttonGenerateQr;

    @NonNull
    public final Button buttonShareApk;

    @NonNull
    public final Button buttonSkipToStep2;

    @NonNull
    public final ImageView imageQrCode;

    @NonNull
    public final LinearLayout layoutQrDisplay;

    @NonNull
    public final LinearLayout layoutStep1;

    @NonNull
    public final LinearLayout layoutStep2;

    @NonNull
    public final Spinner spinnerNetwork;

    @NonNull
    public final TextView textApkInfo;

    @NonNull
    public final TextView textQrInfo;

    @NonNull
    public final TextView textStepIndicator;

    /**
     * Private so that bind, which has already checked every view, is the only place an instance
     * comes from.
     */
    private ActivityOnboardDeviceBinding(@NonNull LinearLayout rootView, @NonNull Button buttonBack,
            @NonNull Button buttonGenerateQr, @NonNull Button buttonShareApk,
            @NonNull Button buttonSkipToStep2, @NonNull ImageView imageQrCode,
            @NonNull LinearLayout layoutQrDisplay, @NonNull LinearLayout layoutStep1,
            @NonNull LinearLayout layoutStep2, @NonNull Spinner spinnerNetwork,
            @NonNull TextView textApkInfo, @NonNull TextView textQrInfo,
            @NonNull TextView textStepIndicator) {
        this.rootView = rootView;
        this.buttonBack = buttonBack;
        this.buttonGenerateQr = buttonGenerateQr;
        this.buttonShareApk = buttonShareApk;
        this.buttonSkipToStep2 = buttonSkipToStep2;
        this.imageQrCode = imageQrCode;
        this.layoutQrDisplay = layoutQrDisplay;
        this.layoutStep1 = layoutStep1;
        this.layoutStep2 = layoutStep2;
        this.spinnerNetwork = spinnerNetwork;
        this.textApkInfo = textApkInfo;
        this.textQrInfo = textQrInfo;
        this.textStepIndicator = textStepIndicator;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityOnboardDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for inflating with no parent, so nothing is attached and the root gets no
        // container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityOnboardDeviceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating unattached keeps the layout's own root as the return value; passing parent
        // still lets that root take layout params from it, and the optional addView attaches it
        // afterwards, which only works when parent is non-null.
        View root = inflater.inflate(R.layout.activity_onboard_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityOnboardDeviceBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block acts as a single exit for failures: each lookup sets id first, and a
        // null result breaks out with id still pointing at that view.
        missingId: {
            id = R.id.buttonBack;
            Button buttonBack = ViewBindings.findChildViewById(rootView, id);
            if (buttonBack == null) {
                break missingId;
            }

            id = R.id.buttonGenerateQr;
            Button buttonGenerateQr = ViewBindings.findChildViewById(rootView, id);
            if (buttonGenerateQr == null) {
                break missingId;
            }

            id = R.id.buttonShareApk;
            Button buttonShareApk = ViewBindings.findChildViewById(rootView, id);
            if (buttonShareApk == null) {
                break missingId;
            }

            id = R.id.buttonSkipToStep2;
            Button buttonSkipToStep2 = ViewBindings.findChildViewById(rootView, id);
            if (buttonSkipToStep2 == null) {
                break missingId;
            }

            id = R.id.imageQrCode;
            // findChildViewById is generic, so the result is cast to the declared type on
            // assignment; a view with this id but a different class would throw ClassCastException
            // instead of yielding null.
            ImageView imageQrCode = ViewBindings.findChildViewById(rootView, id);
            if (imageQrCode == null) {
                break missingId;
            }

            id = R.id.layoutQrDisplay;
            // The three LinearLayouts are looked up like any other child and stored alongside the
            // widgets, so callers can toggle whole groups through these fields.
            LinearLayout layoutQrDisplay = ViewBindings.findChildViewById(rootView, id);
            if (layoutQrDisplay == null) {
                break missingId;
            }

            id = R.id.layoutStep1;
            LinearLayout layoutStep1 = ViewBindings.findChildViewById(rootView, id);
            if (layoutStep1 == null) {
                break missingId;
            }

            id = R.id.layoutStep2;
            LinearLayout layoutStep2 = ViewBindings.findChildViewById(rootView, id);
            if (layoutStep2 == null) {
                break missingId;
            }

            id = R.id.spinnerNetwork;
            Spinner spinnerNetwork = ViewBindings.findChildViewById(rootView, id);
            if (spinnerNetwork == null) {
                break missingId;
            }

            id = R.id.textApkInfo;
            TextView textApkInfo = ViewBindings.findChildViewById(rootView, id);
            if (textApkInfo == null) {
                break missingId;
            }

            id = R.id.textQrInfo;
            TextView textQrInfo = ViewBindings.findChildViewById(rootView, id);
            if (textQrInfo == null) {
                break missingId;
            }

            id = R.id.textStepIndicator;
            TextView textStepIndicator = ViewBindings.findChildViewById(rootView, id);
            if (textStepIndicator == null) {
                break missingId;
            }

            // Reached only when all twelve lookups succeeded; the cast requires the root to be a
            // LinearLayout and throws ClassCastException otherwise.
            return new ActivityOnboardDeviceBinding((LinearLayout) rootView, buttonBack,
                    buttonGenerateQr, buttonShareApk, buttonSkipToStep2, imageQrCode,
                    layoutQrDisplay, layoutStep1, layoutStep2, spinnerNetwork, textApkInfo, textQrInfo,
                    textStepIndicator);
        }
        // Turns the numeric id left by the failed step into its resource name, so that the
        // exception names the view that was not found rather than a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
