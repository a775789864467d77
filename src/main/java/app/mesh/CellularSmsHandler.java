/*
 * Adapts two-argument callbacks to a CellularTransport, with kind choosing the route. Kind 0
 * treats the pair as an incoming SMS sender and body for handleIncomingSms. Every other kind
 * treats it as a peer id and a byte payload for the static dispatchData. Both routes return Unit.
 */
package app.mesh;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import net.almelix.mesh.transport.cellular.CellularTransport;

public final class CellularSmsHandler implements Function2<Object, Object, Object> {

    /**
     * Fixed at construction; any value other than 0 takes the data route.
     */
    public final int kind;
    public final CellularTransport transport;

    public CellularSmsHandler(CellularTransport transport, int kind) {
        this.kind = kind;
        this.transport = transport;
    }

    @Override
    public Object invoke(Object input1, Object input2) {
        Unit result = Unit.INSTANCE;
        switch (kind) {

            case 0: {
                // These casts throw ClassCastException if the caller's argument types do not match
                // what the kind expects.
                String senderPhone = (String) input1;
                String body = (String) input2;
                transport.handleIncomingSms(senderPhone, body);
                return result;
            }

            default: {
                String peerId = (String) input1;
                byte[] data = (byte[]) input2;
                CellularTransport.dispatchData(transport, peerId, data);
                return result;
            }
        }
    }
}
