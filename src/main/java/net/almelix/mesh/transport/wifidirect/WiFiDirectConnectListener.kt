package net.almelix.mesh.transport.wifidirect

import android.net.wifi.p2p.WifiP2pManager
import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Answers the P2P connect to [peerId]: connects again when no group has formed 10 s after it, or 2 s after it failed. */
class WiFiDirectConnectListener internal constructor(
    private val peerId: String,
    private val transport: WiFiDirectTransport
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        Log.i("CHAZ-WiFiDirect", "P2P connect initiated to $peerId")
        transport.scope.launch {
            delay(10000)
            if (transport.groupOwnerAddress == null && !transport._isGroupOwner) {
                Log.i("CHAZ-WiFiDirect", "P2P group not formed after 10s — retrying connect to $peerId")
                transport.connectAttempted.remove(peerId)
                val device = transport.discoveredDevices[peerId]
                if (device != null) transport.connectToDevice(device, peerId)
            }
        }
    }
    override fun onFailure(reason: Int) {
        Log.e("CHAZ-WiFiDirect", "P2P connect failed to $peerId: reason=$reason")
        // Remove from attempted so we can retry on next discovery
        transport.connectAttempted.remove(peerId)
        // Retry after a delay
        transport.scope.launch {
            delay(2000)
            val device = transport.discoveredDevices[peerId]
            if (device != null && transport.groupOwnerAddress == null) {
                Log.i("CHAZ-WiFiDirect", "Retrying P2P connect to $peerId after failure")
                transport.connectToDevice(device, peerId)
            }
        }
    }
}
