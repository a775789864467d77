/*
 * Waits for the mesh service to be bound, then sends the call offer on the main thread.
 */
package app.mesh.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.almelix.mesh.ui.CallActivity

suspend fun awaitCallService(activity: CallActivity, peerId: String, callId: String, kind: Int) {
    // Poll until the mesh service has been bound.
    while (true) {
        // Polls every 100 ms with no timeout, so this suspends until the service appears or the
        // coroutine is cancelled.
        if (activity.meshService != null) break
        delay(100)
    }
    when (kind) {
        // withContext resumes only after the offer call returns, while runOnUiThread below may
        // post the block and return at once.
        0 -> {
            withContext(Dispatchers.Main) {
                activity.sendCallOffer(peerId, callId)
            }
        }
        else -> {
            activity.runOnUiThread {
                activity.sendCallOffer(peerId, callId)
            }
        }
    }
}
