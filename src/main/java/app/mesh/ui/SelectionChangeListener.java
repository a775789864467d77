package app.mesh.ui;

import android.content.DialogInterface;

import net.almelix.mesh.ui.ConversationListActivity;

public final class SelectionChangeListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] $selectedTypes;
    public SelectionChangeListener( boolean[] zArr) {
        $selectedTypes = zArr;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean checked) {
        $selectedTypes[which] = checked;
    }
}
