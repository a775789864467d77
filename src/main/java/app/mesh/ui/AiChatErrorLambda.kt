/*
 * Switches to the main thread, then builds a MeshBackgroundTask from 5, the activity, the error
 * and the index, and invokes it with null.
 */
package app.mesh.ui

import app.router.MeshBackgroundTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.almelix.mesh.ui.AiChatActivity

suspend fun AiChatErrorLambda(activity: AiChatActivity, index: Int, error: Throwable) {
    withContext(Dispatchers.Main) {
        MeshBackgroundTask(5, activity, error, index).invoke(null)
    }
}
