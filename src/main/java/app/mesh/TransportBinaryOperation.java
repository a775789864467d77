/*
 * Groups two-argument operations by kind. Kinds 0 and 1 send a text SMS through the default
 * SmsManager, logging under the D2D and cellular tags respectively. Kinds 2 onward add two
 * Integers. The send branches catch any Exception, log it and return Unit, so callers cannot see
 * whether sending failed.
 */
package app.mesh;

import android.telephony.SmsManager;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TransportBinaryOperation implements Function2<Object, Object, Object> {
    public final int kind;

    public TransportBinaryOperation(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object input1, Object input2) {
        Unit result = Unit.INSTANCE;
        switch (kind) {
            case 0: {
                String phoneNumber = (String) input1;
                String text = (String) input2;
                try {
                    // A null service-center address uses the default, and null sent and delivery
                    // intents mean no status callbacks come back.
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
                    // input1 is used directly as the destination address.
                    SmsManager.getDefault().sendTextMessage(peerId, null, text, null, null);
                    Log.i("CHAZ-Cellular", "SMS beacon sent to " + peerId);
                } catch (Exception e) {
                    Log.e("CHAZ-Cellular", "SMS send failed: " + e.getMessage());
                }
                return result;
            }

            // 2-5: the transports' failure-count merges, { old, new -> old + new }
            case 2:
                // Unboxing throws NullPointerException if either value is null, and sums wrap, so
                // Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE. Example: 2 and 3 give 5.
                return (Integer) input1 + (Integer) input2;

            case 3:
                return (Integer) input1 + (Integer) input2;

            case 4:
                return (Integer) input1 + (Integer) input2;

            default:
                return (Integer) input1 + (Integer) input2;
        }
    }
}
