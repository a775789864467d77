/*
 * Binds the main screen's sixteen views to typed fields: seven buttons, a map container and eight
 * text views. Unlike the other layouts bound here, this one has a ScrollView at its root. Both
 * inflate methods inflate R.layout.activity_main and pass the result to bind, which can also bind
 * a view the caller already inflated. bind searches under the root for each id in turn and calls
 * the private constructor only when all sixteen are found, so every field of an instance is set.
 * Any miss throws a NullPointerException naming the first id that was not found.
 */
package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.almelix.mesh.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The top view of the layout is a ScrollView, and getRoot returns it with that type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view is final and set once, so a binding always refers to the views under the root
   * it was built from.
   */
  @NonNull
  public final Button buttonAiChat;

  @NonNull
  public final Button buttonAdvanced;

  @NonNull
  public final Button buttonCellular;

  @NonNull
  public final Button buttonChat;

  @NonNull
  public final Button buttonNetwork;

  @NonNull
  public final Button buttonPeers;

  @NonNull
  public final Button buttonStartStop;

  @NonNull
  public final FrameLayout meshMapContainer;

  @NonNull
  public final TextView textDeviceInfo;

  @NonNull
  public final TextView textGateway;

  @NonNull
  public final TextView textNodeId;

  @NonNull
  public final TextView textNodeIp;

  @NonNull
  public final TextView textPeerCount;

  @NonNull
  public final TextView textRelayStatus;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final TextView textTransports;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button buttonAiChat, @NonNull Button buttonAdvanced,
      @NonNull Button buttonCellular, @NonNull Button buttonChat, @NonNull Button buttonNetwork,
      @NonNull Button buttonPeers, @NonNull Button buttonStartStop,
      @NonNull FrameLayout meshMapContainer, @NonNull TextView textDeviceInfo,
      @NonNull TextView textGateway, @NonNull TextView textNodeId, @NonNull TextView textNodeIp,
      @NonNull TextView textPeerCount, @NonNull TextView textRelayStatus,
      @NonNull TextView textStatus, @NonNull TextView textTransports) {
    this.rootView = rootView;
    this.buttonAiChat = buttonAiChat;
    this.buttonAdvanced = buttonAdvanced;
    this.buttonCellular = buttonCellular;
    this.buttonChat = buttonChat;
    this.buttonNetwork = buttonNetwork;
    this.buttonPeers = buttonPeers;
    this.buttonStartStop = buttonStartStop;
    this.meshMapContainer = meshMapContainer;
    this.textDeviceInfo = textDeviceInfo;
    this.textGateway = textGateway;
    this.textNodeId = textNodeId;
    this.textNodeIp = textNodeIp;
    this.textPeerCount = textPeerCount;
    this.textRelayStatus = textRelayStatus;
    this.textStatus = textStatus;
    this.textTransports = textTransports;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Narrows the return type to ScrollView, so callers get the scroll container without casting.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes give no layout params until the view is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; false keeps the return value the layout's root,
    // which bind needs, because a true flag would return the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true flag with a null parent throws a NullPointerException in addView, so callers that
    // attach must pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id so the error names it.
    int id;
    // Each lookup searches the views under rootView, and the first one that fails ends the block
    // with id still set. If textNodeIp is absent, eleven lookups pass and the twelfth breaks out
    // with id equal to R.id.textNodeIp, so textPeerCount and the later views are not checked.
    missingId: {
      id = R.id.buttonAiChat;
      Button buttonAiChat = ViewBindings.findChildViewById(rootView, id);
      if (buttonAiChat == null) {
        break missingId;
      }

      id = R.id.buttonAdvanced;
      Button buttonAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (buttonAdvanced == null) {
        break missingId;
      }

      id = R.id.buttonCellular;
      Button buttonCellular = ViewBindings.findChildViewById(rootView, id);
      if (buttonCellular == null) {
        break missingId;
      }

      id = R.id.buttonChat;
      Button buttonChat = ViewBindings.findChildViewById(rootView, id);
      if (buttonChat == null) {
        break missingId;
      }

      id = R.id.buttonNetwork;
      Button buttonNetwork = ViewBindings.findChildViewById(rootView, id);
      if (buttonNetwork == null) {
        break missingId;
      }

      id = R.id.buttonPeers;
      Button buttonPeers = ViewBindings.findChildViewById(rootView, id);
      if (buttonPeers == null) {
        break missingId;
      }

      id = R.id.buttonStartStop;
      Button buttonStartStop = ViewBindings.findChildViewById(rootView, id);
      if (buttonStartStop == null) {
        break missingId;
      }

      id = R.id.meshMapContainer;
      FrameLayout meshMapContainer = ViewBindings.findChildViewById(rootView, id);
      if (meshMapContainer == null) {
        break missingId;
      }

      id = R.id.textDeviceInfo;
      TextView textDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceInfo == null) {
        break missingId;
      }

      id = R.id.textGateway;
      TextView textGateway = ViewBindings.findChildViewById(rootView, id);
      if (textGateway == null) {
        break missingId;
      }

      id = R.id.textNodeId;
      TextView textNodeId = ViewBindings.findChildViewById(rootView, id);
      if (textNodeId == null) {
        break missingId;
      }

      id = R.id.textNodeIp;
      TextView textNodeIp = ViewBindings.findChildViewById(rootView, id);
      if (textNodeIp == null) {
        break missingId;
      }

      id = R.id.textPeerCount;
      TextView textPeerCount = ViewBindings.findChildViewById(rootView, id);
      if (textPeerCount == null) {
        break missingId;
      }

      id = R.id.textRelayStatus;
      TextView textRelayStatus = ViewBindings.findChildViewById(rootView, id);
      if (textRelayStatus == null) {
        break missingId;
      }

      id = R.id.textStatus;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      id = R.id.textTransports;
      TextView textTransports = ViewBindings.findChildViewById(rootView, id);
      if (textTransports == null) {
        break missingId;
      }

      // Runs only after all sixteen lookups pass; if the root is not a ScrollView, the cast throws
      // ClassCastException rather than the missing-view error.
      return new ActivityMainBinding((ScrollView) rootView, buttonAiChat, buttonAdvanced, buttonCellular,
          buttonChat, buttonNetwork, buttonPeers, buttonStartStop, meshMapContainer, textDeviceInfo,
          textGateway, textNodeId, textNodeIp, textPeerCount, textRelayStatus, textStatus,
          textTransports);
    }
    // Reached only through a break, so id is the lookup that failed, and getResourceName turns it
    // into a package:type/entry name such as one ending in id/textNodeIp.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
