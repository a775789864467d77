package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.mesh.call.ProvisioningStore
import app.mesh.call.ProvisionResult
import app.mesh.ui.ConfirmClickHandler
import app.mesh.ui.ServiceBinder
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.databinding.ActivityProvisioningBinding
import net.almelix.mesh.service.ChazMeshService
import ui.QrScannerActivity

/**
 * A provisioning link (a `chaz://provision/` intent, a scanned QR or pasted text) shown with its
 * vSIM, then activated (ConfirmClickHandler kind 1).
 */
class ProvisioningActivity : AppCompatActivity() {
    lateinit var binding: ActivityProvisioningBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false
    var helper: ProvisioningStore? = null
    var result: ProvisionResult? = null
    private var pendingLink: String? = null
    private val connection = ServiceBinder(this, ServiceBinder.D_PROVISIONING)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProvisioningBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.buttonBack.setOnClickListener { finish() }
        binding.buttonCancel.setOnClickListener { finish() }
        binding.buttonManageVsim.setOnClickListener { startActivity(Intent(this, VirtualSimManagerActivity::class.java)) }
        binding.buttonApplyUri.setOnClickListener { showLink(binding.editProvisionUri.text.toString().trim()) }
        binding.buttonScanQr.setOnClickListener {
            binding.scannerContainer.visibility = View.VISIBLE
            supportFragmentManager.beginTransaction().replace(binding.scannerContainer.id, QrScannerActivity()).commit()
        }
        binding.buttonActivate.setOnClickListener { confirmActivate() }
        binding.layoutActions.visibility = View.GONE
        pendingLink = intent.dataString
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    fun onServiceReady() {
        val store = helper ?: return
        binding.textExistingProfiles.text = if (store.profiles.isEmpty()) "No profiles" else
            store.profiles.values.joinToString("\n") { "${it.networkName} (${it.id.take(8)})" + if (it.id == store.prefs.getString("active_profile_id", null)) " ACTIVE" else "" }
        pendingLink?.let { showLink(it) }
        pendingLink = null
    }

    /** A scanned QR code (QrScannerActivity) */
    fun onQrScanned(link: String) {
        supportFragmentManager.findFragmentById(binding.scannerContainer.id)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        binding.scannerContainer.visibility = View.GONE
        showLink(link)
    }

    fun showLink(link: String) {
        val parsed = ProvisionResult.parse(link)
        if (parsed == null) {
            binding.textProvisionStatus.text = "Not a provisioning link"
            return
        }
        result = parsed
        val profile = parsed.profile
        binding.textProfileInfo.text = "Network: ${profile.networkName}\nChannel: ${profile.channel}\n" +
            "TX power: ${profile.txPower} dBm\nHop limit: ${profile.hopLimit}\nProfile: ${profile.id}"
        val vsim = profile.vsim
        binding.textVsimHeader.visibility = if (vsim != null) View.VISIBLE else View.GONE
        binding.textVsimInfo.text = vsim?.let { "IMSI: ${it.imsi}\nPLMN: ${it.plmn}\nAPN: ${it.apn}" } ?: ""
        binding.textExpiredWarning.visibility = if (vsim?.revoked == true) View.VISIBLE else View.GONE
        binding.textProvisionStatus.text = "READY"
        binding.layoutActions.visibility = View.VISIBLE
        binding.buttonActivate.visibility = View.VISIBLE
    }

    private fun confirmActivate() {
        val parsed = result ?: return
        val store = helper ?: ProvisioningStore(this).also { helper = it }
        AlertDialog.Builder(this)
            .setTitle("Activate profile?")
            .setMessage("Network ${parsed.profile.networkName} replaces this node's network settings.")
            .setPositiveButton("Activate", ConfirmClickHandler(this, parsed, store, (application as ChazApplication).nodeId, 1))
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun onDestroy() {
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }
}
