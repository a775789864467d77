package app.mesh.ui;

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
                int i2 = VirtualSimManagerActivity.initMarker;
                g6.j_2.f(virtualSimManagerActivity, "this$0");
                virtualSimManagerActivity.finish();
                return;
            case 1:
                int i3 = VirtualSimManagerActivity.initMarker;
                aa.e_2 builder = new aa.e_2(virtualSimManagerActivity);
                g.d_2 alertParams = (g.d_2) builder.A;
                alertParams.d = "Deactivate vSIM?";
                alertParams.f = "Cell D2D transport will lose its virtual identity. Continue?";
                builder.f("Deactivate", new DialogActionListener(1, virtualSimManagerActivity));
                builder.e("Cancel", null);
                builder.h();
                return;
            default:
                int i4 = VirtualSimManagerActivity.initMarker;
                g6.j_2.f(virtualSimManagerActivity, "this$0");
                virtualSimManagerActivity.startActivity(new Intent(virtualSimManagerActivity, (Class<?>) ProvisioningActivity.class));
                return;
        }
    }
}
