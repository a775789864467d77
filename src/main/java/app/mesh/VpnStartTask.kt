package app.mesh

import net.almelix.mesh.service.ChazVpnService

internal suspend fun vpnStartTask(service: ChazVpnService, task: Int) {
	when (task) {
            0 -> service.readTunLoop()
	    else -> service.statsLoop()
	} 
}
