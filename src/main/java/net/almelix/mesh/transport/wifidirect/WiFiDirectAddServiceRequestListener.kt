package net.almelix.mesh.transport.wifidirect

import android.net.wifi.p2p.WifiP2pManager
import android.util.Log

/** Logs a DNS-SD service request that could not be added. */
class WiFiDirectAddServiceRequestListener internal constructor() : WifiP2pManager.ActionListener {
    override fun onSuccess() {}
    override fun onFailure(r: Int) {
        Log.e("CHAZ-WiFiDirect", "Service request failed: $r")
    }
}
