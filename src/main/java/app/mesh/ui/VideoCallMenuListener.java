/*
 * Dispatches VideoCallActivity button clicks by kind: 0 ends any active call and closes the
 * screen, 1 lets the user pick a directly connected mesh peer to call, 2 ends the call, 3 toggles
 * mute, and any other kind switches between front and back camera. The peer picker reads the
 * router of the activity's mesh service and hands the selection to DialogClickHandler mode 3.
 */
package app.mesh.ui;

import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.almelix.mesh.service.ChazMeshService;
import net.almelix.mesh.ui.VideoCallActivity;

import net.almelix.mesh.routing.MeshRouter;
import net.almelix.mesh.routing.MeshRouter.DirectPeerInfo;
import net.almelix.mesh.databinding.ActivityVideoCallBinding;
import androidx.camera.core.CameraSelector;


import kotlin.jvm.internal.Intrinsics;

public final class VideoCallMenuListener implements View.OnClickListener {
    public final int kind;
    public final VideoCallActivity activity;

    public VideoCallMenuListener(VideoCallActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // endCall runs only when callState is not IDLE, while finish runs in every case.
                if (activity.callState != CallState.IDLE) {
                    activity.endCall();
                }
                activity.finish();
                return;
            case 1:
                ChazMeshService meshService = activity.meshService;
                // A missing service or router and an empty peer map each end with a status message
                // instead of a dialog.
                MeshRouter router = meshService != null ? meshService.router : null;
                if (router == null) {
                    activity.showStatus("Mesh service not available");
                    return;
                }
                Map peers = router.getDirectPeers();
                if (peers.isEmpty()) {
                    activity.showStatus("No peers connected");
                    return;
                }
                // peerIds fixes one key order and the labels are built in that order, so dialog
                // item i matches peerIds index i when DialogClickHandler receives the list and the
                // map.
                List peerIds = new ArrayList(peers.keySet());
                ArrayList labelList = new ArrayList();
                for (Object peerId : peerIds) {
                    Object peer = peers.get((String) peerId);
                    Intrinsics.checkNotNull(peer);
                    DirectPeerInfo directPeerInfo = (DirectPeerInfo) peer;
                    // Each label reads the peer name, then the transport's display name in
                    // parentheses.
                    labelList.add(directPeerInfo.getPeerName() + " (" + directPeerInfo.getTransportType().getDisplayName() + ")");
                }
                String[] labels = (String[]) labelList.toArray(new String[0]);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setTitle("Select Peer to Video Call");
                DialogClickHandler clickHandler = new DialogClickHandler(peerIds, peers, activity, 3);
                dialogBuilder.setItems(labels, clickHandler);
                dialogBuilder.setNegativeButton("Cancel", null);
                dialogBuilder.show();
                return;
            case 2:
                activity.endCall();
                return;
            case 3:
                boolean wasMuted = activity.muted;
                activity.muted = !wasMuted;
                ActivityVideoCallBinding binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // The button shows the action now available: after unmuting it reads MUTE, after
                // muting UNMUTE.
                binding.buttonMute.setText(wasMuted ? "MUTE" : "UNMUTE");
                // When unmuted, the status names the peer by remotePeerName, else remotePeerId,
                // else a question mark.
                activity.showStatus(activity.muted ? "Muted" : "Video call with " + (activity.remotePeerName != null ? activity.remotePeerName : activity.remotePeerId != null ? activity.remotePeerId : "?"));
                return;
            default:
                // Only the default front selector maps to back; any other selector, including
                // back, maps to front. startCamera is then called with the new selector already
                // stored.
                activity.cameraSelector = Intrinsics.areEqual(activity.cameraSelector, CameraSelector.DEFAULT_FRONT_CAMERA) ? CameraSelector.DEFAULT_BACK_CAMERA : CameraSelector.DEFAULT_FRONT_CAMERA;
                activity.startCamera();
                Log.i("CHAZ-VideoCall", "Camera flipped to " + (Intrinsics.areEqual(activity.cameraSelector, CameraSelector.DEFAULT_FRONT_CAMERA) ? "FRONT" : "BACK"));
                return;
        }
    }
}
