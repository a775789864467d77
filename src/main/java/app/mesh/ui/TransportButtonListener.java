/*
 * Dispatches TransportTestActivity button clicks by kind: 0 closes the screen, 1 to 3 run a single
 * transport test (Wi-Fi Direct, Bluetooth, LAN), and any other kind requests a test of all eight
 * transport types.
 */
package app.mesh.ui;

import android.view.View;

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
                activity.finish();
                return;
            case 1:
                activity.runTest(TransportType.WIFI_DIRECT);
                return;
            case 2:
                activity.runTest(TransportType.BLUETOOTH);
                return;
            case 3:
                activity.runTest(TransportType.LAN);
                return;
            default:
                // The run-all order starts with LAN and ends with CLOUD_RELAY; whether these tests
                // overlap depends on how runTest schedules its work.
                activity.runTest(TransportType.LAN);
                activity.runTest(TransportType.WIFI_DIRECT);
                activity.runTest(TransportType.BLUETOOTH);
                activity.runTest(TransportType.BLE);
                activity.runTest(TransportType.USB_ETHERNET);
                activity.runTest(TransportType.CELL_D2D);
                activity.runTest(TransportType.CELLULAR);
                activity.runTest(TransportType.CLOUD_RELAY);
                return;
        }
    }
}
