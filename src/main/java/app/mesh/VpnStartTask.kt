/*
 * Runs one of the VPN service's loops: kind 0 reads the TUN device, and any other value runs the
 * stats loop.
 */
package app.mesh

import net.almelix.mesh.service.ChazVpnService

internal suspend fun vpnStartTask(service: ChazVpnService, kind: Int) {
	when (kind) {
            0 -> service.readTunLoop()
	    else -> service.statsLoop()
	} 
}
