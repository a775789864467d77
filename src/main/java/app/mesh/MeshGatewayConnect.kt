package app.mesh

import android.app.NotificationManager
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.service.ChazVpnService
import net.almelix.mesh.transport.TransportType
import net.almelix.mesh.transport.lan.LanTransport
import net.almelix.mesh.transport.usb.UsbEthernetTransport
import net.almelix.mesh.transport.wifidirect.WiFiDirectTransport
import net.almelix.mesh.ui.GatewayActivity

// Connecting the VPN to a gateway found in the routes (its notification opens GatewayActivity).

internal suspend fun autoGatewayConnect(service: ChazMeshService, peer: String) {
    // Brief delay before the first resolve attempt
    kotlinx.coroutines.delay(500)

    // Retry gateway IP resolution with backoff
    var gatewayIp: String? = null
    for (attempt in 1..4) {
        if (ChazVpnService.isRunning) return // VPN already connected

        gatewayIp = resolveGatewayIp(service, peer)
        if (gatewayIp != null) break

        val delayMs = attempt * 3000L
        service.notifyListeners("INFO", "AUTO-GATEWAY-CONNECT: Resolve attempt $attempt/4 failed, retry in ${delayMs / 1000}s")
        kotlinx.coroutines.delay(delayMs)
    }

    if (gatewayIp == null) {
        service.notifyListeners("WARN", "AUTO-GATEWAY-CONNECT: Cannot resolve gateway IP for $peer after 4 attempts")
        service.lastAutoGatewayId = null
        return
    }

    service.notifyListeners("INFO", "AUTO-GATEWAY-CONNECT: Gateway IP resolved → $gatewayIp")

    // Verify gateway is reachable via TCP
    val reachable = service.isGatewayReachable(gatewayIp)
    if (!reachable) {
        service.notifyListeners("WARN", "AUTO-GATEWAY-CONNECT: Gateway $gatewayIp:19760 not reachable via TCP")
        service.lastAutoGatewayId = null
        return
    }

    // Try to start VPN — if permission needed, show a tap-to-connect notification
    val vpnPrepIntent = android.net.VpnService.prepare(service)
    if (vpnPrepIntent != null) {
        service.notifyListeners("INFO", "AUTO-GATEWAY-CONNECT: VPN permission needed — showing notification")

        val launchIntent = android.app.PendingIntent.getActivity(
            service, 0,
            Intent(service, GatewayActivity::class.java),
            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(service, "chaz_vpn_service")
            .setContentTitle("Gateway Found")
            .setContentText("Tap to connect to internet via $gatewayIp")
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentIntent(launchIntent)
            .setAutoCancel(true)
            .build()

        val nm = service.getSystemService(NotificationManager::class.java)
        if (nm != null) {
            service.createNotificationChannel("chaz_vpn_service")
            nm.notify(1003, notification)
        }
        return
    }

    // Permission already granted — start VPN immediately
    val vpnIntent = Intent(service, ChazVpnService::class.java).apply {
        action = ChazVpnService.ACTION_START
        putExtra("gateway_ip", gatewayIp)
    }
    service.startService(vpnIntent)
    service.activeGatewayIp = gatewayIp
    service.reconnectAttempts = 0
    service.notifyListeners("INFO", "AUTO-GATEWAY-CONNECT: VPN started → $gatewayIp")
}

/**
 * Resolve the network IP of a gateway peer from the active transports.
 *
 * Checked in order:
 *   - WiFi Direct peer address
 *   - WiFi Direct group owner address (client role only)
 *   - LAN peer address
 *   - USB Ethernet peer address
 *
 * Returns null if no transport has a path to this peer.
 */
internal fun resolveGatewayIp(service: ChazMeshService, peer: String): String? {
    // Try WiFi Direct peer address
    val wdTransport = service.transports[TransportType.WIFI_DIRECT] as? WiFiDirectTransport
    if (wdTransport != null) {
        val resolved = wdTransport.getPeerNetworkAddress(peer)
        if (resolved != null) {
            Log.d("CHAZ-MeshService", "resolveGatewayIp: WiFi Direct peer address → ${resolved.address.hostAddress}")
            return resolved.address.hostAddress
        }

        // Client role: group owner address (fallback when no explicit socket exists)
        if (!wdTransport.isGroupOwner) {
            val goAddress = wdTransport.groupOwnerAddress
            if (goAddress != null) {
                Log.d("CHAZ-MeshService", "resolveGatewayIp: WiFi Direct group owner → ${goAddress.hostAddress}")
                return goAddress.hostAddress
            }
        }
    }

    // Try LAN transport peer address
    val lanTransport = service.transports[TransportType.LAN] as? LanTransport
    if (lanTransport != null) {
        val lanResolved = lanTransport.getPeerNetworkAddress(peer)
        if (lanResolved != null) {
            Log.d("CHAZ-MeshService", "resolveGatewayIp: LAN peer address → ${lanResolved.address.hostAddress}")
            return lanResolved.address.hostAddress
        }
    }

    // Try USB Ethernet transport peer address
    val usbTransport = service.transports[TransportType.USB_ETHERNET] as? UsbEthernetTransport
    if (usbTransport != null) {
        val usbResolved = usbTransport.getPeerNetworkAddress(peer)
        if (usbResolved != null) {
            Log.d("CHAZ-MeshService", "resolveGatewayIp: USB Ethernet peer address → ${usbResolved.address.hostAddress}")
            return usbResolved.address.hostAddress
        }
    }

    // No path to this gateway
    Log.d("CHAZ-MeshService", "resolveGatewayIp: No real TCP path to gateway $peer (P2P group may not be formed yet)")
    return null
}
