package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.almelix.mesh.R;

public final class ActivityConversationListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonBack;

  @NonNull
  public final FloatingActionButton fabNewMessage;

  @NonNull
  public final RecyclerView recyclerConversations;

  private ActivityConversationListBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonBack, @NonNull FloatingActionButton fabNewMessage,
      @NonNull RecyclerView recyclerConversations) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.fabNewMessage = fabNewMessage;
    this.recyclerConversations = recyclerConversations;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConversationListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConversationListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_conversation_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConversationListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.buttonBack;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.fabNewMessage;
      FloatingActionButton fabNewMessage = ViewBindings.findChildViewById(rootView, id);
      if (fabNewMessage == null) {
        break missingId;
      }

      id = R.id.recyclerConversations;
      RecyclerView recyclerConversations = ViewBindings.findChildViewById(rootView, id);
      if (recyclerConversations == null) {
        break missingId;
      }

      return new ActivityConversationListBinding((LinearLayout) rootView, buttonBack,
          fabNewMessage, recyclerConversations);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
