package net.almelix.mesh.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import android.provider.Telephony
import android.util.Base64
import android.util.Log
import app.mesh.AutoGatewayHandler
import app.mesh.BlastHandler
import app.mesh.CellularSmsHandler
import app.mesh.FloodBroadcastTask
import app.mesh.LocationCallback
import app.mesh.MarkMessageReadJob
import app.mesh.MarkMessageSentJob
import app.mesh.MeshEventHandler
import app.mesh.MeshSessionJob
import app.mesh.MeshSupplier
import app.mesh.PersistGroupMessageJob
import app.mesh.ServiceBinder
import app.mesh.TcpTunnelManager
import app.mesh.TransportBinaryOperation
import app.mesh.autoGatewayConnect
import app.mesh.call.CallBinding
import app.mesh.chatPersistTask
import app.mesh.groupCreateTask
import app.mesh.relayForwardTask
import app.router.PeerLocation
import app.router.RouteAnnouncement
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.config.ChazConfig
import net.almelix.mesh.jcan.JcanManager
import net.almelix.mesh.network.ChazDhcpServer
import net.almelix.mesh.network.GatewayRelayServer
import net.almelix.mesh.routing.MeshRouter
import net.almelix.mesh.security.ChazCrypto
import net.almelix.mesh.sigma.SigmaXmppManager
import net.almelix.mesh.tak.TakBridgeManager
import net.almelix.mesh.transport.DiscoveredPeer
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportCallback
import net.almelix.mesh.transport.TransportFailoverManager
import net.almelix.mesh.transport.TransportProvider
import net.almelix.mesh.transport.TransportType
import net.almelix.mesh.transport.ble.BleTransport
import net.almelix.mesh.transport.bluetooth.BluetoothTransport
import net.almelix.mesh.transport.cell.CellD2DTransport
import net.almelix.mesh.transport.cell.VirtualCarrierProvider
import net.almelix.mesh.transport.cell.WifiAwareD2DProvider
import net.almelix.mesh.transport.cellular.CellularTransport
import net.almelix.mesh.transport.cloud.CloudRelayTransport
import net.almelix.mesh.transport.lan.LanTransport
import net.almelix.mesh.transport.lora.LoRaTransport
import net.almelix.mesh.transport.usb.UsbEthernetTransport
import net.almelix.mesh.transport.wifidirect.WiFiDirectTransport
import net.almelix.mesh.vlan.VlanConfig
import net.almelix.mesh.vlan.VlanManager

private const val TAG = "CHAZ-MeshService"

/**
 * The mesh foreground service: runs the router, the crypto engine and every enabled
 * transport, handles what arrives by its CHAZ- prefix and carries what the app sends.
 */
class ChazMeshService : Service(), TransportCallback {

    companion object {
        const val ACTION_START = "net.almelix.mesh.START"
        const val ACTION_STOP = "net.almelix.mesh.STOP"
        private const val SERVICE_CHANNEL = "chaz_mesh_service"
        private const val CHAT_CHANNEL = "chaz_chat"
        private const val SERVICE_NOTIFICATION_ID = 1001
    }

    private val _state = MutableStateFlow(MeshState.STOPPED)
    val state: StateFlow<MeshState> = _state.asStateFlow()

    @JvmField val transports = ConcurrentHashMap<TransportType, TransportProvider>()
    @JvmField var router: MeshRouter? = null
    var crypto: ChazCrypto? = null
    var failover: TransportFailoverManager? = null
    var cellularTransport: CellularTransport? = null
    var xmppClient: SigmaXmppManager? = null
    val gatewayDetector = GatewayDetector()

    /** Screens and handlers that want incoming messages, sends and log lines */
    val listeners: MutableSet<MessageListener> = CopyOnWriteArraySet()

    /** The conversation the chat screen shows; no notification is raised for it */
    @Volatile var activeChatConversationId: String? = null

    @JvmField val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** The route-announcement loop (MeshServiceTask), restarted on every route change */
    @JvmField var routeAnnounceJob: Job? = null

    private val blastHandler = BlastHandler(this)

    /** Incoming SMS: CHAZ-D2D texts go to cell D2D, cellular beacons to the cellular transport */
    private val smsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            for (sms in Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return) {
                val from = sms.originatingAddress ?: continue
                val text = sms.messageBody ?: continue
                MeshEventHandler(this@ChazMeshService, 1).invoke(from, text)
                CellularSmsHandler(cellularTransport ?: continue, 0).invoke(from, text)
            }
        }
    }

    val config: ChazConfig get() = (application as ChazApplication).configManager.config

    override fun onBind(intent: Intent?): IBinder = ServiceBinder(this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopMesh()
                stopSelf()
            }
            else -> startMesh()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopMesh()
        super.onDestroy()
    }

    // ── Lifecycle ────────────────────────────────────────────────────

    private fun startMesh() {
        if (_state.value == MeshState.RUNNING || _state.value == MeshState.STARTING) return
        _state.value = MeshState.STARTING
        startForeground(SERVICE_NOTIFICATION_ID, notification(SERVICE_CHANNEL, "CHAZ mesh", "Mesh networking is running"))
        scope.launch {
            try {
                val app = application as ChazApplication
                val cfg = config
                crypto = ChazCrypto(cfg.networkPassphrase)
                router = MeshRouter(app.nodeId, app.nodeName, cfg).also {
                    it.setGateway(cfg.gatewayEnabled)
                    it.onRouteTableChanged = { MeshSupplier(this@ChazMeshService, 1).invoke(); followBestGateway() }
                    it.start()
                }
                vlanManager = if (cfg.vlanEnabled) VlanManager().also { it.addVlan(VlanConfig(cfg.vlanId)) } else null
                createTransports(cfg)
                for ((type, transport) in transports) {
                    try {
                        transport.setCallback(this@ChazMeshService)
                        transport.start()
                        // Identity first: discovery may send beacons at once (the cellular SMS beacon)
                        transport.startAdvertising(app.nodeId, app.nodeName, cfg.networkId)
                        transport.startDiscovery(cfg.networkId, this@ChazMeshService)
                    } catch (e: Exception) {
                        notifyListeners("WARN", "${type.displayName} unavailable: ${e.message}")
                        transports.remove(type)
                        runCatching { transport.stop() }
                    }
                }
                startRelaysAndLocation(cfg)
                @Suppress("UNCHECKED_CAST")
                failover = TransportFailoverManager { MeshSupplier(this@ChazMeshService, 0).invoke() as Map<TransportType, TransportProvider> }
                    .also { it.start() }
                listeners.add(blastHandler)
                MeshSupplier(this@ChazMeshService, 1).invoke()
                launch { gatewayDetector.watch(AutoGatewayHandler(cfg, this@ChazMeshService)) }
                startNetworkServices(cfg)
                startSigmaAndTak(cfg)
                startJcan(cfg)
                _state.value = MeshState.RUNNING
                notifyListeners("INFO", "Mesh started: ${app.nodeId} (${router?.getMeshIp()}) on ${transports.keys.joinToString { it.displayName }}")
            } catch (e: Exception) {
                Log.e(TAG, "Mesh start failed", e)
                // What had started stops again, so a new start begins from nothing
                stopMesh()
                _state.value = MeshState.ERROR
            }
        }
    }

    private fun createTransports(cfg: ChazConfig) {
        if (cfg.wifiEnabled) {
            val beacons = cfg.discoveryBeaconAddresses.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            transports[TransportType.LAN] = LanTransport(cfg.discoveryPort, cfg.dataPort, beacons)
        }
        if (cfg.effectiveWifiDirectEnabled) transports[TransportType.WIFI_DIRECT] = WiFiDirectTransport(this)
        if (cfg.effectiveBtEnabled) transports[TransportType.BLUETOOTH] = BluetoothTransport(this)
        if (cfg.effectiveBleEnabled) transports[TransportType.BLE] = BleTransport(this)
        if (cfg.cellularEnabled) {
            val cellular = CellularTransport()
            cellular.smsSender = { phone, text -> TransportBinaryOperation(1).invoke(phone, text) }
            cfg.cellularPeerPhones.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { cellular.registerPeer(it) }
            cellularTransport = cellular
            transports[TransportType.CELLULAR] = cellular
            if (cfg.cellularSmsEnabled) {
                registerReceiver(smsReceiver, IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), Context.RECEIVER_EXPORTED)
            }
        }
        if (cfg.loraEnabled) transports[TransportType.LORA] = LoRaTransport(this, cfg)
        createRelayCellUsbTransports(cfg)
    }

    private fun stopMesh() {
        if (_state.value == MeshState.STOPPED) return
        scope.coroutineContext.cancelChildren()
        stopNetworkServices()
        failover?.stop()
        stopJcan()
        router?.stop()
        listeners.remove(blastHandler)
        stopSigmaAndTak()
        runBlocking {
            for (transport in transports.values) {
                try { transport.stop() } catch (e: Exception) { Log.w(TAG, "Stop ${transport.type.displayName}: ${e.message}") }
            }
        }
        transports.clear()
        stopRelaysAndLocation()
        runCatching { unregisterReceiver(smsReceiver) }
        cellularTransport = null
        router = null
        _state.value = MeshState.STOPPED
        stopForeground(STOP_FOREGROUND_REMOVE)
        notifyListeners("INFO", "Mesh stopped")
    }

    // ── VLAN ────────────────────────────────────────────────────────

    /** With vlanEnabled: holds this node's VLAN; the frames handed to a transport carry its 802.1Q tag */
    var vlanManager: VlanManager? = null

    fun vlanTag(frame: ByteArray): ByteArray = vlanManager?.let { it.tagFrame(frame, it.getAllVlans().first().vlanId) } ?: frame

    // ── Relays, location, cell D2D and USB Ethernet ─────────────────

    @JvmField @Volatile var lastLocation: Location? = null
    @JvmField var cloudRelayTransport: CloudRelayTransport? = null
    @JvmField var locationManager: LocationManager? = null
    @JvmField var locationCallback: LocationCallback? = null
    var cellD2DTransport: CellD2DTransport? = null

    private fun createRelayCellUsbTransports(cfg: ChazConfig) {
        if (cfg.cloudRelayEnabled) {
            cloudRelayTransport = CloudRelayTransport(cfg.cloudRelayUrl).also { transports[TransportType.CLOUD_RELAY] = it }
        }
        if (cfg.cellD2dEnabled) {
            cellD2DTransport = CellD2DTransport(this).also {
                it.setSmsSender { phone, text -> TransportBinaryOperation(0).invoke(phone, text) }
                transports[TransportType.CELL_D2D] = it
            }
            // The SMS receiver passes CHAZ-D2D texts on; it is registered with the cellular transport when that takes SMS
            if (cellularTransport == null || !cfg.cellularSmsEnabled) {
                registerReceiver(smsReceiver, IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), Context.RECEIVER_EXPORTED)
            }
        }
        if (cfg.usbEthernetEnabled) {
            transports[TransportType.USB_ETHERNET] = UsbEthernetTransport(this, cfg.discoveryPort, cfg.dataPort)
        }
    }

    /**
     * Connects the cellular transport to its relay when a relay host is set,
     * and follows the device's location while the mesh runs (LocationCallback case 0).
     */
    private fun startRelaysAndLocation(cfg: ChazConfig) {
        val cellular = cellularTransport
        if (cellular != null && cfg.cellularRelayHost.isNotEmpty()) {
            scope.launch { cellular.connectToRelay(cfg.cellularRelayHost, cfg.cellularRelayPort) }
        }
        cellD2DTransport?.let { startCellD2DModes(it) }
        if (!cfg.locationSharingEnabled) return
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = if (cfg.useGpsProvider) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        val callback = LocationCallback(0, this)
        try {
            manager.requestLocationUpdates(provider, cfg.effectiveLocationUpdateMs, 0f, callback, Looper.getMainLooper())
            locationManager = manager
            locationCallback = callback
        } catch (e: Exception) {
            notifyListeners("WARN", "Location unavailable: ${e.message}")
        }
    }

    /**
     * Cell D2D's radios: the virtual carrier of the vSIM that provisioning activated ("restart mesh to apply"),
     * its data carried by the other transports, and Wi-Fi Aware, which supersedes it, where the device has it.
     */
    private fun startCellD2DModes(cellD2D: CellD2DTransport) {
        val vsim = profileStore.prefs.getString("active_vsim_id", null)?.let { profileStore.vsims[it] }
        if (vsim != null && !vsim.revoked) {
            val others = profileStore.vsims.values.filter { it.assignedTo != (application as ChazApplication).nodeId }
            cellD2D.enableVirtualMode(vsim, VirtualCarrierProvider(vsim, others)) { peerId, data ->
                sendToAnyTransport(peerId, data, except = cellD2D)
            }
        }
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)) {
            val app = application as ChazApplication
            cellD2D.enableAwareMode(WifiAwareD2DProvider(this, app.nodeId, app.nodeName))
        }
    }

    fun stopLocationUpdates() {
        val callback = locationCallback
        if (callback != null) {
            locationManager?.removeUpdates(callback)
        }
        locationCallback = null
        locationManager = null
    }

    private fun stopRelaysAndLocation() {
        stopLocationUpdates()
        cloudRelayTransport = null
        cellD2DTransport?.disableAwareMode()
        cellD2DTransport = null
    }

    // ── Gateway ─────────────────────────────────────────────────────

    fun enableGateway() {
        gatewayRelay.start()
        router?.setGateway(true)
        MeshSupplier(this, 1).invoke()
    }

    fun disableGateway() {
        gatewayRelay.stop()
        router?.setGateway(false)
        MeshSupplier(this, 1).invoke()
    }

    /** Internet reachability, probed by a TCP connect to config.connectivityCheckHost:Port. */
    inner class GatewayDetector {
        private val _hasInternet = MutableStateFlow(false)
        val hasInternet: StateFlow<Boolean> = _hasInternet.asStateFlow()

        suspend fun watch(onChange: (Any?) -> Any?) {
            while (scope.isActive) {
                val cfg = config
                val reachable = try {
                    Socket().use { it.connect(InetSocketAddress(cfg.connectivityCheckHost, cfg.connectivityCheckPort), 3_000) }
                    true
                } catch (_: Exception) {
                    false
                }
                if (reachable != _hasInternet.value) {
                    _hasInternet.value = reachable
                    onChange(reachable)
                }
                delay(10_000)
            }
        }
    }

    // ── Gateway relays, DHCP, tunnels and the VPN client ────────────

    /** The SOCKS5, DNS and UDP relays a gateway serves to the VPN clients of the mesh */
    val gatewayRelay = GatewayRelayServer { config.gatewayDnsServer to config.gatewayDnsPort }
    var dhcpServer: ChazDhcpServer? = null
    var tunnelManager: TcpTunnelManager? = null
    var lastAutoGatewayId: String? = null
    var reconnectAttempts = 0
    @Volatile var activeGatewayIp: String? = null
    @Volatile var gatewayHealthFailures = 0
    var gatewayHealthMaxFailures = 3

    fun currentGatewayIp(): String? = activeGatewayIp

    /** With gatewayAutoConnect on, a node without internet connects its VPN to the best gateway in the routes. */
    private fun followBestGateway() {
        val r = router ?: return
        if (!config.gatewayAutoConnect || r.isGateway() || ChazVpnService.isRunning) return
        val gatewayId = r.getBestGateway()?.destinationId ?: return
        if (gatewayId == lastAutoGatewayId) return
        lastAutoGatewayId = gatewayId
        scope.launch { autoGatewayConnect(this@ChazMeshService, gatewayId) }
    }

    private fun startNetworkServices(cfg: ChazConfig) {
        if (cfg.gatewayEnabled) gatewayRelay.start()
        if (cfg.dhcpServerEnabled) {
            dhcpServer = ChazDhcpServer(cfg.meshIpPrefix, router?.getMeshIp() ?: "", cfg.dhcpPoolStart, cfg.dhcpPoolEnd,
                replyAddress = cfg.dhcpReplyAddress).also { it.start() }
        }
        // Tunnel messages go as any payload: encrypted, and relayed to nodes beyond the direct peers
        tunnelManager = TcpTunnelManager(scope) { peerId, data -> deliverPayload(peerId, String(data, Charsets.UTF_8)) }
        scope.launch {
            while (isActive) {
                delay(30_000)
                if (ChazVpnService.isRunning) checkGatewayHealth()
            }
        }
    }

    private fun stopNetworkServices() {
        gatewayRelay.stop()
        dhcpServer?.stop()
        dhcpServer = null
        tunnelManager?.stop()
        tunnelManager = null
    }

    /** The gateway answers on its SOCKS5 port. */
    suspend fun isGatewayReachable(ip: String): Boolean = withContext(Dispatchers.IO) {
        try {
            Socket().use { it.connect(InetSocketAddress(ip, GatewayRelayServer.SOCKS_PORT), 3_000) }
            true
        } catch (_: Exception) {
            false
        }
    }

    /** One gateway health check; stops the VPN after too many consecutive failures */
    suspend fun checkGatewayHealth() {
        val maxFailures = gatewayHealthMaxFailures
        val gatewayIp = currentGatewayIp()
        if (gatewayIp == null) {
            notifyListeners(
                "WARN",
                "GATEWAY-HEALTH: No gateway IP to test (failure ${++gatewayHealthFailures}/$maxFailures)"
            )
        } else if (isGatewayReachable(gatewayIp)) {
            gatewayHealthFailures = 0
        } else {
            notifyListeners(
                "WARN",
                "GATEWAY-HEALTH: Gateway $gatewayIp unreachable (failure ${++gatewayHealthFailures}/$maxFailures)"
            )
        }
        if (gatewayHealthFailures >= maxFailures) {
            notifyListeners("WARN", "GATEWAY-HEALTH: $maxFailures consecutive failures \u2014 stopping dead VPN")
            val intent = Intent(this, ChazVpnService::class.java)
            intent.setAction(ChazVpnService.ACTION_STOP)
            startService(intent)
            activeGatewayIp = null
            gatewayHealthFailures = 0
        }
    }

    // ── SIGMA XMPP and TAK ──────────────────────────────────────────

    private fun startSigmaAndTak(cfg: ChazConfig) {
        if (cfg.sigmaEnabled) xmppClient = SigmaXmppManager(this, this).also { it.connect(cfg) }
        if (cfg.takEnabled) takBridge = TakBridgeManager(this, this).also { it.connect(cfg) }
    }

    private fun stopSigmaAndTak() {
        xmppClient?.disconnect()
        xmppClient = null
        takBridge?.disconnect()
        takBridge = null
    }

    fun isSigmaConnected(): Boolean = xmppClient?.isConnected == true

    var takBridge: TakBridgeManager? = null

    fun isTakConnected(): Boolean = takBridge?.isConnected == true

    /** Peer positions from the L: part of their route announcements, for the TAK PLIs and the map */
    @JvmField val peerLocations = ConcurrentHashMap<String, PeerLocation>()

    private fun notePeerLocation(announcement: RouteAnnouncement) {
        if (announcement.latitude == 0.0 && announcement.longitude == 0.0) return
        peerLocations[announcement.sourceId] = PeerLocation(announcement.sourceId, announcement.sourceName, announcement.latitude, announcement.longitude, announcement.gpsAccuracy, 0.0, 0f, 0f, announcement.timestamp)
    }

    // ── Routing ─────────────────────────────────────────────────────

    /** Sends this node's route announcement, with its last position, to every direct peer (less the routes through that peer to other nodes). */
    suspend fun announceRoutes() {
        val r = router ?: return
        for ((peerId, peer) in r.getDirectPeers()) {
            val ann = r.buildRouteAnnouncement(peerId)
            val data = vlanTag(r.serializeAnnouncement(lastLocation?.let {
                RouteAnnouncement.`copy$default`(ann, it.latitude, it.longitude, it.accuracy, ann.e2ePublicKey, 0)
            } ?: ann))
            try {
                transports[peer.transportType]?.sendData(peerId, data)
            } catch (e: Exception) {
                Log.d(TAG, "Announce to $peerId: ${e.message}")
            }
        }
    }

    // ── Sending ─────────────────────────────────────────────────────

    /**
     * Encrypts [message] for [peerId] and sends it: directly over the best transport the peer
     * is connected on, or wrapped in CHAZ-RELAY to the next hop when the peer is further away.
     */
    suspend fun deliverPayload(peerId: String, message: String): Boolean {
        val r = router ?: return false
        val cfg = config
        var payload = message.toByteArray(Charsets.UTF_8)
        if (cfg.encryptionEnabled) payload = crypto?.encrypt(peerId, payload, cfg.dualLayerEncryption) ?: payload

        val route = r.getRoute(peerId)
        if (route != null && route.hopCount > 1) {
            val envelope = "CHAZ-RELAY|$peerId|${r.nodeId}|${cfg.relayMaxTtl}|${Base64.encodeToString(payload, Base64.NO_WRAP)}"
            return relayForwardTask(this, route, route.nextHopId, envelope.toByteArray(Charsets.UTF_8), peerId, cfg.relayMaxTtl)
        }

        val frame = vlanTag(payload)
        val connectedOn = transports.filterValues { it.getConnectedPeers().containsKey(peerId) }.keys
        val best = failover?.selectBestTransport(peerId, connectedOn) ?: r.getDirectPeers()[peerId]?.transportType
        val provider = best?.let { transports[it] }
        if (best != null && provider != null) {
            if (provider.sendData(peerId, frame)) {
                failover?.recordSendSuccess(peerId, best)
                return true
            }
            failover?.recordSendFailure(peerId, best)
        }
        return sendToAnyTransport(peerId, frame)
    }

    /** Tries every transport but [except] in turn until one takes the data. */
    suspend fun sendToAnyTransport(peerId: String, data: ByteArray, except: TransportProvider? = null): Boolean {
        for (provider in transports.values) {
            if (provider === except) continue
            try {
                if (provider.sendData(peerId, data)) return true
            } catch (e: Exception) {
                Log.d(TAG, "Send to $peerId via ${provider.type.displayName}: ${e.message}")
            }
        }
        return false
    }

    suspend fun sendToPeer(peerId: String, message: String): Boolean {
        val sent = deliverPayload(peerId, message)
        if (sent) {
            val transport = router?.getRoute(peerId)?.transportType ?: TransportType.LAN
            listeners.forEach { it.onMessageSent(peerId, message, transport) }
        }
        return sent
    }

    fun sendMessage(peerId: String, message: String) {
        scope.launch { sendToPeer(peerId, message) }
    }

    /** Protocol messages (receipts, call and group signalling): delivered without listener echo */
    fun sendControlMessage(peerId: String, message: String) {
        scope.launch { deliverPayload(peerId, message) }
    }

    /** Mesh-wide broadcast (CHAZ-FLOOD when nodes beyond the direct peers are reachable). */
    fun postMessage(message: String) {
        scope.launch { FloodBroadcastTask(message, this@ChazMeshService).run() }
    }

    // ── Listeners and notifications ─────────────────────────────────

    fun notifyListeners(level: String, message: String) {
        Log.i(TAG, "[$level] $message")
        listeners.forEach { it.onLogMessage(level, TAG, message) }
    }

    fun removeListener(listener: MessageListener) {
        listeners.remove(listener)
    }

    fun showChatNotification(peerId: String, name: String, text: String) {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(peerId.hashCode(), notification(CHAT_CHANNEL, name, text))
    }

    /** Creates the notification channel [channel]; Android keeps an existing one as it is */
    fun createNotificationChannel(channel: String) = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .createNotificationChannel(NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT))

    private fun notification(channel: String, title: String, text: String): Notification {
        createNotificationChannel(channel)
        return Notification.Builder(this, channel)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(text)
            .build()
    }

    // ── Provisioning and JCAN ───────────────────────────────────────

    /** This node's mesh address, as its CHAZ-HELLO gives it */
    fun getDeviceAddress(): String = config.meshIp

    /** This node's ChazCrypto public key in hex, while the mesh runs */
    fun getPublicKeyHex(): String? = crypto?.getPublicKeyBytes()?.joinToString("") { "%02x".format(it) }

    /** Registration, heartbeat and telemetry to the JCAN server, while the mesh runs */
    var jcanManager: JcanManager? = null

    private fun startJcan(cfg: ChazConfig) {
        if (!cfg.jcanAutoRegister || cfg.jcanServerUrl.isBlank()) return
        val app = application as ChazApplication
        jcanManager = JcanManager(this, app.nodeId, app.nodeName).also { it.start(cfg) }
    }

    private fun stopJcan() {
        jcanManager?.stop()
        jcanManager = null
    }

    // ── Screens ─────────────────────────────────────────────────────

    /** The provisioning profile store the onboarding, provisioning and vSIM screens share */
    val profileStore: CallBinding by lazy { CallBinding(this) }

    // ── TransportCallback ───────────────────────────────────────────

    override fun onPeerDiscovered(peer: DiscoveredPeer) {
        if (router?.getDirectPeers()?.containsKey(peer.peerId) == true) return
        notifyListeners("INFO", "Discovered ${peer.nodeName} (${peer.peerId}) via ${peer.transportType.displayName}")
        scope.launch { MeshSessionJob(0, target = this@ChazMeshService, extra = peer).run() }
    }

    override fun onConnectionStateChanged(peerId: String, connected: Boolean, transport: TransportType) {
        if (!connected) onPeerLost(peerId, transport)
    }

    override fun onPeerLost(peerId: String, transport: TransportType) {
        val r = router ?: return
        if (r.getDirectPeers()[peerId]?.transportType == transport) {
            r.removePeer(peerId)
            notifyListeners("INFO", "Peer lost: $peerId (${transport.displayName})")
        }
    }

    override fun onLinkQualityChanged(peerId: String, quality: LinkQuality, transport: TransportType) {
        router?.updateLinkQuality(peerId, quality)
        failover?.updateLinkQuality(peerId, quality, transport)
    }

    /**
     * One lane per sending peer: its messages start in the order they came, and its lock holds the next
     * one back until the one before is handled to its end, though that suspends
     */
    private val inboundLanes = ConcurrentHashMap<String, Pair<CoroutineDispatcher, Mutex>>()

    override fun onDataReceived(peerId: String, data: ByteArray, transport: TransportType) {
        // A frame of another VLAN is dropped, unless this node trunks them all
        val frame = vlanManager?.let { v -> v.untagFrame(data)?.takeIf { v.getVlan(it.vlanId) != null || config.vlanTrunkEnabled }?.payload ?: return } ?: data
        val (lane, lock) = inboundLanes.getOrPut(peerId) { Dispatchers.IO.limitedParallelism(1) to Mutex() }
        scope.launch(lane) { lock.withLock {
            val r = router ?: return@launch
            r.getDirectPeers()[peerId]?.let { peer ->
                r.updateLinkQuality(peerId, transports[transport]?.getLinkQuality(peerId) ?: peer.linkQuality)
            }
            val message = if (frame.startsWithChaz()) {
                String(frame, Charsets.UTF_8)
            } else {
                crypto?.decrypt(peerId, frame, config.dualLayerEncryption)?.toString(Charsets.UTF_8) ?: return@launch
            }
            handleMessage(peerId, message, transport)
        } }
    }

    private fun ByteArray.startsWithChaz(): Boolean =
        size >= 5 && String(this, 0, 5, Charsets.UTF_8) == "CHAZ-"

    // ── Incoming messages, by their CHAZ- prefix ────────────────────

    private suspend fun handleMessage(fromId: String, message: String, transport: TransportType) {
        val parts = message.split("|")
        when (parts[0]) {
            "CHAZ-HELLO" -> handleHello(fromId, parts, transport)
            "CHAZ-ROUTE" -> router?.let { r ->
                r.deserializeAnnouncement(message.toByteArray(Charsets.UTF_8))?.let { r.processRouteAnnouncement(fromId, it); notePeerLocation(it) }
            }
            "CHAZ-FLOOD" -> handleFlood(parts, transport)
            "CHAZ-RELAY" -> handleRelay(parts, transport)
            "CHAZ-CHAT" -> if (parts.size >= 5) {
                chatPersistTask(this, parts[1], parts[3], parts[2], parts.drop(4).joinToString("|"), transport)
            }
            "CHAZ-GROUP-CREATE" -> if (parts.size >= 5) groupCreateTask(this, parts)
            "CHAZ-GROUP-MSG" -> if (parts.size >= 6) {
                PersistGroupMessageJob(this, parts[4], "group-${parts[1]}", parts[2], parts[3],
                    parts.drop(5).joinToString("|"), transport).run()
            }
            "CHAZ-DELIVERED" -> MarkMessageSentJob(this, parts).run()
            "CHAZ-READ" -> MarkMessageReadJob(this, parts).run()
            "CHAZ-TNL" -> tunnelManager?.onMessage(fromId, parts)
        }
        listeners.forEach { it.onMessageReceived(fromId, message, transport) }
    }

    /** CHAZ-HELLO|node|udp|tcp|name[|e2e:key]: the peer becomes a direct peer of the router. */
    private suspend fun handleHello(fromId: String, parts: List<String>, transport: TransportType) {
        val r = router ?: return
        if (parts.size < 5) return
        val peerId = parts[1]
        val key = parts.firstOrNull { it.startsWith("e2e:") }
        key?.let { runCatching { Base64.decode(it.removePrefix("e2e:"), Base64.NO_WRAP) }.getOrNull() }?.let { crypto?.establishSession(peerId, it) }
        // A peer that comes back with a new key (restarted) gets this node's HELLO again
        val rekeyed = key != null && helloKeys.put(peerId, key).let { it != null && it != key }
        val isNew = !r.getDirectPeers().containsKey(peerId)
        val quality = transports[transport]?.getLinkQuality(fromId) ?: LinkQuality(transportType = transport)
        val meshIp = parts[2].substringBefore(":")
        r.addDirectPeer(peerId, parts[4], meshIp, transport, quality)
        notifyListeners("INFO", "Handshake from ${parts[4]} ($peerId) via ${transport.displayName}")
        if (isNew || rekeyed) {
            val peer = DiscoveredPeer(peerId, peerId.toByteArray(), parts[4], transport, meshIp)
            // Its retries wait seconds: they run beside the peer's lane, not in it
            scope.launch { MeshSessionJob(0, target = this@ChazMeshService, extra = peer).run() }
            if (isNew) MeshSupplier(this, 1).invoke()
        }
    }

    /** The e2e key each peer last said HELLO with */
    private val helloKeys = ConcurrentHashMap<String, String>()

    /** CHAZ-FLOOD|src|hash|ttl|b64: delivered once, then passed on while the TTL lasts. */
    private suspend fun handleFlood(parts: List<String>, transport: TransportType) {
        val r = router ?: return
        if (parts.size < 5 || parts[1] == r.nodeId || r.isFloodDuplicate(parts[2])) return
        val data = runCatching { Base64.decode(parts[4], Base64.NO_WRAP) }.getOrNull() ?: return
        val inner = (crypto?.decryptNetwork(data) ?: data).toString(Charsets.UTF_8)
        handleMessage(parts[1], inner, transport)
        val ttl = parts[3].toIntOrNull() ?: 0
        if (ttl > 1) {
            val onward = vlanTag("CHAZ-FLOOD|${parts[1]}|${parts[2]}|${ttl - 1}|${parts[4]}".toByteArray(Charsets.UTF_8))
            for (provider in transports.values) {
                try { provider.broadcastData(onward) } catch (e: Exception) { Log.d(TAG, "Flood relay: ${e.message}") }
            }
        }
    }

    /** CHAZ-RELAY|dest|src|ttl|b64: unwrapped here, or forwarded to the next hop toward dest. */
    private suspend fun handleRelay(parts: List<String>, transport: TransportType) {
        val r = router ?: return
        if (parts.size < 5) return
        val (destId, srcId) = parts[1] to parts[2]
        val ttl = parts[3].toIntOrNull() ?: 0
        if (destId == r.nodeId) {
            val data = runCatching { Base64.decode(parts[4], Base64.NO_WRAP) }.getOrNull() ?: return
            val inner = if (data.startsWithChaz()) data else crypto?.decrypt(srcId, data, config.dualLayerEncryption) ?: return
            handleMessage(srcId, inner.toString(Charsets.UTF_8), transport)
            return
        }
        val route = r.getRoute(destId) ?: return
        if (ttl <= 1) return
        val onward = "CHAZ-RELAY|$destId|$srcId|${ttl - 1}|${parts[4]}".toByteArray(Charsets.UTF_8)
        relayForwardTask(this, route, route.nextHopId, onward, destId, ttl - 1)
    }
}
