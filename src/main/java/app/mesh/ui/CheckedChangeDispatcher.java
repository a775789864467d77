package app.mesh.ui;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

import app.ai.AiAssistant;

import kotlin.jvm.internal.Intrinsics;

import net.almelix.mesh.ui.AiChatActivity;

public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
    public final int action;
    public final KeyEvent.Callback owner;

    public CheckedChangeDispatcher(KeyEvent.Callback callback, int action) {
        this.action = action;
        this.owner = callback;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
        switch (this.action) {
            case 0:
                AiChatActivity aiChatActivity = (AiChatActivity) this.owner;
                int marker = AiChatActivity.INIT_MARKER;
                Intrinsics.checkNotNullParameter(aiChatActivity, "this$0");
                AiAssistant assistant = aiChatActivity.aiAssistant;
                if (assistant != null) {
                    assistant.enabled = isChecked;
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("aiAssistant");
                    throw null;
                }
            default:
                Chip chip = (Chip) this.owner;
                onCheckedChangeListener = chip.Q;
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(compoundButton, isChecked);
                    return;
                }
                return;
        }
    }
}
