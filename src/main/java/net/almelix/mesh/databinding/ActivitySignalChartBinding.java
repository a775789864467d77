/*
 * Binds the signal chart layout: `inflate` builds `R.layout.activity_signal_chart` and passes its
 * root to `bind`, which looks up the back button and the signal info text by ID and stores them. A
 * missing view stops `bind` with an exception naming that ID.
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

public final class ActivitySignalChartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonBack;

  @NonNull
  public final TextView textSignalInfo;

  private ActivitySignalChartBinding(@NonNull LinearLayout rootView, @NonNull Button buttonBack,
      @NonNull TextView textSignalInfo) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.textSignalInfo = textSignalInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignalChartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignalChartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_signal_chart, parent, false);
    // `parent` must be non-null when `attachToParent` is true, since `addView` is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignalChartBinding bind(@NonNull View rootView) {
    // `id` tracks the lookup in progress, so the throw below names the missing view; `buttonBack`
    // is checked before `textSignalInfo`.
    int id;
    missingId: {
      id = R.id.buttonBack;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.textSignalInfo;
      TextView textSignalInfo = ViewBindings.findChildViewById(rootView, id);
      if (textSignalInfo == null) {
        break missingId;
      }

      // The cast requires the layout root to be a `LinearLayout`; another root type fails here
      // with `ClassCastException`.
      return new ActivitySignalChartBinding((LinearLayout) rootView, buttonBack, textSignalInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
