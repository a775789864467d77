/*
 * Writes each checkbox toggle of a multi-choice dialog into the array given at construction, which
 * the caller keeps and reads later. The which index must lie within that array.
 */
package app.mesh.ui;

import android.content.DialogInterface;

import net.almelix.mesh.ui.ConversationListActivity;

public final class SelectionChangeListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checkedItems;
    public SelectionChangeListener( boolean[] items) {
        checkedItems = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean checked) {
        checkedItems[which] = checked;
    }
}
