package app.mesh

import net.almelix.mesh.service.ChazVpnService

@Suppress("unused")
private suspend fun vpnStartTask(service: ChazVpnService, task: Int) {
	when (task) {
            0 -> service.readTunLoop()
	    else -> service.statsLoop()
	} 
}
