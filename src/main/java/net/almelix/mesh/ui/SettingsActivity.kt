/*
 * Settings screen that loads the current configuration from the application's config manager,
 * fills each switch, text field and the power-profile spinner from it, and writes the widget
 * values back when Save is pressed. onCreate reads the config once into cfg, and the save listener
 * reads the widgets again at click time. The save listener turns text into numbers with fallback
 * defaults and passes a copy call to store.update, then closes the screen. A listener on the Wi-Fi
 * Direct switch forces the Wi-Fi switch on, and the back button closes without saving.
 */
package net.almelix.mesh.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.R
import net.almelix.mesh.config.ChazConfig
import net.almelix.mesh.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {
    /**
     * Assigned first thing in onCreate, so every use in this class comes after inflation; reading
     * it earlier would throw UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The cast throws ClassCastException if the application object is not a ChazApplication.
        val app = application as ChazApplication
        val store = app.configManager
        // Snapshot read once, so the widgets show the values as they were when the screen opened
        // and do not follow later changes.
        val cfg = store.config

        // === Helpers to reduce uniform code ===
        fun SwitchCompat.bindChecked(value: Boolean) { isChecked = value }
        // Generic over TextView, so the same helper fills both plain text views and edit fields;
        // both helpers are local to onCreate.
        fun <T : android.widget.TextView> T.bindText(value: String) { text = value }

        // === Theme ===
        binding.switchDarkMode.bindChecked(cfg.darkMode)

        // === Identity ===
        binding.editNodeName.bindText(cfg.nodeName)
        // Shown as the combined network id string, but on save it is parsed back through
        // parseNetworkId into three parts, so whatever is typed here must parse or the old values
        // are kept.
        binding.editNetworkId.bindText(cfg.networkId)
        binding.editNetworkPassphrase.bindText(cfg.networkPassphrase)

        // === Radio Switches ===
        binding.switchWifi.bindChecked(cfg.wifiEnabled)
        binding.switchWifiDirect.bindChecked(cfg.wifiDirectEnabled)
        binding.switchBluetooth.bindChecked(cfg.bluetoothRfcommEnabled)
        binding.switchBle.bindChecked(cfg.bluetoothLeEnabled)
        binding.switchUsbEthernet.bindChecked(cfg.usbEthernetEnabled)
        binding.switchCellD2d.bindChecked(cfg.cellD2dEnabled)
        binding.switchCellular.bindChecked(cfg.cellularEnabled)
        binding.switchCellularSms.bindChecked(cfg.cellularSmsEnabled)

        // === Cellular Relay ===
        binding.editCellularPeers.bindText(cfg.cellularPeerPhones)
        val relayHost = cfg.cellularRelayHost
        val relayUrl = if (relayHost.isNotEmpty()) "$relayHost:${cfg.cellularRelayPort}" else ""
        binding.editCellularRelayHost.bindText(relayUrl)

        // === Cloud Relay ===
        binding.switchCloudRelay.bindChecked(cfg.cloudRelayEnabled)
        binding.editCloudRelayUrl.bindText(cfg.cloudRelayUrl)
        binding.editCloudRelayPassword.bindText(cfg.cloudRelayPassword)

        // === Network ===
        binding.switchVpn.bindChecked(cfg.vpnEnabled)
        binding.switchDhcp.bindChecked(cfg.dhcpServerEnabled)
        binding.switchGateway.bindChecked(cfg.gatewayEnabled)
        binding.switchAutoGateway.bindChecked(cfg.gatewayAutoDetect)
        binding.editConnectivityHost.bindText(cfg.connectivityCheckHost)
        binding.switchHotspotBridge.bindChecked(cfg.hotspotBridgeEnabled)

        // === Security ===
        binding.switchEncryption.bindChecked(cfg.encryptionEnabled)
        binding.switchDualLayer.bindChecked(cfg.dualLayerEncryption)
        binding.switchPfs.bindChecked(cfg.pfsEnabled)
        binding.switchVlan.bindChecked(cfg.vlanEnabled)

        // === Developer ===
        binding.switchAnalytics.bindChecked(cfg.analyticsEnabled)
        binding.switchDebugMode.bindChecked(cfg.debugMode)
        binding.switchAtCommands.bindChecked(cfg.atCommandsEnabled)

        // === Application ===
        binding.switchAutoStart.bindChecked(cfg.autoStartEnabled)

        // === Location ===
        binding.switchLocationSharing.bindChecked(cfg.locationSharingEnabled)
        // Stored in milliseconds but edited in whole seconds; integer division drops the
        // remainder, e.g. 45500 ms shows "45" and saves back as 45000.
        binding.editLocationInterval.bindText((cfg.locationShareIntervalMs / 1000).toString())

        // === Power Profile Spinner ===
        val powerProfiles = arrayOf("FULL", "BALANCED", "LOW_POWER")
        binding.spinnerPowerProfile.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, powerProfiles
        )
        // indexOf gives -1 for a stored profile not in the array, which the next line maps to
        // index 0, "FULL".
        val profileIndex = powerProfiles.indexOf(cfg.powerProfile)
        binding.spinnerPowerProfile.setSelection(if (profileIndex >= 0) profileIndex else 0)

        // === Sigma ===
        binding.switchSigmaEnabled.bindChecked(cfg.sigmaEnabled)
        binding.editSigmaServerHost.bindText(cfg.sigmaServerHost)
        binding.editSigmaXmppUser.bindText(cfg.sigmaXmppUser)
        binding.editSigmaXmppPassword.bindText(cfg.sigmaXmppPassword)
        binding.editSigmaMucRoom.bindText(cfg.sigmaMucRoom)
        binding.editSigmaClientPackage.bindText(cfg.sigmaClientPackage)

        // === TAK ===
        binding.switchTakEnabled.bindChecked(cfg.takEnabled)
        binding.editTakServerHost.bindText(cfg.takServerHost)
        // Shown as decimal text and parsed back with toIntOrNull on save.
        binding.editTakServerPort.bindText(cfg.takServerPort.toString())
        binding.switchTakTls.bindChecked(cfg.takTls)
        binding.editTakCallsignPrefix.bindText(cfg.takCallsignPrefix)

        // === JCAN ===
        binding.editJcanServerUrl.bindText(cfg.jcanServerUrl)
        binding.editJcanApiKey.bindText(cfg.jcanApiKey)
        binding.switchJcanAutoRegister.bindChecked(cfg.jcanAutoRegister)

        // === AI ===
        binding.switchAiEnabled.bindChecked(cfg.aiEnabled)
        binding.editAiOllamaUrl.bindText(cfg.aiOllamaUrl)
        binding.editAiDefaultModel.bindText(cfg.aiDefaultModel)
        binding.switchAiAutoConnect.bindChecked(cfg.aiAutoConnect)

        // === Wi-Fi Settings ===
        binding.switchWifiDirect.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !binding.switchWifi.isChecked) {
                // The listener is attached after the initial bindChecked calls, so loading the
                // saved state does not trigger it. Turning Wi-Fi Direct on while Wi-Fi is off
                // shows the message and switches Wi-Fi on; nothing here reacts when Wi-Fi is later
                // turned off.
                Toast.makeText(this, R.string.wifi_direct_requires_wifi, Toast.LENGTH_LONG).show()
                binding.switchWifi.isChecked = true
            }
        }

        // === Save ===
        binding.buttonSave.setOnClickListener {
            // Empty or non-numeric text falls back to 30 seconds; any value that parses as a Long
            // is accepted as is.
            val interval = binding.editLocationInterval.text.toString().toLongOrNull() ?: 30
            // Empty or non-numeric text falls back to port 8087.
            val port = binding.editTakServerPort.text.toString().toIntOrNull() ?: 8087
            val parts = binding.editCellularRelayHost.text.toString().split(":")

            // A null result leaves networkName and both octets at the values already held by the
            // copy receiver, so an unparseable id does not overwrite them.
            val network = ChazConfig.parseNetworkId(binding.editNetworkId.text.toString())
            // Each field is rebuilt from the widget state at click time; fields not named in copy
            // keep whatever the receiver supplied by store.update holds.
            store.update {
                copy(
                    darkMode = binding.switchDarkMode.isChecked,
                    nodeName = binding.editNodeName.text.toString(),
                    networkName = network?.first ?: networkName,
                    networkSecondOctet = network?.second ?: networkSecondOctet,
                    networkThirdOctet = network?.third ?: networkThirdOctet,
                    networkPassphrase = binding.editNetworkPassphrase.text.toString(),
                    wifiEnabled = binding.switchWifi.isChecked,
                    wifiDirectEnabled = binding.switchWifiDirect.isChecked,
                    bluetoothRfcommEnabled = binding.switchBluetooth.isChecked,
                    bluetoothLeEnabled = binding.switchBle.isChecked,
                    usbEthernetEnabled = binding.switchUsbEthernet.isChecked,
                    cellD2dEnabled = binding.switchCellD2d.isChecked,
                    cellularEnabled = binding.switchCellular.isChecked,
                    cellularSmsEnabled = binding.switchCellularSms.isChecked,
                    cellularPeerPhones = binding.editCellularPeers.text.toString(),
                    cellularRelayHost = parts.getOrElse(0) { "" },
                    cellularRelayPort = parts.getOrElse(1) { "9090" }.toIntOrNull() ?: 9090,
                    cloudRelayEnabled = binding.switchCloudRelay.isChecked,
                    cloudRelayUrl = binding.editCloudRelayUrl.text.toString(),
                    cloudRelayPassword = binding.editCloudRelayPassword.text.toString(),
                    vpnEnabled = binding.switchVpn.isChecked,
                    dhcpServerEnabled = binding.switchDhcp.isChecked,
                    gatewayEnabled = binding.switchGateway.isChecked,
                    gatewayAutoDetect = binding.switchAutoGateway.isChecked,
                    connectivityCheckHost = binding.editConnectivityHost.text.toString(),
                    hotspotBridgeEnabled = binding.switchHotspotBridge.isChecked,
                    encryptionEnabled = binding.switchEncryption.isChecked,
                    dualLayerEncryption = binding.switchDualLayer.isChecked,
                    pfsEnabled = binding.switchPfs.isChecked,
                    vlanEnabled = binding.switchVlan.isChecked,
                    analyticsEnabled = binding.switchAnalytics.isChecked,
                    debugMode = binding.switchDebugMode.isChecked,
                    atCommandsEnabled = binding.switchAtCommands.isChecked,
                    autoStartEnabled = binding.switchAutoStart.isChecked,
                    locationSharingEnabled = binding.switchLocationSharing.isChecked,
                    locationShareIntervalMs = interval * 1000,
                    powerProfile = binding.spinnerPowerProfile.selectedItem?.toString() ?: "BALANCED",
                    sigmaEnabled = binding.switchSigmaEnabled.isChecked,
                    sigmaServerHost = binding.editSigmaServerHost.text.toString(),
                    sigmaXmppUser = binding.editSigmaXmppUser.text.toString(),
                    sigmaXmppPassword = binding.editSigmaXmppPassword.text.toString(),
                    sigmaMucRoom = binding.editSigmaMucRoom.text.toString(),
                    sigmaClientPackage = binding.editSigmaClientPackage.text.toString(),
                    takEnabled = binding.switchTakEnabled.isChecked,
                    takServerHost = binding.editTakServerHost.text.toString(),
                    takServerPort = port,
                    takTls = binding.switchTakTls.isChecked,
                    takCallsignPrefix = binding.editTakCallsignPrefix.text.toString(),
                    jcanServerUrl = binding.editJcanServerUrl.text.toString(),
                    jcanApiKey = binding.editJcanApiKey.text.toString(),
                    jcanAutoRegister = binding.switchJcanAutoRegister.isChecked,
                    aiEnabled = binding.switchAiEnabled.isChecked,
                    aiOllamaUrl = binding.editAiOllamaUrl.text.toString(),
                    aiDefaultModel = binding.editAiDefaultModel.text.toString(),
                    aiAutoConnect = binding.switchAiAutoConnect.isChecked,
                )
            }
            // Runs after store.update returns, closing the screen once the new values have been
            // handed to the store.
            finish()
        }
        // Leaves without calling store.update, so any edits made on the screen are discarded.
        binding.buttonBack.setOnClickListener { finish() }
    }
}
