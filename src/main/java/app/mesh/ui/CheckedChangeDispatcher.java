/*
 * Routes checked-state changes from a switch to its owner, chosen by kind: kind 0 treats the owner
 * as an AiChatActivity and enables or disables its assistant to match the switch, and any other
 * kind ignores the event.
 */
package app.mesh.ui;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import app.ai.AiAssistant;

import kotlin.jvm.internal.Intrinsics;

import net.almelix.mesh.ui.AiChatActivity;

public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final KeyEvent.Callback owner;

    public CheckedChangeDispatcher(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.owner = callback;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0:
                AiChatActivity aiChatActivity = (AiChatActivity) this.owner;
                // If aiAssistant has not been set yet, throwUninitializedPropertyAccessException
                // always throws; the throw null after it only satisfies Java's flow checks.
                AiAssistant assistant = aiChatActivity.aiAssistant;
                if (assistant != null) {
                    assistant.setEnabled(isChecked);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("aiAssistant");
                    throw null;
                }
            default:
                return;
        }
    }
}
