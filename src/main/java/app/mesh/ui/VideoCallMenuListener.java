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

    public VideoCallMenuListener(VideoCallActivity videoCallActivity, int kind) {
        this.kind = kind;
        this.activity = videoCallActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                VideoCallActivity videoCallActivity = this.activity;
                if (videoCallActivity.callState != CallState.IDLE) {
                    videoCallActivity.endCall();
                }
                videoCallActivity.finish();
                return;
            case 1:
                VideoCallActivity videoCallActivity2 = this.activity;
                ChazMeshService meshService = videoCallActivity2.meshService;
                MeshRouter router = meshService != null ? meshService.router : null;
                if (router == null) {
                    videoCallActivity2.showStatus("Mesh service not available");
                    return;
                }
                Map peers = router.getDirectPeers();
                if (peers.isEmpty()) {
                    videoCallActivity2.showStatus("No peers connected");
                    return;
                }
                List peerIds = new ArrayList(peers.keySet());
                Iterable iterable = (Iterable) peerIds;
                ArrayList arrayList = new ArrayList();
                for (Object obj : iterable) {
                    Object peer = peers.get((String) obj);
                    Intrinsics.checkNotNull(peer);
                    DirectPeerInfo directPeerInfo = (DirectPeerInfo) peer;
                    arrayList.add(directPeerInfo.getPeerName() + " (" + directPeerInfo.getTransportType().getDisplayName() + ")");
                }
                String[] labels = (String[]) arrayList.toArray(new String[0]);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(videoCallActivity2);
                dialogBuilder.setTitle("Select Peer to Video Call");
                CharSequence[] items = (CharSequence[]) labels;
                DialogClickHandler clickHandler = new DialogClickHandler(peerIds, peers, videoCallActivity2, 3);
                dialogBuilder.setItems(items, clickHandler);
                dialogBuilder.setNegativeButton("Cancel", null);
                dialogBuilder.show();
                return;
            case 2:
                VideoCallActivity videoCallActivity3 = this.activity;
                videoCallActivity3.endCall();
                return;
            case 3:
                VideoCallActivity videoCallActivity4 = this.activity;
                boolean wasMuted = videoCallActivity4.muted;
                videoCallActivity4.muted = !wasMuted;
                ActivityVideoCallBinding binding = videoCallActivity4.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                binding.buttonMute.setText(wasMuted ? "MUTE" : "UNMUTE");
                videoCallActivity4.showStatus(videoCallActivity4.muted ? "Muted" : "Video call with " + (videoCallActivity4.remotePeerName != null ? videoCallActivity4.remotePeerName : videoCallActivity4.remotePeerId != null ? videoCallActivity4.remotePeerId : "?"));
                return;
            default:
                VideoCallActivity videoCallActivity5 = this.activity;
                videoCallActivity5.cameraSelector = Intrinsics.areEqual(videoCallActivity5.cameraSelector, CameraSelector.DEFAULT_FRONT_CAMERA) ? CameraSelector.DEFAULT_BACK_CAMERA : CameraSelector.DEFAULT_FRONT_CAMERA;
                videoCallActivity5.startCamera();
                Log.i("CHAZ-VideoCall", "Camera flipped to " + (Intrinsics.areEqual(videoCallActivity5.cameraSelector, CameraSelector.DEFAULT_FRONT_CAMERA) ? "FRONT" : "BACK"));
                return;
        }
    }
}
