/*
 * Wraps the activity_transport_test layout in a binding of eight typed references: five buttons,
 * two LinearLayouts and a ScrollView, all under a LinearLayout root. Callers get one through
 * inflate, which inflates the layout and delegates to bind, or by calling bind on a root they
 * already hold. bind checks the children one by one in a fixed order. It either returns a fully
 * populated binding or throws, so no field of a returned binding is null.
 */
package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.almelix.mesh.R;

public final class ActivityTransportTestBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot; the LinearLayout type matches the cast that bind applies
   * to the root it is given.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonBack;

  @NonNull
  public final Button buttonTestAll;

  @NonNull
  public final Button buttonTestBluetooth;

  @NonNull
  public final Button buttonTestLan;

  @NonNull
  public final Button buttonTestWifiDirect;

  @NonNull
  public final LinearLayout layoutTestLog;

  @NonNull
  public final LinearLayout layoutTransportStatus;

  @NonNull
  public final ScrollView scrollTestLog;

  private ActivityTransportTestBinding(@NonNull LinearLayout rootView, @NonNull Button buttonBack,
      @NonNull Button buttonTestAll, @NonNull Button buttonTestBluetooth, @NonNull Button buttonTestLan,
      @NonNull Button buttonTestWifiDirect, @NonNull LinearLayout layoutTestLog,
      @NonNull LinearLayout layoutTransportStatus, @NonNull ScrollView scrollTestLog) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonTestAll = buttonTestAll;
    this.buttonTestBluetooth = buttonTestBluetooth;
    this.buttonTestLan = buttonTestLan;
    this.buttonTestWifiDirect = buttonTestWifiDirect;
    this.layoutTestLog = layoutTestLog;
    this.layoutTransportStatus = layoutTransportStatus;
    this.scrollTestLog = scrollTestLog;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTransportTestBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes cannot be turned into layout parameters,
    // so the caller supplies them when adding the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTransportTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_transport_test, parent, false);
    // attachToParent true needs a non-null parent; with null, this line throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTransportTestBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    missingId: {
      id = R.id.buttonBack;
      // findChildViewById returns an unchecked generic result. A view with this ID that is not a
      // Button therefore fails here with ClassCastException rather than reaching the null check.
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonTestAll;
      Button buttonTestAll = ViewBindings.findChildViewById(rootView, id);
      if (buttonTestAll == null) {
        break missingId;
      }

      id = R.id.buttonTestBluetooth;
      Button buttonTestBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (buttonTestBluetooth == null) {
        break missingId;
      }

      id = R.id.buttonTestLan;
      Button buttonTestLan = ViewBindings.findChildViewById(rootView, id);
      if (buttonTestLan == null) {
        break missingId;
      }

      id = R.id.buttonTestWifiDirect;
      Button buttonTestWifiDirect = ViewBindings.findChildViewById(rootView, id);
      if (buttonTestWifiDirect == null) {
        break missingId;
      }

      id = R.id.layoutTestLog;
      LinearLayout layoutTestLog = ViewBindings.findChildViewById(rootView, id);
      if (layoutTestLog == null) {
        break missingId;
      }

      id = R.id.layoutTransportStatus;
      LinearLayout layoutTransportStatus = ViewBindings.findChildViewById(rootView, id);
      if (layoutTransportStatus == null) {
        break missingId;
      }

      id = R.id.scrollTestLog;
      ScrollView scrollTestLog = ViewBindings.findChildViewById(rootView, id);
      if (scrollTestLog == null) {
        break missingId;
      }

      // Every lookup has succeeded by this point, so the constructor receives eight non-null
      // views.
      return new ActivityTransportTestBinding((LinearLayout) rootView, buttonBack, buttonTestAll,
          buttonTestBluetooth, buttonTestLan, buttonTestWifiDirect, layoutTestLog,
          layoutTransportStatus, scrollTestLog);
    }
    // Example: with layoutTestLog and scrollTestLog both absent, the block breaks at
    // layoutTestLog, so only that name appears in the message; scrollTestLog is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
