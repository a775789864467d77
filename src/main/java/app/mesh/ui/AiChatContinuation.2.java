package app.mesh.ui;

import net.almelix.mesh.ui.AiChatActivity;

final class AiChatContinuation2 extends y5.c_2 {
    public int label;
    public AiChatActivity chatActivity;
    public final AiChatActivity activity;
    public Object result;
    public AiChatContinuation2(AiChatActivity aiChatActivity, y5.c_2 continuation) {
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
