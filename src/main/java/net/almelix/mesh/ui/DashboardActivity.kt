package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.mesh.ui.MeshMapFragment
import app.mesh.ui.ServiceBinder
import kotlinx.coroutines.Job
import net.almelix.mesh.analytics.ManetAnalytics
import net.almelix.mesh.databinding.ActivityDashboardBinding
import net.almelix.mesh.service.ChazMeshService

/** The analytics session's view of the mesh: node, health, peers, transports, positions, recent events, map. */
class DashboardActivity : AppCompatActivity() {
    lateinit var binding: ActivityDashboardBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false
    var analytics: ManetAnalytics? = null
    var refreshJob: Job? = null
    private val connection = ServiceBinder(this, ServiceBinder.D_DASHBOARD)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.buttonBack.setOnClickListener { finish() }
        binding.buttonEventLog.setOnClickListener { startActivity(Intent(this, EventLogActivity::class.java)) }
        binding.buttonSignalChart.setOnClickListener { startActivity(Intent(this, SignalChartActivity::class.java)) }
        binding.buttonTransportTest.setOnClickListener { startActivity(Intent(this, TransportTestActivity::class.java)) }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(binding.dashMapContainer.id, MeshMapFragment()).commit()
        }
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        analytics?.stopCollection()
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }

    companion object {
        fun updateUi(activity: DashboardActivity) {
            val service = activity.meshService ?: return
            val b = activity.binding
            val router = service.router
            val analytics = activity.analytics
            val peers = router?.getDirectPeers() ?: emptyMap()
            b.textNodeInfo.text = "Node: ${service.config.nodeFullId}  IP: ${service.config.meshIp}"
            b.textNetworkHealth.text = "Health: ${((analytics?.networkHealth?.value ?: 0f) * 100).toInt()}%"
            b.textPeerSummary.text = "Peers: ${peers.size}  Routes: ${router?.getRoutes()?.size ?: 0}"
            b.textTransports.text = "Transports: " + service.transports.keys.joinToString(" \u00b7 ") { it.displayName }
            b.textGpsLocations.text = "Positions: ${service.peerLocations.size}"
            b.textRecentEvents.text = (analytics?.getRecentEvents() ?: emptyList()).takeLast(5).joinToString("\n") { "${it.type} ${it.peerName} ${it.details}" }
            b.layoutPeerQuality.removeAllViews()
            for (peer in peers.values) {
                b.layoutPeerQuality.addView(TextView(activity).apply {
                    text = "${peer.peerName}: ${(peer.linkQuality.qualityScore() * 100).toInt()}%"
                })
            }
        }
    }
}
