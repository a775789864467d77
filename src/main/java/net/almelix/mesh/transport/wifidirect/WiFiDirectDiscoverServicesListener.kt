/*
 * Answers a Wi-Fi P2P service-discovery request with callbacks that do nothing, so neither its
 * success nor its failure code is acted on.
 */
package net.almelix.mesh.transport.wifidirect

import android.net.wifi.p2p.WifiP2pManager

class WiFiDirectDiscoverServicesListener internal constructor() : WifiP2pManager.ActionListener {
    override fun onSuccess() {}
    override fun onFailure(r: Int) {}
}
