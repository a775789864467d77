package app.mesh.ui;

import net.almelix.mesh.ui.AiChatActivity;

public final class AiChatContinuation extends y5.c_2 {
    public int label;
    public AiChatActivity chatActivity;
    public final AiChatActivity activity;
    public Object result;
    public AiChatContinuation(AiChatActivity aiChatActivity, y5.c_2 continuation) {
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
