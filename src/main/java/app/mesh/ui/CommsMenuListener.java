package app.mesh.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

import net.almelix.mesh.ui.CallActivity;
import net.almelix.mesh.ui.CommsActivity;
import net.almelix.mesh.ui.ConversationListActivity;
import net.almelix.mesh.ui.RemoteAccessActivity;
import net.almelix.mesh.ui.VideoCallActivity;

public final class CommsMenuListener implements View.OnClickListener {
    public final int kind;
    public final CommsActivity activity;

    public CommsMenuListener(CommsActivity commsActivity, int kind) {
        this.kind = kind;
        this.activity = commsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                CommsActivity commsActivity = this.activity;
                commsActivity.finish();
                return;
            case 1:
                CommsActivity commsActivity2 = this.activity;
                commsActivity2.startActivity(new Intent(commsActivity2, (Class<?>) ConversationListActivity.class));
                return;
            case 2:
                Context context = this.activity;
                if (CallActivity.callState != CallState.IDLE) {
                    Toast.makeText(context, "Call already in progress with " + CallActivity.activePeerName, 0).show();
                }
                context.startActivity(new Intent(context, (Class<?>) CallActivity.class));
                return;
            case 3:
                Context context2 = this.activity;
                if (CallActivity.callState != CallState.IDLE) {
                    Toast.makeText(context2, "Voice call in progress — end it first", 0).show();
                    return;
                } else {
                    context2.startActivity(new Intent(context2, (Class<?>) VideoCallActivity.class));
                    return;
                }
            default:
                CommsActivity commsActivity3 = this.activity;
                commsActivity3.startActivity(new Intent(commsActivity3, (Class<?>) RemoteAccessActivity.class));
                return;
        }
    }
}
