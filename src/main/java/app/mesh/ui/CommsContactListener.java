/*
 * Click handler for one contact row in CommsActivity, chosen by kind: kind 0 starts a voice call
 * to the contact, and any other kind opens a chat with it. Both hand the contact's jid and display
 * name to the target screen as Intent extras.
 */
package app.mesh.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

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
                // Only one call at a time: while the shared CallActivity.callState is anything but
                // IDLE, the click shows a toast and opens nothing.
                if (CallActivity.callState != CallState.IDLE) {
                    Toast.makeText(activity, "Call already in progress", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(activity, (Class<?>) CallActivity.class);
                intent.putExtra("sigmaContactJid", contact.getJid());
                intent.putExtra("sigmaContactName", contact.getDisplayName());
                activity.startActivity(intent);
                return;
            default:
                Intent intent2 = new Intent(activity, (Class<?>) ChatActivity.class);
                // Both peerId and conversationId get the same xmpp- prefix, so a jid j maps to
                // peer xmpp-j and conversation xmpp-j.
                String jid = contact.getJid();
                intent2.putExtra("peerId", "xmpp-" + jid);
                intent2.putExtra("peerName", contact.getDisplayName());
                intent2.putExtra("conversationId", "xmpp-" + jid);
                activity.startActivity(intent2);
                return;
        }
    }
}
