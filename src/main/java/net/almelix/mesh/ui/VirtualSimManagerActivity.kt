package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.mesh.call.ProvisioningStore
import app.mesh.ui.ServiceBinder
import app.mesh.ui.VirtualSimClickListener
import net.almelix.mesh.databinding.ActivityVirtualSimManagerBinding
import net.almelix.mesh.service.ChazMeshService

/** The provisioned vSIMs, the active one, deactivate it, provision another. */
class VirtualSimManagerActivity : AppCompatActivity() {
    lateinit var binding: ActivityVirtualSimManagerBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false
    var helper: ProvisioningStore? = null
    private val connection = ServiceBinder(this, ServiceBinder.D_VIDEO_CALL + 1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVirtualSimManagerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.buttonBack.setOnClickListener(VirtualSimClickListener(this, 0))
        binding.buttonDeactivateVsim.setOnClickListener(VirtualSimClickListener(this, 1))
        binding.buttonProvision.setOnClickListener(VirtualSimClickListener(this, 2))
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    fun onServiceReady() {
        val store = helper ?: return
        val activeId = store.prefs.getString("active_vsim_id", null)
        val active = activeId?.let { store.vsims[it] }
        binding.textVsimList.text = if (store.vsims.isEmpty()) "No vSIMs" else
            store.vsims.values.joinToString("\n") { "${it.vsimId} IMSI ${it.imsi}" + if (it.vsimId == activeId) " (active)" else "" }
        binding.textActiveVsim.text = if (active != null) "Active vSIM: ${active.vsimId}" else "No active vSIM"
        binding.textActiveVsimDetails.text = active?.let { "IMSI: ${it.imsi}\nPLMN: ${it.plmn}\nAPN: ${it.apn}" } ?: ""
        binding.layoutActiveDetails.visibility = if (active != null) View.VISIBLE else View.GONE
        binding.buttonDeactivateVsim.isEnabled = active != null
    }

    /** Clears the active vSIM (DialogActionListener kind 1). */
    fun deactivateVsim() {
        val store = helper ?: return
        store.prefs.edit().remove("active_vsim_id").apply()
        onServiceReady()
    }

    override fun onDestroy() {
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }
}
