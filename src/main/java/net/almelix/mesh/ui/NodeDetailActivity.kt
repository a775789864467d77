package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.mesh.ui.ServiceBinder
import kotlinx.coroutines.launch
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.databinding.ActivityNodeDetailBinding
import net.almelix.mesh.service.ChazMeshService

/** One peer's details and route; Ping sends CHAZ-PING and shows whether it went out and how long it took. */
class NodeDetailActivity : AppCompatActivity() {
    lateinit var binding: ActivityNodeDetailBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false
    val peerId: String by lazy { intent.getStringExtra("peerId") ?: "" }
    private val connection = ServiceBinder(this, ServiceBinder.D_NODE_DETAIL)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNodeDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.buttonBack.setOnClickListener { finish() }
        binding.buttonPing.setOnClickListener { ping() }
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    private fun ping() {
        val service = meshService ?: return
        val started = System.currentTimeMillis()
        val payload = "CHAZ-PING|${(application as ChazApplication).nodeId}|$started"
        lifecycleScope.launch {
            val sent = service.deliverPayload(peerId, payload)
            val ms = System.currentTimeMillis() - started
            binding.textStats.text = if (sent) "Ping sent: YES ($ms ms)" else "Ping sent: FAILED"
        }
    }

    override fun onDestroy() {
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }

    companion object {
        fun updateUi(activity: NodeDetailActivity) {
            val router = activity.meshService?.router ?: return
            val peer = router.getDirectPeers()[activity.peerId]
            val route = router.getRoute(activity.peerId)
            activity.binding.textTitle.text = peer?.peerName ?: route?.destinationName ?: activity.peerId
            activity.binding.textDetails.text = buildString {
                append("ID: ${activity.peerId}\n")
                if (peer != null) {
                    append("IP: ${peer.meshIp}\nTransport: ${peer.transportType.displayName}\n")
                    append("Quality: ${(peer.linkQuality.qualityScore() * 100).toInt()}%\n")
                    append("Gateway: ${peer.isGateway}\n")
                }
                if (route != null) append("Route: via ${route.nextHopId}, ${route.hopCount} hop(s)\n")
            }
        }
    }
}
