package net.almelix.mesh.transport.wifidirect

import android.net.wifi.p2p.WifiP2pManager
import android.util.Log

class WiFiDirectTransportStartDiscoveryClosure2 internal constructor() : WifiP2pManager.ActionListener {
    override fun onSuccess() {}
    override fun onFailure(r: Int) {
        Log.e("CHAZ-WiFiDirect", "Service request failed: $r")
    }
}
