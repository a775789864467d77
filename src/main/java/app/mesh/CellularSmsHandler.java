package app.mesh;

import net.almelix.mesh.transport.cellular.CellularTransport;

public final class CellularSmsHandler implements f6.p_2 {

    public final int handlerId;
    public final CellularTransport transport;

    public CellularSmsHandler(CellularTransport transport, int handlerId) {
        this.handlerId = handlerId;
        this.transport = transport;
    }

    @Override
    public Object invoke(Object input1, Object input2) {
        s5.i result = s5.i.a;
        switch (handlerId) {

            case 0: {
                String senderPhone = (String) input1;
                String body = (String) input2;
                transport.handleIncomingSms(senderPhone, body);
                return result;
            }

            default: {
                String peerId = (String) input1;
                byte[] data = (byte[]) input2;
                return CellularTransport.dispatchData(transport, peerId, data);
            }
        }
    }
}
