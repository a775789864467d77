/*
 * Binds the item_chat_message layout: a FrameLayout root containing a bubble LinearLayout and four
 * text views for message, sender name, status and timestamp. inflate inflates the layout,
 * optionally attaches it, then calls bind. bind resolves the five children in order and constructs
 * the binding only if every one exists; otherwise it throws with the first missing ID.
 */
package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.almelix.mesh.R;

public final class ItemChatMessageBinding implements ViewBinding {
  /**
   * Typed FrameLayout because bind casts the supplied root to that class before constructing.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bubbleContainer;

  @NonNull
  public final TextView textMessage;

  @NonNull
  public final TextView textSenderName;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final TextView textTimestamp;

  private ItemChatMessageBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bubbleContainer, @NonNull TextView textMessage,
      @NonNull TextView textSenderName, @NonNull TextView textStatus,
      @NonNull TextView textTimestamp) {
    this.rootView = rootView;
    this.bubbleContainer = bubbleContainer;
    this.textMessage = textMessage;
    this.textSenderName = textSenderName;
    this.textStatus = textStatus;
    this.textTimestamp = textTimestamp;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_chat_message, parent, false);
    // With attachToParent false, the method returns a detached root whose layout parameters come
    // from parent. Adding it to another container later would fail if it were already attached,
    // since a view may have only one parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatMessageBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    missingId: {
      // Lookups run in the order of the constructor parameters, and that order decides which ID is
      // reported when several are missing.
      id = R.id.bubbleContainer;
      LinearLayout bubbleContainer = ViewBindings.findChildViewById(rootView, id);
      if (bubbleContainer == null) {
        break missingId;
      }

      id = R.id.textMessage;
      TextView textMessage = ViewBindings.findChildViewById(rootView, id);
      if (textMessage == null) {
        break missingId;
      }

      id = R.id.textSenderName;
      TextView textSenderName = ViewBindings.findChildViewById(rootView, id);
      if (textSenderName == null) {
        break missingId;
      }

      id = R.id.textStatus;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      id = R.id.textTimestamp;
      TextView textTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (textTimestamp == null) {
        break missingId;
      }

      // The FrameLayout cast throws ClassCastException if the layout's root is of another class.
      return new ItemChatMessageBinding((FrameLayout) rootView, bubbleContainer, textMessage,
          textSenderName, textStatus, textTimestamp);
    }
    // Example: with textSenderName and textTimestamp both absent, the block exits at
    // textSenderName. Only that name appears, and textTimestamp is never searched for.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
