/*
 * Serves three buttons of VirtualSimManagerActivity with one click listener, chosen by kind: 0
 * closes the screen, 1 asks for confirmation before deactivating, and any other value opens
 * ProvisioningActivity.
 */
package app.mesh.ui;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import net.almelix.mesh.ui.ProvisioningActivity;
import net.almelix.mesh.ui.VirtualSimManagerActivity;

public final class VirtualSimClickListener implements View.OnClickListener {

    public final int kind;
    public final VirtualSimManagerActivity activity;

    public VirtualSimClickListener(VirtualSimManagerActivity virtualSimManagerActivity, int kind) {
        this.kind = kind;
        activity = virtualSimManagerActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.finish();
                return;
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Deactivate vSIM?");
                builder.setMessage("Cell D2D transport will lose its virtual identity. Continue?");
                // Only the positive button acts, through DialogActionListener kind 1. Cancel has
                // no listener, so it just dismisses the dialog.
                builder.setPositiveButton("Deactivate", new DialogActionListener(1, activity));
                builder.setNegativeButton("Cancel", null);
                builder.show();
                return;
            default:
                activity.startActivity(new Intent(activity, (Class<?>) ProvisioningActivity.class));
                return;
        }
    }
}
