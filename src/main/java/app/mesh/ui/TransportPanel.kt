package app.mesh.ui

import android.widget.TextView
import net.almelix.mesh.service.ChazMeshService

/** The main screen's transport line: the enabled transports and, live, those running with their peer counts. */
class TransportPanel(val view: TextView) {
    fun update(service: ChazMeshService) {
        val running = service.transports.values.filter { it.isRunning() }
        if (running.isEmpty()) return
        view.append("\nRunning: " + running.joinToString(" \u00b7 ") { "${it.type.displayName} (${it.getConnectedPeers().size})" })
    }
}
