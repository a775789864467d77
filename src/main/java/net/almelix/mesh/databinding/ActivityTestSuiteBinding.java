/*
 * Gives typed, non-null access to the views of the activity_test_suite layout: a LinearLayout
 * root, back and run-all buttons, a results container and a status text. Both inflate methods
 * inflate that layout and hand its root to bind. bind looks up each child by ID and builds the
 * binding only when all four are found; otherwise it throws, naming the first one that is absent.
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

public final class ActivityTestSuiteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonBack;

  @NonNull
  public final Button buttonRunAll;

  @NonNull
  public final LinearLayout layoutResults;

  @NonNull
  public final TextView textStatus;

  private ActivityTestSuiteBinding(@NonNull LinearLayout rootView, @NonNull Button buttonBack,
      @NonNull Button buttonRunAll, @NonNull LinearLayout layoutResults,
      @NonNull TextView textStatus) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonRunAll = buttonRunAll;
    this.layoutResults = layoutResults;
    this.textStatus = textStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestSuiteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTestSuiteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false still lets parent supply layout parameters, and it returns
    // the inflated root itself, which is what bind needs. With true, the inflater would return
    // parent instead.
    View root = inflater.inflate(R.layout.activity_test_suite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTestSuiteBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    missingId: {
      id = R.id.buttonBack;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonRunAll;
      Button buttonRunAll = ViewBindings.findChildViewById(rootView, id);
      if (buttonRunAll == null) {
        break missingId;
      }

      id = R.id.layoutResults;
      LinearLayout layoutResults = ViewBindings.findChildViewById(rootView, id);
      if (layoutResults == null) {
        break missingId;
      }

      id = R.id.textStatus;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even when every
      // child was found.
      return new ActivityTestSuiteBinding((LinearLayout) rootView, buttonBack, buttonRunAll,
          layoutResults, textStatus);
    }
    // Example: if buttonBack is found but buttonRunAll is not, id still holds R.id.buttonRunAll at
    // the break. Its resource name goes into the message, and the found button is discarded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
