/*
 * Carries the suspended state of AiChatActivity.runChat between resumptions. invokeSuspend stores
 * the resumed value in result, sets the sign bit of label, and then calls runChat again with this
 * same object.
 */
package app.mesh.ui;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import net.almelix.mesh.ui.AiChatActivity;

final class AiChatContinuation2 extends ContinuationImpl {
    public int label;
    public AiChatActivity chatActivity;
    public final AiChatActivity activity;
    public Object result;
    public AiChatContinuation2(AiChatActivity aiChatActivity, ContinuationImpl continuation) {
        super(continuation);
        activity = aiChatActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        label |= Integer.MIN_VALUE;
        return activity.runChat(this);
    }
}
