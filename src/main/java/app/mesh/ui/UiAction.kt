package app.mesh.ui

import net.almelix.mesh.ui.EventLogActivity

/** Event log screen updates run on the UI thread: 1 service lost, 2 service connected. */
class UiAction(val activity: EventLogActivity, val kind: Int) : Runnable {
    override fun run() {
        activity.binding.textStatus.text = if (kind == 2) "Connected" else "Disconnected"
        activity.applyFilter()
    }
}
