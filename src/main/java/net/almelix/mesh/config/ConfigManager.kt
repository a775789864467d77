/*
 * Keeps one configuration object in a private SharedPreferences file and republishes it whenever
 * it changes. On construction every key is read into a snapshot that seeds a StateFlow, and later
 * reads of the current value come from that flow, not from storage. Changes go through update,
 * which builds a whole new config from the current one and writes every key, or through
 * updateField, which writes one raw key and then rereads them all. Both paths end the same way:
 * the new snapshot is stored in the flow, then handed to each registered listener in turn on the
 * caller's thread.
 */
package net.almelix.mesh.config

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ConfigManager — persists ChazConfig to SharedPreferences and exposes it
 * as a reactive StateFlow.
 *
 * Consumers can observe [configFlow] or register a [ConfigChangeListener].
 */
class ConfigManager(private val context: Context) {

    companion object {
        /**
         * Name of the preferences file that backs every key below. Changing it points the manager
         * at a different, possibly empty file, so every field would fall back to the defaults in
         * loadConfig.
         */
        private const val PREFS_NAME = "chaz_config"
    }

    /**
     * Must stay declared above _configFlow: Kotlin runs property initializers in declaration
     * order, and _configFlow's initializer calls loadConfig, which reads prefs.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Seeded with one full read of storage at construction time. After this, storage is only read
     * again by updateField; update trusts the snapshot it holds.
     */
    private val _configFlow = MutableStateFlow(loadConfig())

    /** Observe config changes reactively */
    val configFlow: StateFlow<ChazConfig> = _configFlow.asStateFlow()

    /** Current config snapshot (non-reactive) */
    val config: ChazConfig get() = _configFlow.value

    /** Listeners for config change events (non-Flow consumers) */
    private val listeners = mutableListOf<ConfigChangeListener>()

    /**
     * A single-method callback, so callers can pass a lambda. It is called synchronously inside
     * update and updateField, after the flow already holds the new value, so reading config from
     * inside the callback returns the same object it was given.
     */
    fun interface ConfigChangeListener {
        fun onConfigChanged(config: ChazConfig)
    }

    /**
     * The list accepts duplicates, so registering the same listener twice means it is notified
     * twice per change.
     */
    fun addListener(listener: ConfigChangeListener) {
        listeners.add(listener)
    }

    /**
     * MutableList.remove drops only the first matching entry; a listener added twice stays
     * registered once after one call. Removing a listener that was never added does nothing.
     */
    fun removeListener(listener: ConfigChangeListener) {
        listeners.remove(listener)
    }

    /**
     * Update the config with a transform function.
     * Persists changes to SharedPreferences and notifies all subscribers.
     */
    fun update(transform: ChazConfig.() -> ChazConfig) {
        // The transform gets the current snapshot as its receiver and must return a complete
        // config. Fields it leaves untouched keep their current values. If it throws, nothing
        // below runs: storage, the flow and the listeners stay unchanged.
        val newConfig = config.transform()
        // Writes every field, not only those the transform changed. Storage is updated before the
        // flow, so anything that reacts to the new value and rereads preferences sees the same
        // data.
        saveConfig(newConfig)
        // StateFlow emits only when the new value differs from the current one by equals(), so an
        // update that returns an equal config does not wake flow collectors. Listeners below are
        // still called.
        _configFlow.value = newConfig
        // Listeners run in registration order. An exception from one stops the rest from being
        // notified and propagates to the caller of update, but by then storage and the flow are
        // already updated.
        listeners.forEach { it.onConfigChanged(newConfig) }
    }

    /**
     * Update a single config field by key.
     * Values of unsupported types are not written; the config is still reloaded.
     */
    fun updateField(key: String, value: Any) {
        // Works on raw keys and bypasses the snapshot. The key only affects the config if
        // loadConfig reads it, and the stored type has to match the getter loadConfig uses for
        // that key. For example, updateField("maxHops", 20L) stores a Long, and getInt("maxHops")
        // then throws ClassCastException on the next load.
        val editor = prefs.edit()
        // Kotlin matches the runtime type, with no conversion between number types. A literal such
        // as 0.5 is a Double and matches no branch, so 0.5f is needed for float fields; an Int
        // literal such as 5 will not fill a Long field.
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the loadConfig call that follows already sees the new value.
        editor.apply()
        // Rebuilds the whole config from storage rather than patching one field. That is the only
        // way a raw key can reach the typed snapshot, and it also picks up anything written to the
        // same file by other code.
        _configFlow.value = loadConfig()
        // Reads the flow's value instead of keeping a local copy. That is the snapshot just set on
        // the line above, as long as no other thread changes it in between.
        listeners.forEach { it.onConfigChanged(_configFlow.value) }
    }

    /**
     * Builds a config from storage, giving each field its own default when its key is absent. That
     * happens on first launch and for any key never written by saveConfig or updateField.
     */
    private fun loadConfig(): ChazConfig {
        // Every key string and getter type here has to match its counterpart in saveConfig. If a
        // key is misspelled on one side, that field always comes back as its default. If a type
        // differs, the getter throws ClassCastException. For string fields, getString is nullable
        // to Kotlin, so the elvis repeats the default to yield a non-null String.
        return ChazConfig(
            nodeName = prefs.getString("nodeName", "CHAZ") ?: "CHAZ",
            networkName = prefs.getString("networkName", "CHAZ") ?: "CHAZ",
            networkSecondOctet = prefs.getInt("networkSecondOctet", 16),
            networkThirdOctet = prefs.getInt("networkThirdOctet", 201),
            nodeLastOctet = prefs.getInt("nodeLastOctet", 0),
            networkPassphrase = prefs.getString("networkPassphrase", "chaz-mesh-default") ?: "chaz-mesh-default",
            additionalNetworks = prefs.getString("additionalNetworks", "") ?: "",
            bridgingEnabled = prefs.getBoolean("bridgingEnabled", false),
            wifiEnabled = prefs.getBoolean("wifiEnabled", true),
            wifiDirectEnabled = prefs.getBoolean("wifiDirectEnabled", true),
            bluetoothRfcommEnabled = prefs.getBoolean("bluetoothRfcommEnabled", true),
            bluetoothLeEnabled = prefs.getBoolean("bluetoothLeEnabled", true),
            usbEthernetEnabled = prefs.getBoolean("usbEthernetEnabled", true),
            cellD2dEnabled = prefs.getBoolean("cellD2dEnabled", true),
            cellularEnabled = prefs.getBoolean("cellularEnabled", true),
            cellularSmsEnabled = prefs.getBoolean("cellularSmsEnabled", true),
            cellularPeerPhones = prefs.getString("cellularPeerPhones", "") ?: "",
            cellularRelayHost = prefs.getString("cellularRelayHost", "") ?: "",
            cellularRelayPort = prefs.getInt("cellularRelayPort", 19751),
            cloudRelayEnabled = prefs.getBoolean("cloudRelayEnabled", true),
            cloudRelayUrl = prefs.getString("cloudRelayUrl", "relay.meshnet.example:19751") ?: "relay.meshnet.example:19751",
            cloudRelayPassword = prefs.getString("cloudRelayPassword", "CHANGE_ME") ?: "CHANGE_ME",
            vpnEnabled = prefs.getBoolean("vpnEnabled", true),
            dhcpServerEnabled = prefs.getBoolean("dhcpServerEnabled", true),
            dhcpPoolStart = prefs.getInt("dhcpPoolStart", 100),
            dhcpPoolEnd = prefs.getInt("dhcpPoolEnd", 200),
            gatewayEnabled = prefs.getBoolean("gatewayEnabled", false),
            gatewayAutoDetect = prefs.getBoolean("gatewayAutoDetect", true),
            gatewayAutoConnect = prefs.getBoolean("gatewayAutoConnect", true),
            connectivityCheckHost = prefs.getString("connectivityCheckHost", "8.8.8.8") ?: "8.8.8.8",
            connectivityCheckPort = prefs.getInt("connectivityCheckPort", 53),
            hotspotBridgeEnabled = prefs.getBoolean("hotspotBridgeEnabled", false),
            routeAnnounceIntervalMs = prefs.getLong("routeAnnounceIntervalMs", 3000L),
            routeTimeoutMs = prefs.getLong("routeTimeoutMs", 30000L),
            maxHops = prefs.getInt("maxHops", 15),
            linkQualityWeight = prefs.getFloat("linkQualityWeight", 0.7f),
            routeEvalIntervalMs = prefs.getLong("routeEvalIntervalMs", 200L),
            routeMetricHopsWeight = prefs.getFloat("routeMetricHopsWeight", 0.3f),
            routeMetricLatencyWeight = prefs.getFloat("routeMetricLatencyWeight", 0.4f),
            routeMetricSignalWeight = prefs.getFloat("routeMetricSignalWeight", 0.3f),
            relayMaxTtl = prefs.getInt("relayMaxTtl", 15),
            encryptionEnabled = prefs.getBoolean("encryptionEnabled", true),
            dualLayerEncryption = prefs.getBoolean("dualLayerEncryption", true),
            pfsEnabled = prefs.getBoolean("pfsEnabled", true),
            keyRotationIntervalMs = prefs.getLong("keyRotationIntervalMs", 3600000L),
            vlanEnabled = prefs.getBoolean("vlanEnabled", false),
            vlanId = prefs.getInt("vlanId", 1),
            vlanTrunkEnabled = prefs.getBoolean("vlanTrunkEnabled", false),
            discoveryPort = prefs.getInt("discoveryPort", 19730),
            dataPort = prefs.getInt("dataPort", 19731),
            discoveryIntervalMs = prefs.getLong("discoveryIntervalMs", 2000L),
            discoveryBeaconAddresses = prefs.getString("discoveryBeaconAddresses", "255.255.255.255,224.0.0.167") ?: "255.255.255.255,224.0.0.167",
            chatHistoryRetentionDays = prefs.getInt("chatHistoryRetentionDays", 7),
            pushNotificationsEnabled = prefs.getBoolean("pushNotificationsEnabled", true),
            callsEnabled = prefs.getBoolean("callsEnabled", true),
            videoEnabled = prefs.getBoolean("videoEnabled", true),
            blockedNodes = prefs.getString("blockedNodes", "") ?: "",
            analyticsEnabled = prefs.getBoolean("analyticsEnabled", true),
            sampleIntervalMs = prefs.getLong("sampleIntervalMs", 1000L),
            maxSamplesStored = prefs.getInt("maxSamplesStored", 3600),
            topologySnapshotIntervalMs = prefs.getLong("topologySnapshotIntervalMs", 5000L),
            advancedPassword = prefs.getString("advancedPassword", "") ?: "",
            jcanServerUrl = prefs.getString("jcanServerUrl", "https://meshnet.example") ?: "https://meshnet.example",
            jcanApiKey = prefs.getString("jcanApiKey", "") ?: "",
            jcanAutoRegister = prefs.getBoolean("jcanAutoRegister", true),
            gatewayModemEnabled = prefs.getBoolean("gatewayModemEnabled", false),
            gatewayModemPort = prefs.getString("gatewayModemPort", "/dev/ttyUSB2") ?: "/dev/ttyUSB2",
            gatewayModemApn = prefs.getString("gatewayModemApn", "fast.t-mobile.com") ?: "fast.t-mobile.com",
            gatewayModemBandLock = prefs.getString("gatewayModemBandLock", "") ?: "",
            gatewayModemGpsEnabled = prefs.getBoolean("gatewayModemGpsEnabled", true),
            activeVsimProfileId = prefs.getString("activeVsimProfileId", "") ?: "",
            vsimProfiles = prefs.getString("vsimProfiles", "") ?: "",
            lastProvisionProfileId = prefs.getString("lastProvisionProfileId", "") ?: "",
            provisionedAt = prefs.getLong("provisionedAt", 0L),
            powerProfile = prefs.getString("powerProfile", "FULL") ?: "FULL",
            debugMode = prefs.getBoolean("debugMode", false),
            verboseLogging = prefs.getBoolean("verboseLogging", false),
            atCommandsEnabled = prefs.getBoolean("atCommandsEnabled", false),
            darkMode = prefs.getBoolean("darkMode", true),
            autoStartEnabled = prefs.getBoolean("autoStartEnabled", true),
            locationSharingEnabled = prefs.getBoolean("locationSharingEnabled", true),
            locationShareIntervalMs = prefs.getLong("locationShareIntervalMs", 30000L),
            sigmaEnabled = prefs.getBoolean("sigmaEnabled", false),
            sigmaServerHost = prefs.getString("sigmaServerHost", "") ?: "",
            sigmaClientPackage = prefs.getString("sigmaClientPackage", "com.redcom.sigma.client") ?: "com.redcom.sigma.client",
            sigmaWebUrl = prefs.getString("sigmaWebUrl", "") ?: "",
            sigmaApiToken = prefs.getString("sigmaApiToken", "") ?: "",
            sigmaXmppUser = prefs.getString("sigmaXmppUser", "") ?: "",
            sigmaXmppPassword = prefs.getString("sigmaXmppPassword", "") ?: "",
            sigmaXmppPort = prefs.getInt("sigmaXmppPort", 5222),
            sigmaMucRoom = prefs.getString("sigmaMucRoom", "") ?: "",
            takEnabled = prefs.getBoolean("takEnabled", false),
            takServerHost = prefs.getString("takServerHost", "") ?: "",
            takServerPort = prefs.getInt("takServerPort", 8088),
            takServerWebUrl = prefs.getString("takServerWebUrl", "") ?: "",
            takBridgeEnabled = prefs.getBoolean("takBridgeEnabled", false),
            takTls = prefs.getBoolean("takTls", false),
            takCallsignPrefix = prefs.getString("takCallsignPrefix", "CHAZ") ?: "CHAZ",
            loraEnabled = prefs.getBoolean("loraEnabled", true),
            loraDeviceAddress = prefs.getString("loraDeviceAddress", "") ?: "",
            loraConnectionMode = prefs.getString("loraConnectionMode", "auto") ?: "auto",
            loraFrequency = prefs.getFloat("loraFrequency", 906.875f),
            loraSpreadingFactor = prefs.getInt("loraSpreadingFactor", 11),
            loraBandwidth = prefs.getInt("loraBandwidth", 250),
            loraTxPower = prefs.getInt("loraTxPower", 22),
            loraChannel = prefs.getInt("loraChannel", 0),
            loraPsk = prefs.getString("loraPsk", "") ?: "",
            aiEnabled = prefs.getBoolean("aiEnabled", true),
            aiOllamaUrl = prefs.getString("aiOllamaUrl", "http://127.0.0.1:11434") ?: "http://127.0.0.1:11434",
            aiDefaultModel = prefs.getString("aiDefaultModel", "llama3.2") ?: "llama3.2",
            aiAutoConnect = prefs.getBoolean("aiAutoConnect", true),
            gatewayDnsServer = prefs.getString("gatewayDnsServer", "8.8.8.8") ?: "8.8.8.8",
            gatewayDnsPort = prefs.getInt("gatewayDnsPort", 53),
            dhcpReplyAddress = prefs.getString("dhcpReplyAddress", "255.255.255.255") ?: "255.255.255.255"
        )
    }

    /**
     * Writes every field through one editor and commits once with apply. After the first call,
     * defaults that were never stored become explicit entries, so later changes to a default in
     * loadConfig do not affect keys already saved.
     */
    private fun saveConfig(config: ChazConfig) {
        // Kotlin's apply scope function makes the editor the receiver for every put below. The
        // apply() call at its end is the editor's own commit method, not the scope function.
        prefs.edit().apply {
            // String fields are stored as given; an empty string is stored as a value and read
            // back as empty, not replaced by the default.
            putString("nodeName", config.nodeName)
            putString("networkName", config.networkName)
            putInt("networkSecondOctet", config.networkSecondOctet)
            putInt("networkThirdOctet", config.networkThirdOctet)
            putInt("nodeLastOctet", config.nodeLastOctet)
            putString("networkPassphrase", config.networkPassphrase)
            putString("additionalNetworks", config.additionalNetworks)
            // Boolean flags pair with getBoolean in loadConfig; reading one stored under another
            // type would throw.
            putBoolean("bridgingEnabled", config.bridgingEnabled)
            putBoolean("wifiEnabled", config.wifiEnabled)
            putBoolean("wifiDirectEnabled", config.wifiDirectEnabled)
            putBoolean("bluetoothRfcommEnabled", config.bluetoothRfcommEnabled)
            putBoolean("bluetoothLeEnabled", config.bluetoothLeEnabled)
            putBoolean("usbEthernetEnabled", config.usbEthernetEnabled)
            putBoolean("cellD2dEnabled", config.cellD2dEnabled)
            putBoolean("cellularEnabled", config.cellularEnabled)
            putBoolean("cellularSmsEnabled", config.cellularSmsEnabled)
            putString("cellularPeerPhones", config.cellularPeerPhones)
            putString("cellularRelayHost", config.cellularRelayHost)
            // Ports are stored as Int and read back with getInt, with no range check here or in
            // loadConfig.
            putInt("cellularRelayPort", config.cellularRelayPort)
            putBoolean("cloudRelayEnabled", config.cloudRelayEnabled)
            putString("cloudRelayUrl", config.cloudRelayUrl)
            putString("cloudRelayPassword", config.cloudRelayPassword)
            putBoolean("vpnEnabled", config.vpnEnabled)
            putBoolean("dhcpServerEnabled", config.dhcpServerEnabled)
            putInt("dhcpPoolStart", config.dhcpPoolStart)
            putInt("dhcpPoolEnd", config.dhcpPoolEnd)
            putBoolean("gatewayEnabled", config.gatewayEnabled)
            putBoolean("gatewayAutoDetect", config.gatewayAutoDetect)
            putBoolean("gatewayAutoConnect", config.gatewayAutoConnect)
            putString("connectivityCheckHost", config.connectivityCheckHost)
            putInt("connectivityCheckPort", config.connectivityCheckPort)
            putBoolean("hotspotBridgeEnabled", config.hotspotBridgeEnabled)
            // Durations in milliseconds use putLong to match getLong; storing one with putInt
            // would make the later getLong throw ClassCastException.
            putLong("routeAnnounceIntervalMs", config.routeAnnounceIntervalMs)
            putLong("routeTimeoutMs", config.routeTimeoutMs)
            putInt("maxHops", config.maxHops)
            // Weights are stored as Float, matching getFloat. A Float keeps about seven
            // significant digits, so a value built from Double arithmetic loses precision when
            // stored.
            putFloat("linkQualityWeight", config.linkQualityWeight)
            putLong("routeEvalIntervalMs", config.routeEvalIntervalMs)
            putFloat("routeMetricHopsWeight", config.routeMetricHopsWeight)
            putFloat("routeMetricLatencyWeight", config.routeMetricLatencyWeight)
            // The three route metric weights are stored independently. Nothing here checks that
            // they add up to any total.
            putFloat("routeMetricSignalWeight", config.routeMetricSignalWeight)
            putInt("relayMaxTtl", config.relayMaxTtl)
            putBoolean("encryptionEnabled", config.encryptionEnabled)
            putBoolean("dualLayerEncryption", config.dualLayerEncryption)
            putBoolean("pfsEnabled", config.pfsEnabled)
            putLong("keyRotationIntervalMs", config.keyRotationIntervalMs)
            putBoolean("vlanEnabled", config.vlanEnabled)
            putInt("vlanId", config.vlanId)
            putBoolean("vlanTrunkEnabled", config.vlanTrunkEnabled)
            putInt("discoveryPort", config.discoveryPort)
            putInt("dataPort", config.dataPort)
            putLong("discoveryIntervalMs", config.discoveryIntervalMs)
            putString("discoveryBeaconAddresses", config.discoveryBeaconAddresses)
            putInt("chatHistoryRetentionDays", config.chatHistoryRetentionDays)
            putBoolean("pushNotificationsEnabled", config.pushNotificationsEnabled)
            putBoolean("callsEnabled", config.callsEnabled)
            putBoolean("videoEnabled", config.videoEnabled)
            putString("blockedNodes", config.blockedNodes)
            putBoolean("analyticsEnabled", config.analyticsEnabled)
            putLong("sampleIntervalMs", config.sampleIntervalMs)
            putInt("maxSamplesStored", config.maxSamplesStored)
            putLong("topologySnapshotIntervalMs", config.topologySnapshotIntervalMs)
            putString("advancedPassword", config.advancedPassword)
            putString("jcanServerUrl", config.jcanServerUrl)
            putString("jcanApiKey", config.jcanApiKey)
            putBoolean("jcanAutoRegister", config.jcanAutoRegister)
            putBoolean("gatewayModemEnabled", config.gatewayModemEnabled)
            putString("gatewayModemPort", config.gatewayModemPort)
            putString("gatewayModemApn", config.gatewayModemApn)
            putString("gatewayModemBandLock", config.gatewayModemBandLock)
            putBoolean("gatewayModemGpsEnabled", config.gatewayModemGpsEnabled)
            putString("activeVsimProfileId", config.activeVsimProfileId)
            putString("vsimProfiles", config.vsimProfiles)
            putString("lastProvisionProfileId", config.lastProvisionProfileId)
            // Stored as Long to match getLong, whose default is 0 when the key is absent.
            putLong("provisionedAt", config.provisionedAt)
            putString("powerProfile", config.powerProfile)
            putBoolean("debugMode", config.debugMode)
            putBoolean("verboseLogging", config.verboseLogging)
            putBoolean("atCommandsEnabled", config.atCommandsEnabled)
            putBoolean("darkMode", config.darkMode)
            putBoolean("autoStartEnabled", config.autoStartEnabled)
            putBoolean("locationSharingEnabled", config.locationSharingEnabled)
            putLong("locationShareIntervalMs", config.locationShareIntervalMs)
            putBoolean("sigmaEnabled", config.sigmaEnabled)
            putString("sigmaServerHost", config.sigmaServerHost)
            putString("sigmaClientPackage", config.sigmaClientPackage)
            putString("sigmaWebUrl", config.sigmaWebUrl)
            putString("sigmaApiToken", config.sigmaApiToken)
            putString("sigmaXmppUser", config.sigmaXmppUser)
            putString("sigmaXmppPassword", config.sigmaXmppPassword)
            putInt("sigmaXmppPort", config.sigmaXmppPort)
            putString("sigmaMucRoom", config.sigmaMucRoom)
            putBoolean("takEnabled", config.takEnabled)
            putString("takServerHost", config.takServerHost)
            putInt("takServerPort", config.takServerPort)
            putString("takServerWebUrl", config.takServerWebUrl)
            putBoolean("takBridgeEnabled", config.takBridgeEnabled)
            putBoolean("takTls", config.takTls)
            putString("takCallsignPrefix", config.takCallsignPrefix)
            putBoolean("loraEnabled", config.loraEnabled)
            putString("loraDeviceAddress", config.loraDeviceAddress)
            putString("loraConnectionMode", config.loraConnectionMode)
            // Float again, matching getFloat in loadConfig; the same precision limit as the
            // weights applies.
            putFloat("loraFrequency", config.loraFrequency)
            putInt("loraSpreadingFactor", config.loraSpreadingFactor)
            putInt("loraBandwidth", config.loraBandwidth)
            putInt("loraTxPower", config.loraTxPower)
            putInt("loraChannel", config.loraChannel)
            putString("loraPsk", config.loraPsk)
            putBoolean("aiEnabled", config.aiEnabled)
            putString("aiOllamaUrl", config.aiOllamaUrl)
            putString("aiDefaultModel", config.aiDefaultModel)
            putBoolean("aiAutoConnect", config.aiAutoConnect)
            putString("gatewayDnsServer", config.gatewayDnsServer)
            putInt("gatewayDnsPort", config.gatewayDnsPort)
            // Last key in the batch. A field added to the config needs a put here and a matching
            // read in loadConfig, or it falls back to its default on the next load.
            putString("dhcpReplyAddress", config.dhcpReplyAddress)
            // Commits the whole batch at once. In-memory preferences change immediately and disk
            // is written in the background, so update can publish to the flow right after this
            // returns without waiting for the disk write.
            apply()
        }
    }
}
