/*
 * Collects the views of the activity_virtual_sim_manager layout into one object: three buttons, a
 * details LinearLayout and three text views under a LinearLayout root. Both inflate methods end in
 * bind, which looks each child up by ID in a fixed order. The constructor runs only after all
 * seven lookups succeed; a missing view ends in an exception that names it.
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

public final class ActivityVirtualSimManagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like every public view field here, this is final and set once from a non-null lookup, so it
   * stays valid for the binding's lifetime.
   */
  @NonNull
  public final Button buttonBack;

  @NonNull
  public final Button buttonDeactivateVsim;

  @NonNull
  public final Button buttonProvision;

  @NonNull
  public final LinearLayout layoutActiveDetails;

  @NonNull
  public final TextView textActiveVsim;

  @NonNull
  public final TextView textActiveVsimDetails;

  @NonNull
  public final TextView textVsimList;

  private ActivityVirtualSimManagerBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonBack, @NonNull Button buttonDeactivateVsim,
      @NonNull Button buttonProvision, @NonNull LinearLayout layoutActiveDetails,
      @NonNull TextView textActiveVsim, @NonNull TextView textActiveVsimDetails,
      @NonNull TextView textVsimList) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonDeactivateVsim = buttonDeactivateVsim;
    this.buttonProvision = buttonProvision;
    this.layoutActiveDetails = layoutActiveDetails;
    this.textActiveVsim = textActiveVsim;
    this.textActiveVsimDetails = textActiveVsimDetails;
    this.textVsimList = textVsimList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVirtualSimManagerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent skips both layout-parameter generation and attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVirtualSimManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the new root rather than parent;
    // attachment, when requested, is done by the next step.
    View root = inflater.inflate(R.layout.activity_virtual_sim_manager, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVirtualSimManagerBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    missingId: {
      id = R.id.buttonBack;
      // The lookup starts from rootView and returns null when no view with this ID is found, which
      // triggers the break.
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonDeactivateVsim;
      Button buttonDeactivateVsim = ViewBindings.findChildViewById(rootView, id);
      if (buttonDeactivateVsim == null) {
        break missingId;
      }

      id = R.id.buttonProvision;
      Button buttonProvision = ViewBindings.findChildViewById(rootView, id);
      if (buttonProvision == null) {
        break missingId;
      }

      id = R.id.layoutActiveDetails;
      LinearLayout layoutActiveDetails = ViewBindings.findChildViewById(rootView, id);
      if (layoutActiveDetails == null) {
        break missingId;
      }

      id = R.id.textActiveVsim;
      TextView textActiveVsim = ViewBindings.findChildViewById(rootView, id);
      if (textActiveVsim == null) {
        break missingId;
      }

      id = R.id.textActiveVsimDetails;
      TextView textActiveVsimDetails = ViewBindings.findChildViewById(rootView, id);
      if (textActiveVsimDetails == null) {
        break missingId;
      }

      id = R.id.textVsimList;
      TextView textVsimList = ViewBindings.findChildViewById(rootView, id);
      if (textVsimList == null) {
        break missingId;
      }

      // Reached only when all seven views were found; the root cast needs a LinearLayout.
      return new ActivityVirtualSimManagerBinding((LinearLayout) rootView, buttonBack,
          buttonDeactivateVsim, buttonProvision, layoutActiveDetails, textActiveVsim,
          textActiveVsimDetails, textVsimList);
    }
    // Example: if only textVsimList is absent, the six views found earlier are dropped, id holds
    // R.id.textVsimList, and the exception message ends with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
