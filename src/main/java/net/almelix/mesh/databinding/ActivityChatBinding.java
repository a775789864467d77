package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.almelix.mesh.R;

public final class ActivityChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonBack;

  @NonNull
  public final Button buttonBroadcast;

  @NonNull
  public final Button buttonSend;

  @NonNull
  public final EditText editMessage;

  @NonNull
  public final LinearLayout layoutMessages;

  @NonNull
  public final ScrollView scrollMessages;

  @NonNull
  public final TextView textPeerInfo;

  private ActivityChatBinding(@NonNull LinearLayout rootView, @NonNull Button buttonBack,
      @NonNull Button buttonBroadcast, @NonNull Button buttonSend, @NonNull EditText editMessage,
      @NonNull LinearLayout layoutMessages, @NonNull ScrollView scrollMessages,
      @NonNull TextView textPeerInfo) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonBroadcast = buttonBroadcast;
    this.buttonSend = buttonSend;
    this.editMessage = editMessage;
    this.layoutMessages = layoutMessages;
    this.scrollMessages = scrollMessages;
    this.textPeerInfo = textPeerInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.buttonBack;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonBroadcast;
      Button buttonBroadcast = ViewBindings.findChildViewById(rootView, id);
      if (buttonBroadcast == null) {
        break missingId;
      }

      id = R.id.buttonSend;
      Button buttonSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.editMessage;
      EditText editMessage = ViewBindings.findChildViewById(rootView, id);
      if (editMessage == null) {
        break missingId;
      }

      id = R.id.layoutMessages;
      LinearLayout layoutMessages = ViewBindings.findChildViewById(rootView, id);
      if (layoutMessages == null) {
        break missingId;
      }

      id = R.id.scrollMessages;
      ScrollView scrollMessages = ViewBindings.findChildViewById(rootView, id);
      if (scrollMessages == null) {
        break missingId;
      }

      id = R.id.textPeerInfo;
      TextView textPeerInfo = ViewBindings.findChildViewById(rootView, id);
      if (textPeerInfo == null) {
        break missingId;
      }

      return new ActivityChatBinding((LinearLayout) rootView, buttonBack, buttonBroadcast,
          buttonSend, editMessage, layoutMessages, scrollMessages, textPeerInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
