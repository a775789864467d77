package app.mesh.ui;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import net.almelix.mesh.ui.ProvisioningActivity;
import net.almelix.mesh.ui.VirtualSimManagerActivity;

public final class VirtualSimClickListener implements View.OnClickListener {

    public final int $r8$classId;
    public final VirtualSimManagerActivity activity;

    public VirtualSimClickListener(VirtualSimManagerActivity virtualSimManagerActivity, int i) {
        this.$r8$classId = i;
        activity = virtualSimManagerActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.$r8$classId;
        VirtualSimManagerActivity virtualSimManagerActivity = activity;
        switch (i) {
            case 0:
                virtualSimManagerActivity.finish();
                return;
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(virtualSimManagerActivity);
                builder.setTitle("Deactivate vSIM?");
                builder.setMessage("Cell D2D transport will lose its virtual identity. Continue?");
                builder.setPositiveButton("Deactivate", new DialogActionListener(1, virtualSimManagerActivity));
                builder.setNegativeButton("Cancel", null);
                builder.show();
                return;
            default:
                virtualSimManagerActivity.startActivity(new Intent(virtualSimManagerActivity, (Class<?>) ProvisioningActivity.class));
                return;
        }
    }
}
