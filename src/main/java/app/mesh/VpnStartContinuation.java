/*
 * Coroutine frame for ChazVpnService.statsLoop. It carries the service, a saved service field, a
 * label and the last resumed value. On resumption, invokeSuspend stores the value, marks the label
 * and calls statsLoop again with this frame.
 */
package app.mesh;

import app.lambdas.ContinuationFrame;

import net.almelix.mesh.service.ChazVpnService;

public final class VpnStartContinuation extends ContinuationFrame {

    public final ChazVpnService service;

    public ChazVpnService savedService;

    public int label;

    public Object result;

    public VpnStartContinuation(ChazVpnService chazVpnService, ContinuationFrame completion) {
        super(completion);
        this.service = chazVpnService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // The value is stored before re-entry so that statsLoop can read it from the frame it is
        // given.
        this.result = obj;
        // The sign bit marks a resumed call before re-entering the suspended loop.
        this.label |= Integer.MIN_VALUE;
        return ChazVpnService.statsLoop(this.service, this);
    }
}
