/*
 * Click handler for the debug console buttons. Kind 0 broadcasts a test message to every direct
 * peer, kind 1 asks for custom text in a dialog and hands it to the activity, and any other kind
 * closes the screen. Outcomes are reported through the activity's log.
 */
package app.mesh.ui

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.R
import net.almelix.mesh.ui.DebugActivity

class DebugButtonListener(
    val activity: DebugActivity,
    val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                // Without a bound service or router the click does nothing, not even a log entry.
                val router = activity.meshService?.router ?: return
                val peers = router.getDirectPeers()
                if (peers.isEmpty()) {
                    activity.appendLog("WARN", "Debug", "No peers connected")
                    return
                }
                val nodeId = (activity.application as ChazApplication).nodeId
                // Pipe-separated fields: tag, sender node id, fixed text and the current time in
                // milliseconds.
                val testMsg = "CHAZ-TEST|$nodeId|TEST MESSAGE from Debug Console|${System.currentTimeMillis()}"
                for (peerId in peers.keys) {
                    activity.meshService?.sendMessage(peerId, testMsg)
                }
                // The count is the number of direct peers, since sendMessage results are not
                // checked.
                activity.appendLog("INFO", "Debug", "Test message sent to ${peers.size} peers")
            }
            1 -> {
                val editText = EditText(activity).apply {
                    hint = "Enter message"
                    setTextColor(ContextCompat.getColor(activity, R.color.primary))
                    setHintTextColor(ContextCompat.getColor(activity, R.color.textHint))
                    setBackgroundColor(ContextCompat.getColor(activity, R.color.surface))
                    setPadding(32, 16, 32, 16)
                }
                AlertDialog.Builder(activity)
                    .setTitle("Send Custom Message")
                    .setView(editText)
                    .setPositiveButton("Send") { _, _ ->
                        val customMsg = editText.text.toString()
                        // Blank or whitespace-only input is dropped without any message.
                        if (customMsg.isNotBlank()) activity.sendCustomMessage(customMsg)
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            else -> activity.finish()
        }
    }
}
