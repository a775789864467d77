/*
 * Handles spinner selections by kind. Only kind 0 acts: it passes the chosen model name to the
 * AiChatActivity's assistant.
 */
package app.mesh.ui;

import android.view.View;
import android.widget.AdapterView;

import app.ai.AiAssistant;
import net.almelix.mesh.ui.AiChatActivity;

public final class ItemSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object activity;
    public ItemSelectionListener(int kind, Object screen) {
        this.kind = kind;
        activity = screen;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        switch (kind) {
            case 0:
                AiChatActivity aiChatActivity = (AiChatActivity) activity;
                AiAssistant aiAssistant = aiChatActivity.aiAssistant;
                if (aiAssistant != null) {
                    // The selected position indexes modelNames directly, so that list must be in
                    // the same order as the spinner's items. With no assistant, the selection is
                    // ignored.
                    String model = (String) aiChatActivity.modelNames.get(position);
                    aiAssistant.setSelectedModel(model);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Clearing the selection leaves the assistant's model as it was.
     */
    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
