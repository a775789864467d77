/*
 * Binds the gateway screen's eleven views to typed fields, among them the connect, disconnect,
 * test and toggle buttons, the gateway IP field and the manual gateway container. The inflate
 * overloads inflate R.layout.activity_gateway and pass the view to bind, which callers can also
 * call on their own inflated view. bind resolves each id in turn and calls the private constructor
 * only when all eleven are found. A failed lookup throws a NullPointerException that names the
 * missing id.
 */
package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.almelix.mesh.R;

public final class ActivityGatewayBinding implements ViewBinding {
  /**
   * The layout's top view, kept private and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public view is assigned once in the constructor and is non-null for the life of the
   * binding.
   */
  @NonNull
  public final Button buttonBack;

  @NonNull
  public final Button buttonConnectGateway;

  @NonNull
  public final Button buttonConnectManual;

  @NonNull
  public final Button buttonDisconnectGateway;

  @NonNull
  public final Button buttonTestInternet;

  @NonNull
  public final Button buttonTestProxy;

  @NonNull
  public final Button buttonToggleGateway;

  @NonNull
  public final EditText editGatewayIp;

  @NonNull
  public final LinearLayout layoutManualGateway;

  @NonNull
  public final TextView textGatewayInfo;

  @NonNull
  public final TextView textGatewayStatus;

  /**
   * Private, so that only bind, after all eleven lookups succeed, can create an instance.
   */
  private ActivityGatewayBinding(@NonNull LinearLayout rootView, @NonNull Button buttonBack,
      @NonNull Button buttonConnectGateway, @NonNull Button buttonConnectManual,
      @NonNull Button buttonDisconnectGateway, @NonNull Button buttonTestInternet,
      @NonNull Button buttonTestProxy, @NonNull Button buttonToggleGateway,
      @NonNull EditText editGatewayIp, @NonNull LinearLayout layoutManualGateway,
      @NonNull TextView textGatewayInfo, @NonNull TextView textGatewayStatus) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonConnectGateway = buttonConnectGateway;
    this.buttonConnectManual = buttonConnectManual;
    this.buttonDisconnectGateway = buttonDisconnectGateway;
    this.buttonTestInternet = buttonTestInternet;
    this.buttonTestProxy = buttonTestProxy;
    this.buttonToggleGateway = buttonToggleGateway;
    this.editGatewayIp = editGatewayIp;
    this.layoutManualGateway = layoutManualGateway;
    this.textGatewayInfo = textGatewayInfo;
    this.textGatewayStatus = textGatewayStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root typed as LinearLayout, the same type bind casts it to.
    return rootView;
  }

  @NonNull
  public static ActivityGatewayBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with a null parent means the root's layout_ attributes produce no layout params
    // until it is attached elsewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGatewayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when a parent is given, so the returned view is the layout root; with
    // true, inflate would return the parent and bind would search the wrong view.
    View root = inflater.inflate(R.layout.activity_gateway, parent, false);
    // Attaching by hand needs a non-null parent; a null parent with a true flag throws a
    // NullPointerException in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGatewayBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id so the error names it.
    int id;
    // Lookups follow a fixed order, and the first miss ends the block. If editGatewayIp is absent,
    // seven buttons resolve, the eighth lookup breaks out with id equal to R.id.editGatewayIp, and
    // layoutManualGateway and both text views are never looked up.
    missingId: {
      id = R.id.buttonBack;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonConnectGateway;
      Button buttonConnectGateway = ViewBindings.findChildViewById(rootView, id);
      if (buttonConnectGateway == null) {
        break missingId;
      }

      id = R.id.buttonConnectManual;
      Button buttonConnectManual = ViewBindings.findChildViewById(rootView, id);
      if (buttonConnectManual == null) {
        break missingId;
      }

      id = R.id.buttonDisconnectGateway;
      Button buttonDisconnectGateway = ViewBindings.findChildViewById(rootView, id);
      if (buttonDisconnectGateway == null) {
        break missingId;
      }

      id = R.id.buttonTestInternet;
      Button buttonTestInternet = ViewBindings.findChildViewById(rootView, id);
      if (buttonTestInternet == null) {
        break missingId;
      }

      id = R.id.buttonTestProxy;
      Button buttonTestProxy = ViewBindings.findChildViewById(rootView, id);
      if (buttonTestProxy == null) {
        break missingId;
      }

      id = R.id.buttonToggleGateway;
      Button buttonToggleGateway = ViewBindings.findChildViewById(rootView, id);
      if (buttonToggleGateway == null) {
        break missingId;
      }

      id = R.id.editGatewayIp;
      EditText editGatewayIp = ViewBindings.findChildViewById(rootView, id);
      if (editGatewayIp == null) {
        break missingId;
      }

      id = R.id.layoutManualGateway;
      LinearLayout layoutManualGateway = ViewBindings.findChildViewById(rootView, id);
      if (layoutManualGateway == null) {
        break missingId;
      }

      id = R.id.textGatewayInfo;
      TextView textGatewayInfo = ViewBindings.findChildViewById(rootView, id);
      if (textGatewayInfo == null) {
        break missingId;
      }

      id = R.id.textGatewayStatus;
      TextView textGatewayStatus = ViewBindings.findChildViewById(rootView, id);
      if (textGatewayStatus == null) {
        break missingId;
      }

      // Reached only when all eleven views were found; a root that is not a LinearLayout throws
      // ClassCastException here instead.
      return new ActivityGatewayBinding((LinearLayout) rootView, buttonBack, buttonConnectGateway,
          buttonConnectManual, buttonDisconnectGateway, buttonTestInternet, buttonTestProxy,
          buttonToggleGateway, editGatewayIp, layoutManualGateway, textGatewayInfo,
          textGatewayStatus);
    }
    // The label and this local share a name without a clash, because labels have their own
    // namespace. id holds the failed lookup, whose resource name, such as one ending in
    // id/editGatewayIp, goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
