/*
 * Binds the settings screen layout to typed widget references. `inflate` builds the tree from
 * `R.layout.activity_settings` and passes its root to `bind`. `bind` looks up 54 child views by ID
 * in a fixed order and passes them to the private constructor. The result exposes each widget as a
 * public final field and the `ScrollView` root through `getRoot`, so callers read or change
 * settings widgets without their own `findViewById` calls. If any required ID is absent, `bind`
 * stops at the first gap and throws, so a binding that is returned has every field set.
 */
package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.almelix.mesh.R;

/**
 * Instances come only from `bind`, since the constructor is private; every field is final and set
 * once, so a binding always points at the same widgets for its whole life.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Top of the inflated tree, kept private and handed out through `getRoot`; `bind` casts the
   * given root to `ScrollView`, so a layout with another root type fails with `ClassCastException`
   * rather than a missing-ID error.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The four AI-related views and the two buttons are looked up first in `bind`; the rest follow
   * their IDs in alphabetical order. The order only decides which missing ID gets reported first.
   */
  @NonNull
  public final SwitchCompat switchAiAutoConnect;

  @NonNull
  public final EditText editAiDefaultModel;

  @NonNull
  public final EditText editAiOllamaUrl;

  @NonNull
  public final SwitchCompat switchAiEnabled;

  /**
   * Only the reference is stored; this class attaches no listener, so the owning screen must set
   * click handling after `bind` returns.
   */
  @NonNull
  public final Button buttonBack;

  @NonNull
  public final Button buttonSave;

  /**
   * The `EditText` fields give direct access to the current text; this class neither reads nor
   * writes their contents, so turning values such as `editTakServerPort` or `editLocationInterval`
   * into numbers is up to the caller.
   */
  @NonNull
  public final EditText editCellularPeers;

  @NonNull
  public final EditText editCellularRelayHost;

  @NonNull
  public final EditText editCloudRelayPassword;

  @NonNull
  public final EditText editCloudRelayUrl;

  @NonNull
  public final EditText editConnectivityHost;

  @NonNull
  public final EditText editJcanApiKey;

  @NonNull
  public final EditText editJcanServerUrl;

  @NonNull
  public final EditText editLocationInterval;

  @NonNull
  public final EditText editNetworkId;

  @NonNull
  public final EditText editNetworkPassphrase;

  @NonNull
  public final EditText editNodeName;

  @NonNull
  public final EditText editSigmaClientPackage;

  @NonNull
  public final EditText editSigmaMucRoom;

  @NonNull
  public final EditText editSigmaServerHost;

  @NonNull
  public final EditText editSigmaXmppPassword;

  @NonNull
  public final EditText editSigmaXmppUser;

  @NonNull
  public final EditText editTakCallsignPrefix;

  @NonNull
  public final EditText editTakServerHost;

  @NonNull
  public final EditText editTakServerPort;

  /**
   * The only `Spinner` among the fields; nothing here sets an adapter or a selection listener on
   * it.
   */
  @NonNull
  public final Spinner spinnerPowerProfile;

  /**
   * `SwitchCompat` fields expose checked state through `isChecked` and `setChecked`; binding
   * neither restores nor saves any state, so switches start as the layout defines them.
   */
  @NonNull
  public final SwitchCompat switchAnalytics;

  @NonNull
  public final SwitchCompat switchAtCommands;

  @NonNull
  public final SwitchCompat switchAutoGateway;

  @NonNull
  public final SwitchCompat switchAutoStart;

  @NonNull
  public final SwitchCompat switchBle;

  @NonNull
  public final SwitchCompat switchBluetooth;

  @NonNull
  public final SwitchCompat switchCellD2d;

  @NonNull
  public final SwitchCompat switchCellular;

  @NonNull
  public final SwitchCompat switchCellularSms;

  @NonNull
  public final SwitchCompat switchCloudRelay;

  @NonNull
  public final SwitchCompat switchDarkMode;

  @NonNull
  public final SwitchCompat switchDebugMode;

  @NonNull
  public final SwitchCompat switchDhcp;

  @NonNull
  public final SwitchCompat switchDualLayer;

  @NonNull
  public final SwitchCompat switchEncryption;

  @NonNull
  public final SwitchCompat switchGateway;

  @NonNull
  public final SwitchCompat switchHotspotBridge;

  @NonNull
  public final SwitchCompat switchJcanAutoRegister;

  @NonNull
  public final SwitchCompat switchLocationSharing;

  @NonNull
  public final SwitchCompat switchPfs;

  @NonNull
  public final SwitchCompat switchSigmaEnabled;

  @NonNull
  public final SwitchCompat switchTakEnabled;

  @NonNull
  public final SwitchCompat switchTakTls;

  @NonNull
  public final SwitchCompat switchUsbEthernet;

  @NonNull
  public final SwitchCompat switchVlan;

  @NonNull
  public final SwitchCompat switchVpn;

  @NonNull
  public final SwitchCompat switchWifi;

  /**
   * Last of the 54 child references; the constructor parameters and the argument list in `bind`
   * follow the same order as these fields.
   */
  @NonNull
  public final SwitchCompat switchWifiDirect;

  /**
   * Arguments are positional and many share a type, so swapping two `EditText` or `SwitchCompat`
   * parameters, here or in the call in `bind`, still compiles but wires fields to the wrong
   * widgets.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull SwitchCompat switchAiAutoConnect, @NonNull EditText editAiDefaultModel, @NonNull EditText editAiOllamaUrl, @NonNull SwitchCompat switchAiEnabled, @NonNull Button buttonBack,
      @NonNull Button buttonSave, @NonNull EditText editCellularPeers,
      @NonNull EditText editCellularRelayHost, @NonNull EditText editCloudRelayPassword,
      @NonNull EditText editCloudRelayUrl, @NonNull EditText editConnectivityHost,
      @NonNull EditText editJcanApiKey, @NonNull EditText editJcanServerUrl,
      @NonNull EditText editLocationInterval, @NonNull EditText editNetworkId,
      @NonNull EditText editNetworkPassphrase, @NonNull EditText editNodeName,
      @NonNull EditText editSigmaClientPackage, @NonNull EditText editSigmaMucRoom,
      @NonNull EditText editSigmaServerHost, @NonNull EditText editSigmaXmppPassword,
      @NonNull EditText editSigmaXmppUser, @NonNull EditText editTakCallsignPrefix,
      @NonNull EditText editTakServerHost, @NonNull EditText editTakServerPort,
      @NonNull Spinner spinnerPowerProfile, @NonNull SwitchCompat switchAnalytics,
      @NonNull SwitchCompat switchAtCommands, @NonNull SwitchCompat switchAutoGateway,
      @NonNull SwitchCompat switchAutoStart, @NonNull SwitchCompat switchBle,
      @NonNull SwitchCompat switchBluetooth, @NonNull SwitchCompat switchCellD2d,
      @NonNull SwitchCompat switchCellular, @NonNull SwitchCompat switchCellularSms,
      @NonNull SwitchCompat switchCloudRelay, @NonNull SwitchCompat switchDarkMode,
      @NonNull SwitchCompat switchDebugMode, @NonNull SwitchCompat switchDhcp,
      @NonNull SwitchCompat switchDualLayer, @NonNull SwitchCompat switchEncryption,
      @NonNull SwitchCompat switchGateway, @NonNull SwitchCompat switchHotspotBridge,
      @NonNull SwitchCompat switchJcanAutoRegister, @NonNull SwitchCompat switchLocationSharing,
      @NonNull SwitchCompat switchPfs, @NonNull SwitchCompat switchSigmaEnabled,
      @NonNull SwitchCompat switchTakEnabled, @NonNull SwitchCompat switchTakTls,
      @NonNull SwitchCompat switchUsbEthernet, @NonNull SwitchCompat switchVlan,
      @NonNull SwitchCompat switchVpn, @NonNull SwitchCompat switchWifi,
      @NonNull SwitchCompat switchWifiDirect) {
    // No null checks happen here; `bind` reaches this constructor only after every lookup returned
    // a view, so the `@NonNull` markings hold.
    this.rootView = rootView;
    this.switchAiAutoConnect = switchAiAutoConnect;
    this.editAiDefaultModel = editAiDefaultModel;
    this.editAiOllamaUrl = editAiOllamaUrl;
    this.switchAiEnabled = switchAiEnabled;
    this.buttonBack = buttonBack;
    this.buttonSave = buttonSave;
    this.editCellularPeers = editCellularPeers;
    this.editCellularRelayHost = editCellularRelayHost;
    this.editCloudRelayPassword = editCloudRelayPassword;
    this.editCloudRelayUrl = editCloudRelayUrl;
    this.editConnectivityHost = editConnectivityHost;
    this.editJcanApiKey = editJcanApiKey;
    this.editJcanServerUrl = editJcanServerUrl;
    this.editLocationInterval = editLocationInterval;
    this.editNetworkId = editNetworkId;
    this.editNetworkPassphrase = editNetworkPassphrase;
    this.editNodeName = editNodeName;
    this.editSigmaClientPackage = editSigmaClientPackage;
    this.editSigmaMucRoom = editSigmaMucRoom;
    this.editSigmaServerHost = editSigmaServerHost;
    this.editSigmaXmppPassword = editSigmaXmppPassword;
    this.editSigmaXmppUser = editSigmaXmppUser;
    this.editTakCallsignPrefix = editTakCallsignPrefix;
    this.editTakServerHost = editTakServerHost;
    this.editTakServerPort = editTakServerPort;
    this.spinnerPowerProfile = spinnerPowerProfile;
    this.switchAnalytics = switchAnalytics;
    this.switchAtCommands = switchAtCommands;
    this.switchAutoGateway = switchAutoGateway;
    this.switchAutoStart = switchAutoStart;
    this.switchBle = switchBle;
    this.switchBluetooth = switchBluetooth;
    this.switchCellD2d = switchCellD2d;
    this.switchCellular = switchCellular;
    this.switchCellularSms = switchCellularSms;
    this.switchCloudRelay = switchCloudRelay;
    this.switchDarkMode = switchDarkMode;
    this.switchDebugMode = switchDebugMode;
    this.switchDhcp = switchDhcp;
    this.switchDualLayer = switchDualLayer;
    this.switchEncryption = switchEncryption;
    this.switchGateway = switchGateway;
    this.switchHotspotBridge = switchHotspotBridge;
    this.switchJcanAutoRegister = switchJcanAutoRegister;
    this.switchLocationSharing = switchLocationSharing;
    this.switchPfs = switchPfs;
    this.switchSigmaEnabled = switchSigmaEnabled;
    this.switchTakEnabled = switchTakEnabled;
    this.switchTakTls = switchTakTls;
    this.switchUsbEthernet = switchUsbEthernet;
    this.switchVlan = switchVlan;
    this.switchVpn = switchVpn;
    this.switchWifi = switchWifi;
    this.switchWifiDirect = switchWifiDirect;
  }

  /**
   * Every bound field is a view found beneath this root, so the root is what must be shown or
   * attached for the widgets to be visible.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach. With a null parent, `LayoutInflater` has no container
   * to build layout params from, so the root's layout attributes are not turned into
   * `LayoutParams` at this point.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes `attachToRoot` as false even when attaching, so `parent` is used only to build
    // matching layout params. Inflating with true would return the parent instead of the layout's
    // root, and `bind` needs the root itself.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Precondition: `parent` must be non-null when `attachToParent` is true, since `addView` is
    // called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups run after any attach and search only below `root`, so views elsewhere in `parent`
    // are never matched.
    return bind(root);
  }

  /**
   * Works on an already inflated tree and does not inflate again, so it can also wrap a root that
   * was inflated by other means, as long as it holds all 54 IDs.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // `id` always holds the ID of the lookup in progress, so when a check breaks out of the block,
    // it names exactly the view that was not found.
    int id;
    // Labeled block used as a single failure exit: each failed lookup breaks to the throw below,
    // while success returns from inside the block, so the code after the block runs only on
    // failure.
    missingId: {
      id = R.id.switchAiAutoConnect;
      // `findChildViewById` searches the views under `rootView` for the ID and returns null if
      // none matches. Its result is assigned straight to the declared widget type, so an ID on a
      // view of the wrong class fails with `ClassCastException` instead of the missing-ID error.
      SwitchCompat switchAiAutoConnect = ViewBindings.findChildViewById(rootView, id);
      // Lookups stop at the first null, so one call reports only one missing ID even if several
      // are absent; for example, if both `switchBle` and `switchVpn` are gone, the message names
      // `switchBle` because it is checked earlier.
      if (switchAiAutoConnect == null) {
        break missingId;
      }

      id = R.id.editAiDefaultModel;
      EditText editAiDefaultModel = ViewBindings.findChildViewById(rootView, id);
      if (editAiDefaultModel == null) {
        break missingId;
      }

      id = R.id.editAiOllamaUrl;
      EditText editAiOllamaUrl = ViewBindings.findChildViewById(rootView, id);
      if (editAiOllamaUrl == null) {
        break missingId;
      }

      id = R.id.switchAiEnabled;
      SwitchCompat switchAiEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchAiEnabled == null) {
        break missingId;
      }

      // From here on, the checks run in the alphabetical order of the IDs: buttons, then text
      // fields, then the spinner, then switches.
      id = R.id.buttonBack;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      Button buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.editCellularPeers;
      EditText editCellularPeers = ViewBindings.findChildViewById(rootView, id);
      if (editCellularPeers == null) {
        break missingId;
      }

      id = R.id.editCellularRelayHost;
      EditText editCellularRelayHost = ViewBindings.findChildViewById(rootView, id);
      if (editCellularRelayHost == null) {
        break missingId;
      }

      id = R.id.editCloudRelayPassword;
      EditText editCloudRelayPassword = ViewBindings.findChildViewById(rootView, id);
      if (editCloudRelayPassword == null) {
        break missingId;
      }

      id = R.id.editCloudRelayUrl;
      EditText editCloudRelayUrl = ViewBindings.findChildViewById(rootView, id);
      if (editCloudRelayUrl == null) {
        break missingId;
      }

      id = R.id.editConnectivityHost;
      EditText editConnectivityHost = ViewBindings.findChildViewById(rootView, id);
      if (editConnectivityHost == null) {
        break missingId;
      }

      // Each text field is checked only for presence and type; an empty or hidden field still
      // passes.
      id = R.id.editJcanApiKey;
      EditText editJcanApiKey = ViewBindings.findChildViewById(rootView, id);
      if (editJcanApiKey == null) {
        break missingId;
      }

      id = R.id.editJcanServerUrl;
      EditText editJcanServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (editJcanServerUrl == null) {
        break missingId;
      }

      id = R.id.editLocationInterval;
      EditText editLocationInterval = ViewBindings.findChildViewById(rootView, id);
      if (editLocationInterval == null) {
        break missingId;
      }

      id = R.id.editNetworkId;
      EditText editNetworkId = ViewBindings.findChildViewById(rootView, id);
      if (editNetworkId == null) {
        break missingId;
      }

      id = R.id.editNetworkPassphrase;
      EditText editNetworkPassphrase = ViewBindings.findChildViewById(rootView, id);
      if (editNetworkPassphrase == null) {
        break missingId;
      }

      id = R.id.editNodeName;
      EditText editNodeName = ViewBindings.findChildViewById(rootView, id);
      if (editNodeName == null) {
        break missingId;
      }

      id = R.id.editSigmaClientPackage;
      EditText editSigmaClientPackage = ViewBindings.findChildViewById(rootView, id);
      if (editSigmaClientPackage == null) {
        break missingId;
      }

      id = R.id.editSigmaMucRoom;
      EditText editSigmaMucRoom = ViewBindings.findChildViewById(rootView, id);
      if (editSigmaMucRoom == null) {
        break missingId;
      }

      id = R.id.editSigmaServerHost;
      EditText editSigmaServerHost = ViewBindings.findChildViewById(rootView, id);
      if (editSigmaServerHost == null) {
        break missingId;
      }

      id = R.id.editSigmaXmppPassword;
      EditText editSigmaXmppPassword = ViewBindings.findChildViewById(rootView, id);
      if (editSigmaXmppPassword == null) {
        break missingId;
      }

      id = R.id.editSigmaXmppUser;
      EditText editSigmaXmppUser = ViewBindings.findChildViewById(rootView, id);
      if (editSigmaXmppUser == null) {
        break missingId;
      }

      id = R.id.editTakCallsignPrefix;
      EditText editTakCallsignPrefix = ViewBindings.findChildViewById(rootView, id);
      if (editTakCallsignPrefix == null) {
        break missingId;
      }

      id = R.id.editTakServerHost;
      EditText editTakServerHost = ViewBindings.findChildViewById(rootView, id);
      if (editTakServerHost == null) {
        break missingId;
      }

      // Found as a plain `EditText`; nothing in this lookup limits input to digits, so its content
      // stays free text until the caller parses it.
      id = R.id.editTakServerPort;
      EditText editTakServerPort = ViewBindings.findChildViewById(rootView, id);
      if (editTakServerPort == null) {
        break missingId;
      }

      // Only the `Spinner` type is required, so a `Spinner` subclass at this ID also passes the
      // assignment.
      id = R.id.spinnerPowerProfile;
      Spinner spinnerPowerProfile = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPowerProfile == null) {
        break missingId;
      }

      // The `SwitchCompat` lookups that follow need the layout to use `SwitchCompat` or a subclass
      // at these IDs; a framework `android.widget.Switch` is not one, and would throw
      // `ClassCastException` on assignment.
      id = R.id.switchAnalytics;
      SwitchCompat switchAnalytics = ViewBindings.findChildViewById(rootView, id);
      if (switchAnalytics == null) {
        break missingId;
      }

      id = R.id.switchAtCommands;
      SwitchCompat switchAtCommands = ViewBindings.findChildViewById(rootView, id);
      if (switchAtCommands == null) {
        break missingId;
      }

      id = R.id.switchAutoGateway;
      SwitchCompat switchAutoGateway = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoGateway == null) {
        break missingId;
      }

      id = R.id.switchAutoStart;
      SwitchCompat switchAutoStart = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoStart == null) {
        break missingId;
      }

      id = R.id.switchBle;
      SwitchCompat switchBle = ViewBindings.findChildViewById(rootView, id);
      if (switchBle == null) {
        break missingId;
      }

      id = R.id.switchBluetooth;
      SwitchCompat switchBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (switchBluetooth == null) {
        break missingId;
      }

      id = R.id.switchCellD2d;
      SwitchCompat switchCellD2d = ViewBindings.findChildViewById(rootView, id);
      if (switchCellD2d == null) {
        break missingId;
      }

      id = R.id.switchCellular;
      SwitchCompat switchCellular = ViewBindings.findChildViewById(rootView, id);
      if (switchCellular == null) {
        break missingId;
      }

      id = R.id.switchCellularSms;
      SwitchCompat switchCellularSms = ViewBindings.findChildViewById(rootView, id);
      if (switchCellularSms == null) {
        break missingId;
      }

      id = R.id.switchCloudRelay;
      SwitchCompat switchCloudRelay = ViewBindings.findChildViewById(rootView, id);
      if (switchCloudRelay == null) {
        break missingId;
      }

      id = R.id.switchDarkMode;
      SwitchCompat switchDarkMode = ViewBindings.findChildViewById(rootView, id);
      if (switchDarkMode == null) {
        break missingId;
      }

      id = R.id.switchDebugMode;
      SwitchCompat switchDebugMode = ViewBindings.findChildViewById(rootView, id);
      if (switchDebugMode == null) {
        break missingId;
      }

      id = R.id.switchDhcp;
      SwitchCompat switchDhcp = ViewBindings.findChildViewById(rootView, id);
      if (switchDhcp == null) {
        break missingId;
      }

      id = R.id.switchDualLayer;
      SwitchCompat switchDualLayer = ViewBindings.findChildViewById(rootView, id);
      if (switchDualLayer == null) {
        break missingId;
      }

      id = R.id.switchEncryption;
      SwitchCompat switchEncryption = ViewBindings.findChildViewById(rootView, id);
      if (switchEncryption == null) {
        break missingId;
      }

      id = R.id.switchGateway;
      SwitchCompat switchGateway = ViewBindings.findChildViewById(rootView, id);
      if (switchGateway == null) {
        break missingId;
      }

      id = R.id.switchHotspotBridge;
      SwitchCompat switchHotspotBridge = ViewBindings.findChildViewById(rootView, id);
      if (switchHotspotBridge == null) {
        break missingId;
      }

      id = R.id.switchJcanAutoRegister;
      SwitchCompat switchJcanAutoRegister = ViewBindings.findChildViewById(rootView, id);
      if (switchJcanAutoRegister == null) {
        break missingId;
      }

      id = R.id.switchLocationSharing;
      SwitchCompat switchLocationSharing = ViewBindings.findChildViewById(rootView, id);
      if (switchLocationSharing == null) {
        break missingId;
      }

      // Like every switch lookup, this checks only that the view exists, not whether it is checked
      // or enabled.
      id = R.id.switchPfs;
      SwitchCompat switchPfs = ViewBindings.findChildViewById(rootView, id);
      if (switchPfs == null) {
        break missingId;
      }

      id = R.id.switchSigmaEnabled;
      SwitchCompat switchSigmaEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchSigmaEnabled == null) {
        break missingId;
      }

      id = R.id.switchTakEnabled;
      SwitchCompat switchTakEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchTakEnabled == null) {
        break missingId;
      }

      id = R.id.switchTakTls;
      SwitchCompat switchTakTls = ViewBindings.findChildViewById(rootView, id);
      if (switchTakTls == null) {
        break missingId;
      }

      id = R.id.switchUsbEthernet;
      SwitchCompat switchUsbEthernet = ViewBindings.findChildViewById(rootView, id);
      if (switchUsbEthernet == null) {
        break missingId;
      }

      id = R.id.switchVlan;
      SwitchCompat switchVlan = ViewBindings.findChildViewById(rootView, id);
      if (switchVlan == null) {
        break missingId;
      }

      id = R.id.switchVpn;
      SwitchCompat switchVpn = ViewBindings.findChildViewById(rootView, id);
      if (switchVpn == null) {
        break missingId;
      }

      id = R.id.switchWifi;
      SwitchCompat switchWifi = ViewBindings.findChildViewById(rootView, id);
      if (switchWifi == null) {
        break missingId;
      }

      // Final check; reaching the return below means all 54 child lookups found a view.
      id = R.id.switchWifiDirect;
      SwitchCompat switchWifiDirect = ViewBindings.findChildViewById(rootView, id);
      if (switchWifiDirect == null) {
        break missingId;
      }

      // The cast assumes the given root is the `ScrollView` at the top of `activity_settings`; the
      // arguments must stay in constructor order, because same-typed positions can be swapped
      // without a compile error.
      return new ActivitySettingsBinding((ScrollView) rootView, switchAiAutoConnect, editAiDefaultModel, editAiOllamaUrl, switchAiEnabled, buttonBack, buttonSave,
          editCellularPeers, editCellularRelayHost, editCloudRelayPassword, editCloudRelayUrl,
          editConnectivityHost, editJcanApiKey, editJcanServerUrl, editLocationInterval,
          editNetworkId, editNetworkPassphrase, editNodeName, editSigmaClientPackage,
          editSigmaMucRoom, editSigmaServerHost, editSigmaXmppPassword, editSigmaXmppUser,
          editTakCallsignPrefix, editTakServerHost, editTakServerPort, spinnerPowerProfile,
          switchAnalytics, switchAtCommands, switchAutoGateway, switchAutoStart, switchBle,
          switchBluetooth, switchCellD2d, switchCellular, switchCellularSms, switchCloudRelay,
          switchDarkMode, switchDebugMode, switchDhcp, switchDualLayer, switchEncryption,
          switchGateway, switchHotspotBridge, switchJcanAutoRegister, switchLocationSharing,
          switchPfs, switchSigmaEnabled, switchTakEnabled, switchTakTls, switchUsbEthernet,
          switchVlan, switchVpn, switchWifi, switchWifiDirect);
    }
    // Reached only through a break: `id` still holds the failed lookup, and `getResourceName`
    // turns it into the full name, for example "<package>:id/switchBle", so the message points at
    // the exact view that must be present in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // Failure is thrown rather than returned as null, so callers never receive a partly filled
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
