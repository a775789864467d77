package app.mesh.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

import net.almelix.mesh.ui.CallActivity;
import net.almelix.mesh.ui.ChatActivity;
import net.almelix.mesh.ui.CommsActivity;

import net.almelix.mesh.sigma.SigmaContactEntry;

public final class CommsContactListener implements View.OnClickListener {
    public final int kind;
    public final CommsActivity activity;
    public final SigmaContactEntry contact;

    public CommsContactListener(CommsActivity commsActivity, SigmaContactEntry contact, int kind) {
        this.kind = kind;
        this.activity = commsActivity;
        this.contact = contact;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                Context context = this.activity;
                SigmaContactEntry contact = this.contact;
                if (CallActivity.callState != CallState.IDLE) {
                    Toast.makeText(context, "Call already in progress", 0).show();
                    return;
                }
                Intent intent = new Intent(context, (Class<?>) CallActivity.class);
                intent.putExtra("sigmaContactJid", contact.getJid());
                intent.putExtra("sigmaContactName", contact.getDisplayName());
                context.startActivity(intent);
                return;
            default:
                Context context2 = this.activity;
                SigmaContactEntry contact2 = this.contact;
                Intent intent2 = new Intent(context2, (Class<?>) ChatActivity.class);
                String jid = contact2.getJid();
                intent2.putExtra("peerId", "xmpp-" + jid);
                intent2.putExtra("peerName", contact2.getDisplayName());
                intent2.putExtra("conversationId", "xmpp-" + jid);
                context2.startActivity(intent2);
                return;
        }
    }
}
