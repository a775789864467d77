package app.mesh.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import net.almelix.mesh.transport.TransportType;
import net.almelix.mesh.ui.TransportTestActivity;

public final class TransportButtonListener implements View.OnClickListener {
    public final int kind;
    public final TransportTestActivity activity;

    public TransportButtonListener(TransportTestActivity transportTestActivity, int kind) {
        this.kind = kind;
        this.activity = transportTestActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                TransportTestActivity transportTestActivity = this.activity;
                transportTestActivity.finish();
                return;
            case 1:
                TransportTestActivity transportTestActivity2 = this.activity;
                transportTestActivity2.runTest(TransportType.WIFI_DIRECT);
                return;
            case 2:
                TransportTestActivity transportTestActivity3 = this.activity;
                transportTestActivity3.runTest(TransportType.BLUETOOTH);
                return;
            case 3:
                TransportTestActivity transportTestActivity4 = this.activity;
                transportTestActivity4.runTest(TransportType.LAN);
                return;
            default:
                TransportTestActivity transportTestActivity5 = this.activity;
                transportTestActivity5.runTest(TransportType.LAN);
                transportTestActivity5.runTest(TransportType.WIFI_DIRECT);
                transportTestActivity5.runTest(TransportType.BLUETOOTH);
                transportTestActivity5.runTest(TransportType.BLE);
                transportTestActivity5.runTest(TransportType.USB_ETHERNET);
                transportTestActivity5.runTest(TransportType.CELL_D2D);
                transportTestActivity5.runTest(TransportType.CELLULAR);
                transportTestActivity5.runTest(TransportType.CLOUD_RELAY);
                return;
        }
    }
}
