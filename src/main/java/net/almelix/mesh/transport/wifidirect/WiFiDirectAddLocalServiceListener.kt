package net.almelix.mesh.transport.wifidirect

import android.net.wifi.p2p.WifiP2pManager
import android.util.Log

/** Logs whether the CHAZ DNS-SD service was registered. */
class WiFiDirectAddLocalServiceListener internal constructor() : WifiP2pManager.ActionListener {
    override fun onSuccess() { Log.i("CHAZ-WiFiDirect", "Service registered") }
    override fun onFailure(r: Int) { Log.e("CHAZ-WiFiDirect", "Service reg failed: $r") }
}
