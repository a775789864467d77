/*
 * Holds the state of one suspended AiChatActivity.runSuspended call: on resume, invokeSuspend
 * stores the result, sets the top bit of label and passes this object back into runSuspended.
 */
package app.mesh.ui;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import net.almelix.mesh.ui.AiChatActivity;

public final class AiChatContinuation extends ContinuationImpl {

    public Object result;
    public AiChatActivity savedActivity;
    public int label;

    public final AiChatActivity owner;

    public AiChatContinuation(AiChatActivity aiChatActivity, ContinuationImpl continuation) {
        super(continuation);
        this.owner = aiChatActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return AiChatActivity.runSuspended(this.owner, this);
    }
}
