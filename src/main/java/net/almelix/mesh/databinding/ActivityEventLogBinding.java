/*
 * Binds the event log layout's seven views, which include the event and filter containers and the
 * log scroll view, to typed fields. Both inflate methods inflate R.layout.activity_event_log and
 * then call bind, which can also be used on an already inflated view. bind checks the seven ids in
 * order and creates the private instance only when all of them resolve.
 */
package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.almelix.mesh.R;

public final class ActivityEventLogBinding implements ViewBinding {
  /**
   * The root view, exposed through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonBack;

  @NonNull
  public final Button buttonClear;

  @NonNull
  public final LinearLayout layoutEvents;

  @NonNull
  public final LinearLayout layoutFilters;

  @NonNull
  public final ScrollView scrollLog;

  @NonNull
  public final TextView textHeader;

  @NonNull
  public final TextView textStatus;

  private ActivityEventLogBinding(@NonNull LinearLayout rootView, @NonNull Button buttonBack,
      @NonNull Button buttonClear, @NonNull LinearLayout layoutEvents,
      @NonNull LinearLayout layoutFilters, @NonNull ScrollView scrollLog,
      @NonNull TextView textHeader, @NonNull TextView textStatus) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonClear = buttonClear;
    this.layoutEvents = layoutEvents;
    this.layoutFilters = layoutFilters;
    this.scrollLog = scrollLog;
    this.textHeader = textHeader;
    this.textStatus = textStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEventLogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching: the caller takes the root from getRoot and places it itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEventLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is not left to the inflater, because with a true flag inflate would return the
    // parent instead of the layout's root.
    View root = inflater.inflate(R.layout.activity_event_log, parent, false);
    // parent must not be null when this flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEventLogBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id so the error names it.
    int id;
    // Only the first absent view is reported. If layoutFilters and textStatus are both absent, the
    // fourth lookup breaks out and the message names layoutFilters alone.
    missingId: {
      id = R.id.buttonBack;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonClear;
      Button buttonClear = ViewBindings.findChildViewById(rootView, id);
      if (buttonClear == null) {
        break missingId;
      }

      id = R.id.layoutEvents;
      LinearLayout layoutEvents = ViewBindings.findChildViewById(rootView, id);
      if (layoutEvents == null) {
        break missingId;
      }

      id = R.id.layoutFilters;
      LinearLayout layoutFilters = ViewBindings.findChildViewById(rootView, id);
      if (layoutFilters == null) {
        break missingId;
      }

      id = R.id.scrollLog;
      ScrollView scrollLog = ViewBindings.findChildViewById(rootView, id);
      if (scrollLog == null) {
        break missingId;
      }

      id = R.id.textHeader;
      TextView textHeader = ViewBindings.findChildViewById(rootView, id);
      if (textHeader == null) {
        break missingId;
      }

      id = R.id.textStatus;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      // This is the only place an instance is made, and the root must be a LinearLayout or the
      // cast throws ClassCastException.
      return new ActivityEventLogBinding((LinearLayout) rootView, buttonBack, buttonClear,
          layoutEvents, layoutFilters, scrollLog, textHeader, textStatus);
    }
    // id still holds the lookup that failed, and its resource name goes into the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
