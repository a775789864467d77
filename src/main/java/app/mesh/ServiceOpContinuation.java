/*
 * Holds fields used with ChazMeshService.deliverPayload. When invokeSuspend is called with a
 * result, it stores that result, marks resumeState and calls deliverPayload again. That call gets
 * null for its first two arguments and this object as its last.
 */
package app.mesh;

import app.settings.ChazConfig;
import session.SessionInfo;

public final class ServiceOpContinuation extends y5.c_2 {
    public String messageText;
    public ChazConfig peerState;
    public SessionInfo sessionInfo;
    public int resumeState;
    public byte[] payload;
    public Object firstArg;
    public Object secondArg;
    public Object thirdArg;
    public java.util.Iterator pendingItems;
    public net.almelix.mesh.transport.TransportProvider transportProvider;
    public Object resumeResult;
    public net.almelix.mesh.service.ChazMeshService callbackService;
    public String peerId;
    public final net.almelix.mesh.service.ChazMeshService meshService;

    public ServiceOpContinuation(net.almelix.mesh.service.ChazMeshService service, y5.c_2 completion) {
        super(completion);
        this.meshService = service;
        return;
    }

    public final Object invokeSuspend(Object result)
    {
        this.resumeResult = result;
        // -2147483648 is Integer.MIN_VALUE, so this sets only the sign bit and keeps the lower 31
        // bits of resumeState.
        this.resumeState = (this.resumeState | -2147483648);
        return this.meshService.deliverPayload(null, null, this);
    }
}
