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

public final class ActivityCommsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonRemoteAccess;

  @NonNull
  public final Button buttonBack;

  @NonNull
  public final LinearLayout buttonChat;

  @NonNull
  public final LinearLayout buttonVideoCall;

  @NonNull
  public final LinearLayout buttonVoiceCall;

  @NonNull
  public final LinearLayout layoutIntegrationStatus;

  @NonNull
  public final LinearLayout layoutPeers;

  @NonNull
  public final TextView textChatStatus;

  @NonNull
  public final TextView textJcanStatus;

  @NonNull
  public final TextView textMeshStatus;

  @NonNull
  public final TextView textNoPeers;

  @NonNull
  public final TextView textPeerCount;

  @NonNull
  public final TextView textSigmaStatus;

  @NonNull
  public final TextView textTakStatus;

  @NonNull
  public final TextView textVideoStatus;

  @NonNull
  public final TextView textVoiceStatus;

  private ActivityCommsBinding(@NonNull LinearLayout rootView, @NonNull Button buttonRemoteAccess, @NonNull Button buttonBack,
      @NonNull LinearLayout buttonChat, @NonNull LinearLayout buttonVideoCall,
      @NonNull LinearLayout buttonVoiceCall, @NonNull LinearLayout layoutIntegrationStatus,
      @NonNull LinearLayout layoutPeers, @NonNull TextView textChatStatus,
      @NonNull TextView textJcanStatus, @NonNull TextView textMeshStatus,
      @NonNull TextView textNoPeers, @NonNull TextView textPeerCount,
      @NonNull TextView textSigmaStatus, @NonNull TextView textTakStatus,
      @NonNull TextView textVideoStatus, @NonNull TextView textVoiceStatus) {
    this.rootView = rootView;
    this.buttonRemoteAccess = buttonRemoteAccess;
    this.buttonBack = buttonBack;
    this.buttonChat = buttonChat;
    this.buttonVideoCall = buttonVideoCall;
    this.buttonVoiceCall = buttonVoiceCall;
    this.layoutIntegrationStatus = layoutIntegrationStatus;
    this.layoutPeers = layoutPeers;
    this.textChatStatus = textChatStatus;
    this.textJcanStatus = textJcanStatus;
    this.textMeshStatus = textMeshStatus;
    this.textNoPeers = textNoPeers;
    this.textPeerCount = textPeerCount;
    this.textSigmaStatus = textSigmaStatus;
    this.textTakStatus = textTakStatus;
    this.textVideoStatus = textVideoStatus;
    this.textVoiceStatus = textVoiceStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCommsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCommsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_comms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCommsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.buttonRemoteAccess;
      Button buttonRemoteAccess = ViewBindings.findChildViewById(rootView, id);
      if (buttonRemoteAccess == null) {
        break missingId;
      }

      id = R.id.buttonBack;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonChat;
      LinearLayout buttonChat = ViewBindings.findChildViewById(rootView, id);
      if (buttonChat == null) {
        break missingId;
      }

      id = R.id.buttonVideoCall;
      LinearLayout buttonVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (buttonVideoCall == null) {
        break missingId;
      }

      id = R.id.buttonVoiceCall;
      LinearLayout buttonVoiceCall = ViewBindings.findChildViewById(rootView, id);
      if (buttonVoiceCall == null) {
        break missingId;
      }

      id = R.id.layoutIntegrationStatus;
      LinearLayout layoutIntegrationStatus = ViewBindings.findChildViewById(rootView, id);
      if (layoutIntegrationStatus == null) {
        break missingId;
      }

      id = R.id.layoutPeers;
      LinearLayout layoutPeers = ViewBindings.findChildViewById(rootView, id);
      if (layoutPeers == null) {
        break missingId;
      }

      id = R.id.textChatStatus;
      TextView textChatStatus = ViewBindings.findChildViewById(rootView, id);
      if (textChatStatus == null) {
        break missingId;
      }

      id = R.id.textJcanStatus;
      TextView textJcanStatus = ViewBindings.findChildViewById(rootView, id);
      if (textJcanStatus == null) {
        break missingId;
      }

      id = R.id.textMeshStatus;
      TextView textMeshStatus = ViewBindings.findChildViewById(rootView, id);
      if (textMeshStatus == null) {
        break missingId;
      }

      id = R.id.textNoPeers;
      TextView textNoPeers = ViewBindings.findChildViewById(rootView, id);
      if (textNoPeers == null) {
        break missingId;
      }

      id = R.id.textPeerCount;
      TextView textPeerCount = ViewBindings.findChildViewById(rootView, id);
      if (textPeerCount == null) {
        break missingId;
      }

      id = R.id.textSigmaStatus;
      TextView textSigmaStatus = ViewBindings.findChildViewById(rootView, id);
      if (textSigmaStatus == null) {
        break missingId;
      }

      id = R.id.textTakStatus;
      TextView textTakStatus = ViewBindings.findChildViewById(rootView, id);
      if (textTakStatus == null) {
        break missingId;
      }

      id = R.id.textVideoStatus;
      TextView textVideoStatus = ViewBindings.findChildViewById(rootView, id);
      if (textVideoStatus == null) {
        break missingId;
      }

      id = R.id.textVoiceStatus;
      TextView textVoiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (textVoiceStatus == null) {
        break missingId;
      }

      return new ActivityCommsBinding((LinearLayout) rootView, buttonRemoteAccess, buttonBack, buttonChat,
          buttonVideoCall, buttonVoiceCall, layoutIntegrationStatus, layoutPeers, textChatStatus,
          textJcanStatus, textMeshStatus, textNoPeers, textPeerCount, textSigmaStatus, textTakStatus,
          textVideoStatus, textVoiceStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
