package net.almelix.mesh.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import databinding.SettingsBinding
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.R

class SettingsActivity : AppCompatActivity() {
    lateinit var binding: SettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val app = application as ChazApplication
        val store = app.settingsStore
        val cfg = store.config

        // === Helpers to reduce uniform code ===
        fun SwitchCompat.bindChecked(value: Boolean) { isChecked = value }
        fun <T : android.widget.TextView> T.bindText(value: String) { text = value }

        // === Theme ===
        binding.switchDarkMode.bindChecked(cfg.darkMode)

        // === Identity ===
        binding.editNodeName.bindText(cfg.nodeName)
        binding.editNetworkId.bindText(cfg.networkLabel)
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
        binding.editLocationInterval.bindText((cfg.locationShareIntervalMs / 1000).toString())

        // === Power Profile Spinner ===
        val powerProfiles = arrayOf("FULL", "BALANCED", "LOW_POWER")
        binding.spinnerPowerProfile.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, powerProfiles
        )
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
                Toast.makeText(this, R.string.wifi_direct_requires_wifi, Toast.LENGTH_LONG).show()
                binding.switchWifi.isChecked = true
            }
        }

        // === Save ===
        binding.buttonSave.setOnClickListener {
            val interval = binding.editLocationInterval.text.toString().toLongOrNull() ?: 30
            val port = binding.editTakServerPort.text.toString().toIntOrNull() ?: 8087
            val parts = binding.editCellularRelayHost.text.toString().split(":")

            cfg.darkMode = binding.switchDarkMode.isChecked
            cfg.nodeName = binding.editNodeName.text.toString()
            cfg.networkLabel = binding.editNetworkId.text.toString()
            cfg.networkPassphrase = binding.editNetworkPassphrase.text.toString()
            cfg.wifiEnabled = binding.switchWifi.isChecked
            cfg.wifiDirectEnabled = binding.switchWifiDirect.isChecked
            cfg.bluetoothRfcommEnabled = binding.switchBluetooth.isChecked
            cfg.bluetoothLeEnabled = binding.switchBle.isChecked
            cfg.usbEthernetEnabled = binding.switchUsbEthernet.isChecked
            cfg.cellD2dEnabled = binding.switchCellD2d.isChecked
            cfg.cellularEnabled = binding.switchCellular.isChecked
            cfg.cellularSmsEnabled = binding.switchCellularSms.isChecked
            cfg.cellularPeerPhones = binding.editCellularPeers.text.toString()
            cfg.cellularRelayHost = parts.getOrElse(0) { "" }
            cfg.cellularRelayPort = parts.getOrElse(1) { "9090" }.toIntOrNull() ?: 9090
            cfg.cloudRelayEnabled = binding.switchCloudRelay.isChecked
            cfg.cloudRelayUrl = binding.editCloudRelayUrl.text.toString()
            cfg.cloudRelayPassword = binding.editCloudRelayPassword.text.toString()
            cfg.vpnEnabled = binding.switchVpn.isChecked
            cfg.dhcpServerEnabled = binding.switchDhcp.isChecked
            cfg.gatewayEnabled = binding.switchGateway.isChecked
            cfg.gatewayAutoDetect = binding.switchAutoGateway.isChecked
            cfg.connectivityCheckHost = binding.editConnectivityHost.text.toString()
            cfg.hotspotBridgeEnabled = binding.switchHotspotBridge.isChecked
            cfg.encryptionEnabled = binding.switchEncryption.isChecked
            cfg.dualLayerEncryption = binding.switchDualLayer.isChecked
            cfg.pfsEnabled = binding.switchPfs.isChecked
            cfg.vlanEnabled = binding.switchVlan.isChecked
            cfg.analyticsEnabled = binding.switchAnalytics.isChecked
            cfg.debugMode = binding.switchDebugMode.isChecked
            cfg.atCommandsEnabled = binding.switchAtCommands.isChecked
            cfg.autoStartEnabled = binding.switchAutoStart.isChecked
            cfg.locationSharingEnabled = binding.switchLocationSharing.isChecked
            cfg.locationShareIntervalMs = interval * 1000
            cfg.powerProfile = binding.spinnerPowerProfile.selectedItem?.toString() ?: "BALANCED"
            cfg.sigmaEnabled = binding.switchSigmaEnabled.isChecked
            cfg.sigmaServerHost = binding.editSigmaServerHost.text.toString()
            cfg.sigmaXmppUser = binding.editSigmaXmppUser.text.toString()
            cfg.sigmaXmppPassword = binding.editSigmaXmppPassword.text.toString()
            cfg.sigmaMucRoom = binding.editSigmaMucRoom.text.toString()
            cfg.sigmaClientPackage = binding.editSigmaClientPackage.text.toString()
            cfg.takEnabled = binding.switchTakEnabled.isChecked
            cfg.takServerHost = binding.editTakServerHost.text.toString()
            cfg.takServerPort = port
            cfg.takTls = binding.switchTakTls.isChecked
            cfg.takCallsignPrefix = binding.editTakCallsignPrefix.text.toString()
            cfg.jcanServerUrl = binding.editJcanServerUrl.text.toString()
            cfg.jcanApiKey = binding.editJcanApiKey.text.toString()
            cfg.jcanAutoRegister = binding.switchJcanAutoRegister.isChecked
            cfg.aiEnabled = binding.switchAiEnabled.isChecked
            cfg.aiOllamaUrl = binding.editAiOllamaUrl.text.toString()
            cfg.aiDefaultModel = binding.editAiDefaultModel.text.toString()
            cfg.aiAutoConnect = binding.switchAiAutoConnect.isChecked

            store.persist()
            finish()
        }
        binding.buttonBack.setOnClickListener { finish() }
    }
}
