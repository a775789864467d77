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

public final class ActivityCellularBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddPeer;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnSendBeacon;

  @NonNull
  public final EditText editPeerPhone;

  @NonNull
  public final TextView textCellularIp;

  @NonNull
  public final TextView textCellularStatus;

  @NonNull
  public final TextView textPeerList;

  @NonNull
  public final TextView textRelayStatus;

  @NonNull
  public final TextView textSignalInfo;

  private ActivityCellularBinding(@NonNull LinearLayout rootView, @NonNull Button btnAddPeer,
      @NonNull Button btnBack, @NonNull Button btnSendBeacon, @NonNull EditText editPeerPhone,
      @NonNull TextView textCellularIp, @NonNull TextView textCellularStatus,
      @NonNull TextView textPeerList, @NonNull TextView textRelayStatus,
      @NonNull TextView textSignalInfo) {
    this.rootView = rootView;
    this.btnAddPeer = btnAddPeer;
    this.btnBack = btnBack;
    this.btnSendBeacon = btnSendBeacon;
    this.editPeerPhone = editPeerPhone;
    this.textCellularIp = textCellularIp;
    this.textCellularStatus = textCellularStatus;
    this.textPeerList = textPeerList;
    this.textRelayStatus = textRelayStatus;
    this.textSignalInfo = textSignalInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCellularBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCellularBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_cellular, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCellularBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnAddPeer;
      Button btnAddPeer = ViewBindings.findChildViewById(rootView, id);
      if (btnAddPeer == null) {
        break missingId;
      }

      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSendBeacon;
      Button btnSendBeacon = ViewBindings.findChildViewById(rootView, id);
      if (btnSendBeacon == null) {
        break missingId;
      }

      id = R.id.editPeerPhone;
      EditText editPeerPhone = ViewBindings.findChildViewById(rootView, id);
      if (editPeerPhone == null) {
        break missingId;
      }

      id = R.id.textCellularIp;
      TextView textCellularIp = ViewBindings.findChildViewById(rootView, id);
      if (textCellularIp == null) {
        break missingId;
      }

      id = R.id.textCellularStatus;
      TextView textCellularStatus = ViewBindings.findChildViewById(rootView, id);
      if (textCellularStatus == null) {
        break missingId;
      }

      id = R.id.textPeerList;
      TextView textPeerList = ViewBindings.findChildViewById(rootView, id);
      if (textPeerList == null) {
        break missingId;
      }

      id = R.id.textRelayStatus;
      TextView textRelayStatus = ViewBindings.findChildViewById(rootView, id);
      if (textRelayStatus == null) {
        break missingId;
      }

      id = R.id.textSignalInfo;
      TextView textSignalInfo = ViewBindings.findChildViewById(rootView, id);
      if (textSignalInfo == null) {
        break missingId;
      }

      return new ActivityCellularBinding((LinearLayout) rootView, btnAddPeer, btnBack,
          btnSendBeacon, editPeerPhone, textCellularIp, textCellularStatus, textPeerList,
          textRelayStatus, textSignalInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
