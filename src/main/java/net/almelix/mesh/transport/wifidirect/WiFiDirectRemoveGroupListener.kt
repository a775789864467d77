package net.almelix.mesh.transport.wifidirect

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.util.Log

/** Answers the removal of a stale P2P group before connecting to [device]: then connects, with the group state cleared when one was removed. */
class WiFiDirectRemoveGroupListener internal constructor(
    private val peerId: String,
    private val transport: WiFiDirectTransport,
    private val device: WifiP2pDevice
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        // We removed a stale group — now start fresh connect
        Log.i("CHAZ-WiFiDirect", "Removed stale P2P group — starting fresh connect to $peerId")
        transport._isGroupOwner = false
        transport.groupOwnerAddress = null
        transport.actuallyConnect(device, peerId)
    }
    override fun onFailure(reason: Int) {
        transport.actuallyConnect(device, peerId)
    }
}
