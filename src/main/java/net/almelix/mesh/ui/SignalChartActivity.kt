package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.mesh.ui.ServiceBinder
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.almelix.mesh.databinding.ActivitySignalChartBinding
import net.almelix.mesh.service.ChazMeshService

/** The signal readings of each direct peer's link, refreshed every second. */
class SignalChartActivity : AppCompatActivity() {
    lateinit var binding: ActivitySignalChartBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false
    private val connection = ServiceBinder(this, ServiceBinder.D_SIGNAL_CHART)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySignalChartBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.buttonBack.setOnClickListener { finish() }
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
        lifecycleScope.launch {
            while (isActive) {
                showReadings()
                delay(1000)
            }
        }
    }

    private fun showReadings() {
        val peers = meshService?.router?.getDirectPeers() ?: return
        binding.textSignalInfo.text = if (peers.isEmpty()) "No peers" else peers.values.joinToString("\n") { p ->
            val q = p.linkQuality
            "${p.peerName} (${p.transportType.displayName}): RSSI ${q.rssi} dBm, latency ${q.latencyMs} ms, " +
                "loss ${(q.packetLossRate * 100).toInt()}%, quality ${(q.qualityScore() * 100).toInt()}%"
        }
    }

    override fun onDestroy() {
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }
}
