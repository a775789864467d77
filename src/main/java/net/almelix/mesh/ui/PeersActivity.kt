package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.mesh.ui.ServiceBinder
import net.almelix.mesh.databinding.ActivityPeersBinding
import net.almelix.mesh.service.ChazMeshService

/** The router's direct peers; a peer opens its detail screen. */
class PeersActivity : AppCompatActivity() {
    lateinit var binding: ActivityPeersBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false
    private val connection = ServiceBinder(this, ServiceBinder.D_PEERS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPeersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.buttonBack.setOnClickListener { finish() }
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }

    companion object {
        fun updateUi(activity: PeersActivity) {
            val peers = activity.meshService?.router?.getDirectPeers() ?: emptyMap()
            activity.binding.textPeerCount.text = "Peers: ${peers.size}"
            activity.binding.layoutPeerList.removeAllViews()
            for ((peerId, peer) in peers) {
                val row = TextView(activity)
                row.text = "${peer.peerName}  ${peer.meshIp}  ${peer.transportType.displayName}  ${(peer.linkQuality.qualityScore() * 100).toInt()}%"
                row.setPadding(16, 24, 16, 24)
                row.setOnClickListener {
                    activity.startActivity(Intent(activity, NodeDetailActivity::class.java).putExtra("peerId", peerId))
                }
                activity.binding.layoutPeerList.addView(row)
            }
        }
    }
}
