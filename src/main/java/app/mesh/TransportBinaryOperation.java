package app.mesh;

import android.telephony.SmsManager;
import android.util.Log;

import net.almelix.mesh.transport.ble.BleTransport;
import net.almelix.mesh.transport.ble.BleTransport$connectToPeripheral$gattCallback$1;
import net.almelix.mesh.transport.bluetooth.BluetoothTransport;

public final class TransportBinaryOperation implements f6.p_2 {
    public final int transportId;

    public TransportBinaryOperation(int transportId) {
        this.transportId = transportId;
    }

    @Override
    public Object invoke(Object input1, Object input2) {
        s5.i result = s5.i.a;
        switch (transportId) {
            case 0: {
                String phoneNumber = (String) input1;
                String text = (String) input2;
                try {
                    SmsManager.getDefault().sendTextMessage(phoneNumber, null, text, null, null);
                    Log.i("CHAZ-CellD2D", "D2D SMS sent to " + phoneNumber);
                } catch (Exception e) {
                    Log.e("CHAZ-CellD2D", "D2D SMS send failed: " + e.getMessage());
                }
                return result;
            }

            case 1: {
                String peerId = (String) input1;
                String text = (String) input2;
                try {
                    SmsManager.getDefault().sendTextMessage(peerId, null, text, null, null);
                    Log.i("CHAZ-Cellular", "SMS beacon sent to " + peerId);
                } catch (Exception e) {
                    Log.e("CHAZ-Cellular", "SMS send failed: " + e.getMessage());
                }
                return result;
            }

            case 2:
                return BleTransport.combineCounts((Integer) input1, (Integer) input2);

            case 3:
                return BleTransport.combineStates((Integer) input1, (Integer) input2);

            case 4:
                return BleTransport$connectToPeripheral$gattCallback$1.combineStates((Integer) input1, (Integer) input2);

            default:
                return BluetoothTransport.combineCounts((Integer) input1, (Integer) input2);
        }
    }
}
