package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.mesh.ui.ServiceBinder
import app.mesh.ui.TransportButtonListener
import kotlinx.coroutines.launch
import net.almelix.mesh.databinding.ActivityTransportTestBinding
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.transport.TransportType

/** Per-transport test: whether each transport runs, its peers and a CHAZ-PING to each. */
class TransportTestActivity : AppCompatActivity() {
    lateinit var binding: ActivityTransportTestBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false
    private val connection = ServiceBinder(this, ServiceBinder.D_TRANSPORT_TEST)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTransportTestBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.buttonBack.setOnClickListener(TransportButtonListener(this, 0))
        binding.buttonTestWifiDirect.setOnClickListener(TransportButtonListener(this, 1))
        binding.buttonTestBluetooth.setOnClickListener(TransportButtonListener(this, 2))
        binding.buttonTestLan.setOnClickListener(TransportButtonListener(this, 3))
        binding.buttonTestAll.setOnClickListener(TransportButtonListener(this, 4))
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    fun log(text: String) {
        runOnUiThread {
            binding.layoutTestLog.addView(TextView(this).apply { this.text = text })
            binding.scrollTestLog.post { binding.scrollTestLog.fullScroll(View.FOCUS_DOWN) }
        }
    }

    fun runTest(type: TransportType) {
        val provider = meshService?.transports?.get(type)
        if (provider == null || !provider.isRunning()) {
            log("\u274c ${type.displayName}: not running")
            return
        }
        lifecycleScope.launch { sendPings(this@TransportTestActivity, provider, type) }
    }

    override fun onDestroy() {
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }

    companion object {
        fun updateUi(activity: TransportTestActivity) {
            val service = activity.meshService ?: return
            activity.binding.layoutTransportStatus.removeAllViews()
            for (type in TransportType.values()) {
                val provider = service.transports[type]
                val state = if (provider?.isRunning() == true) "running, ${provider.getConnectedPeers().size} peers" else "off"
                activity.binding.layoutTransportStatus.addView(TextView(activity).apply { text = "${type.displayName}: $state" })
            }
        }
    }
}
