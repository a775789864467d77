/*
 * Binds the dashboard layout's views to typed fields so callers can reach each button, text view
 * and container without their own id lookups. Both inflate methods inflate
 * R.layout.activity_dashboard and pass the result to bind, and a caller can also call bind
 * directly on a view it already inflated. bind looks up twelve ids under the root and calls the
 * private constructor only after every lookup succeeds. An instance therefore never has an unset
 * field; a failed lookup throws instead.
 */
package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.almelix.mesh.R;

public final class ActivityDashboardBinding implements ViewBinding {
  /**
   * The layout's top view, kept private and exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view is final and set once, so a binding stays tied to the root it was built from;
   * a new root needs a new bind call.
   */
  @NonNull
  public final Button buttonBack;

  @NonNull
  public final Button buttonEventLog;

  @NonNull
  public final Button buttonSignalChart;

  @NonNull
  public final Button buttonTransportTest;

  @NonNull
  public final FrameLayout dashMapContainer;

  @NonNull
  public final LinearLayout layoutPeerQuality;

  @NonNull
  public final TextView textGpsLocations;

  @NonNull
  public final TextView textNetworkHealth;

  @NonNull
  public final TextView textNodeInfo;

  @NonNull
  public final TextView textPeerSummary;

  @NonNull
  public final TextView textRecentEvents;

  @NonNull
  public final TextView textTransports;

  private ActivityDashboardBinding(@NonNull LinearLayout rootView, @NonNull Button buttonBack,
      @NonNull Button buttonEventLog, @NonNull Button buttonSignalChart,
      @NonNull Button buttonTransportTest, @NonNull FrameLayout dashMapContainer,
      @NonNull LinearLayout layoutPeerQuality, @NonNull TextView textGpsLocations,
      @NonNull TextView textNetworkHealth, @NonNull TextView textNodeInfo,
      @NonNull TextView textPeerSummary, @NonNull TextView textRecentEvents,
      @NonNull TextView textTransports) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonEventLog = buttonEventLog;
    this.buttonSignalChart = buttonSignalChart;
    this.buttonTransportTest = buttonTransportTest;
    this.dashMapContainer = dashMapContainer;
    this.layoutPeerQuality = layoutPeerQuality;
    this.textGpsLocations = textGpsLocations;
    this.textNetworkHealth = textNetworkHealth;
    this.textNodeInfo = textNodeInfo;
    this.textPeerSummary = textPeerSummary;
    this.textRecentEvents = textRecentEvents;
    this.textTransports = textTransports;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the inflater builds no layout params for the root, so its layout_
    // attributes are not applied until something attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params, and false stops it from
    // attaching, because a true flag would make inflate return the parent instead of the inflated
    // root.
    View root = inflater.inflate(R.layout.activity_dashboard, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDashboardBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id so the error names it.
    int id;
    // Lookups run in a fixed order and stop at the first miss, so only one absent id is reported
    // even when several are absent. If only textNodeInfo is absent, eight lookups pass and the
    // ninth breaks out with id equal to R.id.textNodeInfo.
    missingId: {
      id = R.id.buttonBack;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonEventLog;
      Button buttonEventLog = ViewBindings.findChildViewById(rootView, id);
      if (buttonEventLog == null) {
        break missingId;
      }

      id = R.id.buttonSignalChart;
      Button buttonSignalChart = ViewBindings.findChildViewById(rootView, id);
      if (buttonSignalChart == null) {
        break missingId;
      }

      id = R.id.buttonTransportTest;
      Button buttonTransportTest = ViewBindings.findChildViewById(rootView, id);
      if (buttonTransportTest == null) {
        break missingId;
      }

      id = R.id.dashMapContainer;
      FrameLayout dashMapContainer = ViewBindings.findChildViewById(rootView, id);
      if (dashMapContainer == null) {
        break missingId;
      }

      id = R.id.layoutPeerQuality;
      LinearLayout layoutPeerQuality = ViewBindings.findChildViewById(rootView, id);
      if (layoutPeerQuality == null) {
        break missingId;
      }

      id = R.id.textGpsLocations;
      TextView textGpsLocations = ViewBindings.findChildViewById(rootView, id);
      if (textGpsLocations == null) {
        break missingId;
      }

      id = R.id.textNetworkHealth;
      TextView textNetworkHealth = ViewBindings.findChildViewById(rootView, id);
      if (textNetworkHealth == null) {
        break missingId;
      }

      id = R.id.textNodeInfo;
      TextView textNodeInfo = ViewBindings.findChildViewById(rootView, id);
      if (textNodeInfo == null) {
        break missingId;
      }

      id = R.id.textPeerSummary;
      TextView textPeerSummary = ViewBindings.findChildViewById(rootView, id);
      if (textPeerSummary == null) {
        break missingId;
      }

      id = R.id.textRecentEvents;
      TextView textRecentEvents = ViewBindings.findChildViewById(rootView, id);
      if (textRecentEvents == null) {
        break missingId;
      }

      id = R.id.textTransports;
      TextView textTransports = ViewBindings.findChildViewById(rootView, id);
      if (textTransports == null) {
        break missingId;
      }

      // The cast runs only after all twelve lookups pass; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ActivityDashboardBinding((LinearLayout) rootView, buttonBack, buttonEventLog,
          buttonSignalChart, buttonTransportTest, dashMapContainer, layoutPeerQuality,
          textGpsLocations, textNetworkHealth, textNodeInfo, textPeerSummary, textRecentEvents,
          textTransports);
    }
    // Reached only through a break, so id holds the lookup that failed; getResourceName turns it
    // into a package:type/entry name such as one ending in id/textNodeInfo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
