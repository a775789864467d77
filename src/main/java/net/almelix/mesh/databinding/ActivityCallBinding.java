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

public final class ActivityCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonBack;

  @NonNull
  public final Button buttonCall;

  @NonNull
  public final Button buttonHangup;

  @NonNull
  public final Button buttonMute;

  @NonNull
  public final Button buttonSpeaker;

  @NonNull
  public final TextView textCallStatus;

  @NonNull
  public final TextView textCallTimer;

  private ActivityCallBinding(@NonNull LinearLayout rootView, @NonNull Button buttonBack,
      @NonNull Button buttonCall, @NonNull Button buttonHangup, @NonNull Button buttonMute,
      @NonNull Button buttonSpeaker, @NonNull TextView textCallStatus,
      @NonNull TextView textCallTimer) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonCall = buttonCall;
    this.buttonHangup = buttonHangup;
    this.buttonMute = buttonMute;
    this.buttonSpeaker = buttonSpeaker;
    this.textCallStatus = textCallStatus;
    this.textCallTimer = textCallTimer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.buttonBack;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonCall;
      Button buttonCall = ViewBindings.findChildViewById(rootView, id);
      if (buttonCall == null) {
        break missingId;
      }

      id = R.id.buttonHangup;
      Button buttonHangup = ViewBindings.findChildViewById(rootView, id);
      if (buttonHangup == null) {
        break missingId;
      }

      id = R.id.buttonMute;
      Button buttonMute = ViewBindings.findChildViewById(rootView, id);
      if (buttonMute == null) {
        break missingId;
      }

      id = R.id.buttonSpeaker;
      Button buttonSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (buttonSpeaker == null) {
        break missingId;
      }

      id = R.id.textCallStatus;
      TextView textCallStatus = ViewBindings.findChildViewById(rootView, id);
      if (textCallStatus == null) {
        break missingId;
      }

      id = R.id.textCallTimer;
      TextView textCallTimer = ViewBindings.findChildViewById(rootView, id);
      if (textCallTimer == null) {
        break missingId;
      }

      return new ActivityCallBinding((LinearLayout) rootView, buttonBack, buttonCall, buttonHangup,
          buttonMute, buttonSpeaker, textCallStatus, textCallTimer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
