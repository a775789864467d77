/*
 * Holds a buffer, a byte count, a stream, a session and zone for TcpTunnelManager.readFromSocket,
 * plus resumeResult. invokeSuspend stores the result, sets the sign bit of resumeState and calls
 * readFromSocket(null, this).
 */
package app.mesh;

import java.io.InputStream;

public final class TunnelReadContinuation extends y5.c_2 {

    public byte[] buffer;
    public int bytesRead;
    public InputStream inputStream;
    public Object resumeResult;
    public int resumeState;
    public TunnelSession session;
    public TcpTunnelManager zone;
    public final TcpTunnelManager tunnelManager;

    public TunnelReadContinuation(TcpTunnelManager manager, y5.c_2 completion) {
        super(completion);
        this.tunnelManager = manager;
        return;
    }

    public final Object invokeSuspend(Object result)
    {
        this.resumeResult = result;
        this.resumeState = (this.resumeState | -2147483648);
        return this.tunnelManager.readFromSocket(null, this);
    }
}
