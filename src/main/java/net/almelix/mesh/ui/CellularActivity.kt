package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.mesh.ui.ActionClickListener
import app.mesh.ui.ServiceBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import net.almelix.mesh.databinding.ActivityCellularBinding
import net.almelix.mesh.service.ChazMeshService

/** Cellular transport status (refreshed every 2 s), its known peers, add a peer by phone number, send a beacon. */
class CellularActivity : AppCompatActivity() {
    lateinit var binding: ActivityCellularBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    var refreshJob: Job? = null
    private val connection = ServiceBinder(this, ServiceBinder.D_CELLULAR)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCellularBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        binding.btnAddPeer.setOnClickListener(ActionClickListener(binding, 0, this))
        binding.btnSendBeacon.setOnClickListener { sendBeacon() }
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    fun refreshPeerList() {
        val peers = meshService?.cellularTransport?.getKnownPeers() ?: emptyList()
        binding.textPeerList.text = if (peers.isEmpty()) "No cellular peers" else
            peers.joinToString("\n") { "${it.phoneNumber} ${it.nodeName}".trim() }
    }

    private fun sendBeacon() {
        val transport = meshService?.cellularTransport
        if (transport == null) {
            Toast.makeText(this, "Cellular transport not running", Toast.LENGTH_SHORT).show()
            return
        }
        val peers = transport.getKnownPeers()
        peers.forEach { transport.sendSmsBeacon(it.phoneNumber) }
        Toast.makeText(this, "Beacon sent to ${peers.size} peers", Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        scope.cancel()
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }
}
