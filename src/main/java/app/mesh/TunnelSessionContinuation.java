/*
 * Pairs with TcpTunnelManager.openTunnel. invokeSuspend saves the result, sets the sign bit of
 * resumeState and calls the static openTunnel with the manager, null, null, 0 and this object.
 */
package app.mesh;

public final class TunnelSessionContinuation extends y5.c_2 {

    public Object resumeResult;
    public int resumeState;
    public String sessionId;
    public TunnelSession session;
    public TcpTunnelManager zone;
    public final TcpTunnelManager tunnelManager;

    public TunnelSessionContinuation(TcpTunnelManager manager, y5.c_2 completion) {
        super(completion);
        this.tunnelManager = manager;
        return;
    }

    public final Object invokeSuspend(Object result)
    {
        this.resumeResult = result;
        this.resumeState = (this.resumeState | -2147483648);
        return TcpTunnelManager.openTunnel(this.tunnelManager, null, null, 0, this);
    }
}
