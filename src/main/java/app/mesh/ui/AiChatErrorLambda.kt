package app.mesh.ui

import app.router.MeshBackgroundTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.almelix.mesh.ui.AiChatActivity

suspend fun AiChatErrorLambda(arg0: AiChatActivity, arg1: Int, arg2: Throwable) {
    withContext(Dispatchers.Main) {
        MeshBackgroundTask(5, arg0, arg2, arg1).invoke(null)
    }
}
