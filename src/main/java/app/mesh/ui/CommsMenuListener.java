/*
 * Dispatches CommsActivity button clicks by kind: 0 closes the screen, 1 opens the conversation
 * list, 2 the voice call screen, 3 the video call screen, and any other kind the remote access
 * screen. Cases 2 and 3 both read the shared CallActivity.callState but treat an active call
 * differently.
 */
package app.mesh.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import net.almelix.mesh.ui.CallActivity;
import net.almelix.mesh.ui.CommsActivity;
import net.almelix.mesh.ui.ConversationListActivity;
import net.almelix.mesh.ui.RemoteAccessActivity;
import net.almelix.mesh.ui.VideoCallActivity;

public final class CommsMenuListener implements View.OnClickListener {
    public final int kind;
    public final CommsActivity activity;

    public CommsMenuListener(CommsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.startActivity(new Intent(activity, (Class<?>) ConversationListActivity.class));
                return;
            case 2:
                // While a call is active, this only warns with the active peer's name;
                // CallActivity is still started afterwards.
                if (CallActivity.callState != CallState.IDLE) {
                    Toast.makeText(activity, "Call already in progress with " + CallActivity.activePeerName, Toast.LENGTH_SHORT).show();
                }
                activity.startActivity(new Intent(activity, (Class<?>) CallActivity.class));
                return;
            case 3:
                // Unlike case 2, a video call is refused outright while the voice call state is
                // not IDLE.
                if (CallActivity.callState != CallState.IDLE) {
                    Toast.makeText(activity, "Voice call in progress — end it first", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    activity.startActivity(new Intent(activity, (Class<?>) VideoCallActivity.class));
                    return;
                }
            default:
                activity.startActivity(new Intent(activity, (Class<?>) RemoteAccessActivity.class));
                return;
        }
    }
}
