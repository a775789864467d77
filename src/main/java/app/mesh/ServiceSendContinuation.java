/*
 * Works the same way for sendToAnyTransport. invokeSuspend saves the result, sets the sign bit of
 * resumeState and calls sendToAnyTransport(null, null, this), while pendingPeers, peerId and
 * payload are kept between calls.
 */
package app.mesh;

import java.util.Iterator;

import net.almelix.mesh.service.ChazMeshService;

public final class ServiceSendContinuation extends y5.c_2 {
    public Iterator pendingPeers;
    public Object resumeResult;
    public int resumeState;
    public String peerId;
    public byte[] payload;
    public final ChazMeshService meshService;

    public ServiceSendContinuation(ChazMeshService service, y5.c_2 cont) {
        super(cont);
        meshService = service;
    }

    public final Object invokeSuspend(Object result) {
        resumeResult = result;
        resumeState |= -2147483648;
        return meshService.sendToAnyTransport(null, null, this);
    }
}
