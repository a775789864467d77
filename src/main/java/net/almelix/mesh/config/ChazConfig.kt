package net.almelix.mesh.config

data class ChazConfig(
    // Node & Network Identity
    val nodeName: String = "CHAZ",
    val networkName: String = "CHAZ",
    val networkSecondOctet: Int = 16,    // 172.[16-31].x.x — switch for separate networks
    val networkThirdOctet: Int = 201,    // 172.x.[0-255].x — switch for separate subnets
    val nodeLastOctet: Int = 0,          // last octet of this node's IP
    val networkPassphrase: String = "chaz-mesh-default",
    val additionalNetworks: String = "",  // comma-separated: NETNAME-16-201,NETNAME-17-50
    val bridgingEnabled: Boolean = false, // bridge traffic between different networks

    // Transport Toggles
    val wifiEnabled: Boolean = true,
    val wifiDirectEnabled: Boolean = true,
    val bluetoothRfcommEnabled: Boolean = true,
    val bluetoothLeEnabled: Boolean = true,
    val usbEthernetEnabled: Boolean = true,
    val cellD2dEnabled: Boolean = true,
    val cellularEnabled: Boolean = true,
    val cellularSmsEnabled: Boolean = true,
    val cellularPeerPhones: String = "",      // comma-separated phone numbers for SMS transport
    val cellularRelayHost: String = "",       // host of the cellular relay
    val cellularRelayPort: Int = 19751,       // TCP port for cellular relay
    val cloudRelayEnabled: Boolean = true,     // use the cloud relay
    val cloudRelayUrl: String = "relay.mesh-cloud.example:19751",  // default cloud relay
    val cloudRelayPassword: String = "CHANGE_ME",

    // Network Services
    val vpnEnabled: Boolean = true,
    val dhcpServerEnabled: Boolean = true,
    val dhcpPoolStart: Int = 100,        // DHCP range start (x.x.x.100)
    val dhcpPoolEnd: Int = 200,          // DHCP range end (x.x.x.200)
    val gatewayEnabled: Boolean = false,
    val gatewayAutoDetect: Boolean = true, // auto-detect internet on external networks
    val gatewayAutoConnect: Boolean = true, // auto-connect to gateway nodes
    val connectivityCheckHost: String = "8.8.8.8",
    val connectivityCheckPort: Int = 53,
    val hotspotBridgeEnabled: Boolean = false,

    // Mesh Routing
    val routeAnnounceIntervalMs: Long = 3_000L,
    val routeTimeoutMs: Long = 30_000L,
    val maxHops: Int = 15,
    val linkQualityWeight: Float = 0.7f,
    val routeEvalIntervalMs: Long = 200L,

    // Route Scoring Weights
    val routeMetricHopsWeight: Float = 0.3f,
    val routeMetricLatencyWeight: Float = 0.4f,
    val routeMetricSignalWeight: Float = 0.3f,

    // Headless Routing
    val relayMaxTtl: Int = 15,              // max relay hops for headless nodes

    // Security
    val encryptionEnabled: Boolean = true,
    val dualLayerEncryption: Boolean = true,
    val pfsEnabled: Boolean = true,
    val keyRotationIntervalMs: Long = 3_600_000L,  // 1 hour

    // VLAN
    val vlanEnabled: Boolean = false,      // create virtual interface with VLAN tag
    val vlanId: Int = 1,                   // 802.1Q VLAN ID (1-4094)
    val vlanTrunkEnabled: Boolean = false, // trunk all VLANs (accept frames from all VLAN IDs)

    // Discovery
    val discoveryPort: Int = 19730,
    val dataPort: Int = 19731,
    val discoveryIntervalMs: Long = 2_000L,
    val discoveryBeaconAddresses: String = "255.255.255.255,224.0.0.167", // comma-separated LAN beacon targets

    // Chat
    val chatHistoryRetentionDays: Int = 7,
    val pushNotificationsEnabled: Boolean = true,
    val callsEnabled: Boolean = true,
    val videoEnabled: Boolean = true,
    val blockedNodes: String = "",

    // Analytics
    val analyticsEnabled: Boolean = true,
    val sampleIntervalMs: Long = 1000L,
    val maxSamplesStored: Int = 3600,
    val topologySnapshotIntervalMs: Long = 5000L,

    // Admin
    val advancedPassword: String = "",

    // Cloud server registration
    val jcanServerUrl: String = "https://mesh-cloud.example",
    val jcanApiKey: String = "",
    val jcanAutoRegister: Boolean = true,

    // Gateway Modem
    val gatewayModemEnabled: Boolean = false,
    val gatewayModemPort: String = "/dev/ttyUSB2",
    val gatewayModemApn: String = "fast.t-mobile.com",
    val gatewayModemBandLock: String = "",
    val gatewayModemGpsEnabled: Boolean = true,

    // VSIM Provisioning
    val activeVsimProfileId: String = "",
    val vsimProfiles: String = "",
    val lastProvisionProfileId: String = "",
    val provisionedAt: Long = 0L,

    // Power
    val powerProfile: String = "FULL",  // FULL, BALANCED, LOW_POWER

    // Dev
    val debugMode: Boolean = false,
    val verboseLogging: Boolean = false,
    val atCommandsEnabled: Boolean = false,

    // Appearance & Behavior
    val darkMode: Boolean = true,
    val autoStartEnabled: Boolean = true,
    val locationSharingEnabled: Boolean = true,
    val locationShareIntervalMs: Long = 30_000L,  // 30 seconds between broadcasts

    // SIGMA Integration
    val sigmaEnabled: Boolean = false,
    val sigmaServerHost: String = "",        // SIGMA server hostname / mesh IP
    val sigmaClientPackage: String = "com.redcom.sigma.client", // SIGMA APK package name
    val sigmaWebUrl: String = "",            // SIGMA web API base URL
    val sigmaApiToken: String = "",          // API token for SIGMA server authentication
    val sigmaXmppUser: String = "",          // XMPP username (e.g. "alpha1")
    val sigmaXmppPassword: String = "",      // XMPP password
    val sigmaXmppPort: Int = 5222,           // XMPP port (default 5222)
    val sigmaMucRoom: String = "",            // MUC room (full JID, e.g. "room@conference.host")

    // TAK/ATAK Integration (Cursor on Target protocol)
    val takEnabled: Boolean = false,
    val takServerHost: String = "",          // TAK server hostname or mesh IP
    val takServerPort: Int = 8088,           // TAK server port
    val takServerWebUrl: String = "",        // TAK server web dashboard URL
    val takBridgeEnabled: Boolean = false,   // enable SIGMA↔TAK bridging
    val takTls: Boolean = false,             // connect to TAK via TLS
    val takCallsignPrefix: String = "CHAZ",  // callsign prefix for CoT messages

    // LoRa Radio
    val loraEnabled: Boolean = true,
    val loraDeviceAddress: String = "",       // Saved device MAC or serial port (e.g. "/dev/ttyACM0" or "AA:BB:CC:DD:EE:FF")
    val loraConnectionMode: String = "auto",  // connection mode ("auto" by default)
    val loraFrequency: Float = 906.875f,      // MHz
    val loraSpreadingFactor: Int = 11,        // SF7-SF12
    val loraBandwidth: Int = 250,             // kHz (125/250/500)
    val loraTxPower: Int = 22,               // dBm
    val loraChannel: Int = 0,                // Node Channel (Hash byte 0-255)
    val loraPsk: String = "",                 // Radio PSK
    val gatewayDnsServer: String = "8.8.8.8", // upstream resolver of the gateway's DNS relay (UDP 19761)
    val gatewayDnsPort: Int = 53,
    val dhcpReplyAddress: String = "255.255.255.255", // where the DHCP server sends its replies

    // AI assistant (Ollama API)
    val aiEnabled: Boolean = true,
    val aiOllamaUrl: String = "http://127.0.0.1:11434",
    val aiDefaultModel: String = "llama3.2",
    val aiAutoConnect: Boolean = true,

) {
    // The configured interval is scaled rather than replaced. With the 3000 ms default, BALANCED
    // gives 6000 and LOW_POWER gives 15000. Any unrecognised profile string is treated like FULL.
    val effectiveRouteAnnounceMs: Long get() = routeAnnounceIntervalMs * when (powerProfile) {
        "LOW_POWER" -> 5
        "BALANCED" -> 2
        else -> 1
    }

    // Unlike the scaled intervals, BALANCED and LOW_POWER use fixed values here. In those profiles
    // routeEvalIntervalMs is ignored, even if it is set higher.
    val effectiveRouteEvalMs: Long get() = when (powerProfile) {
        "LOW_POWER" -> 2000L
        "BALANCED" -> 1000L
        else -> routeEvalIntervalMs
    }

    // With the 2000 ms default, BALANCED gives 4000 and LOW_POWER gives 10000.
    val effectiveDiscoveryMs: Long get() = discoveryIntervalMs * when (powerProfile) {
        "LOW_POWER" -> 5
        "BALANCED" -> 2
        else -> 1
    }

    // This interval is fixed per profile and does not read locationShareIntervalMs.
    val effectiveLocationUpdateMs: Long get() = when (powerProfile) {
        "LOW_POWER" -> 60000L
        "BALANCED" -> 30000L
        else -> 10000L
    }

    // With the 1000 ms default, LOW_POWER gives 5000 ms between samples.
    val effectiveAnalyticsSampleMs: Long get() = sampleIntervalMs * when (powerProfile) {
        "LOW_POWER" -> 5
        "BALANCED" -> 2
        else -> 1
    }

    // With the 5000 ms default, BALANCED gives 10000 and LOW_POWER gives 25000.
    val effectiveTopologySnapshotMs: Long get() = topologySnapshotIntervalMs * when (powerProfile) {
        "LOW_POWER" -> 5
        "BALANCED" -> 2
        else -> 1
    }

    // LOW_POWER forces Bluetooth RFCOMM, BLE and Wi-Fi Direct off whatever their toggles say.
    // Other profiles pass the toggles through unchanged.
    val effectiveBtEnabled: Boolean get() = bluetoothRfcommEnabled && powerProfile != "LOW_POWER"
    val effectiveBleEnabled: Boolean get() = bluetoothLeEnabled && powerProfile != "LOW_POWER"
    val effectiveWifiDirectEnabled: Boolean get() = wifiDirectEnabled && powerProfile != "LOW_POWER"

    // Exactly one of these two is true. An unrecognised profile string selects the network
    // provider here, even though the interval getters treat it like FULL.
    val useGpsProvider: Boolean get() = powerProfile == "FULL"
    val useNetworkProvider: Boolean get() = powerProfile != "FULL"

    /** Network ID string: NETWORKNAME-SECOND-THIRD */
    val networkId: String get() = "$networkName-$networkSecondOctet-$networkThirdOctet"

    /** Full node identifier: NETWORKNAME-SECOND-THIRD-LAST */
    val nodeFullId: String get() = "$networkName-$networkSecondOctet-$networkThirdOctet-$nodeLastOctet"

    /** Mesh IP = 172.SECOND.THIRD.LAST */
    val meshIp: String get() = "172.$networkSecondOctet.$networkThirdOctet.$nodeLastOctet"

    /** Mesh subnet: 172.SECOND.THIRD.0/24 */
    val meshSubnet: String get() = "172.$networkSecondOctet.$networkThirdOctet.0/24"

    /** Mesh IP prefix: 172.SECOND.THIRD */
    val meshIpPrefix: String get() = "172.$networkSecondOctet.$networkThirdOctet"

    /** Is this node on a private network (second octet 16-31) */
    val isValidSecondOctet: Boolean get() = networkSecondOctet in 16..31

    // Every preset ID parses through parseNetworkId. "CHAZ-16-201" matches the default networkName
    // and octets.
    companion object {
        /** Preset network IDs */
        val PRESET_NETWORKS = listOf(
            "ALPHA-16-1", "BRAVO-16-2", "CHARLIE-16-3", "DELTA-16-4",
            "ECHO-16-5", "FOXTROT-16-6", "GOLF-16-7", "HOTEL-16-8",
            "INDIA-16-9", "JULIET-16-10", "KILO-16-11", "LIMA-16-12",
            "MIKE-16-13", "NOVEMBER-16-14", "OSCAR-16-15", "PAPA-16-16",
            "QUEBEC-16-17", "ROMEO-16-18", "SIERRA-16-19", "TANGO-16-20",
            "CHAZ-16-201",
        )

        /** Parse a network ID string into components */
        fun parseNetworkId(netId: String): Triple<String, Int, Int>? {
            // The name part may itself contain dashes, so only the last two parts are read as
            // octets. For example, "MY-NET-17-50" gives ("MY-NET", 17, 50).
            val parts = netId.split("-")
            // Inputs with fewer than three parts, such as "ALPHA-16", have no name and two octets
            // to read, so they are rejected.
            if (parts.size < 3) return null
            val name = parts.dropLast(2).joinToString("-")
            // A non-numeric octet rejects the whole ID rather than falling back to a default.
            val octet2 = parts[parts.size - 2].toIntOrNull() ?: return null
            val octet3 = parts.last().toIntOrNull() ?: return null
            if (octet2 !in 16..31 || octet3 !in 0..255) return null
            return Triple(name, octet2, octet3)
        }
    }
}
