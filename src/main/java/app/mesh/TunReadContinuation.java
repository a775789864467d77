/*
 * Coroutine frame for ChazVpnService.readTunLoop. It holds the service together with fields for a
 * stream, a buffer and a saved service that persist between suspensions. On resumption,
 * invokeSuspend records the incoming value, marks the label and re-enters readTunLoop with this
 * same frame.
 */
package app.mesh;

import java.io.FileInputStream;

import app.lambdas.ContinuationFrame;

import net.almelix.mesh.service.ChazVpnService;

public final class TunReadContinuation extends ContinuationFrame {

    public final ChazVpnService service;

    public ChazVpnService savedService;

    public FileInputStream inputStream;

    public byte[] buffer;

    public int label;

    public Object result;

    public TunReadContinuation(ChazVpnService chazVpnService, ContinuationFrame completion) {
        super(completion);
        this.service = chazVpnService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // The value is stored before re-entry so that readTunLoop can read it from the frame it is
        // given.
        this.result = obj;
        // The sign bit marks a resumed call before re-entering the suspended loop.
        this.label |= Integer.MIN_VALUE;
        return ChazVpnService.readTunLoop(this.service, this);
    }
}
