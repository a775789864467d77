package net.almelix.mesh.ui

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.mesh.resolveGatewayIp
import app.mesh.ui.InternetTestCoroutine
import app.mesh.ui.ServiceBinder
import app.router.MeshBackgroundTask
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.almelix.mesh.databinding.ActivityGatewayBinding
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.service.ChazVpnService

/** Share this node's internet, connect to a mesh gateway through the VPN (automatic or by IP), test the internet. */
class GatewayActivity : AppCompatActivity() {
    @JvmField var binding: ActivityGatewayBinding? = null
    var meshService: ChazMeshService? = null
    var serviceBound = false
    private var pendingGatewayIp: String? = null
    private val connection = ServiceBinder(this, ServiceBinder.D_GATEWAY)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityGatewayBinding.inflate(layoutInflater)
        binding = b
        setContentView(b.root)
        b.buttonBack.setOnClickListener { finish() }
        b.buttonToggleGateway.setOnClickListener { toggleGateway() }
        b.buttonConnectGateway.setOnClickListener {
            // The best gateway's address on a real link (Wi-Fi Direct, LAN or USB), not its mesh IP
            val service = meshService ?: return@setOnClickListener
            val gateway = service.router?.getBestGateway()
            val ip = gateway?.let { resolveGatewayIp(service, it.destinationId) }
            if (ip == null) {
                b.layoutManualGateway.visibility = View.VISIBLE
                showStatus(if (gateway == null) "No gateway on the mesh; enter its IP" else "No link address for ${gateway.destinationName}; enter its IP")
            } else {
                connectGateway(ip)
            }
        }
        b.buttonConnectManual.setOnClickListener {
            val ip = b.editGatewayIp.text.toString().trim()
            if (ip.isNotEmpty()) connectGateway(ip)
        }
        b.buttonDisconnectGateway.setOnClickListener { disconnectGateway() }
        b.buttonTestInternet.setOnClickListener { testInternet() }
        b.buttonTestProxy.setOnClickListener {
            val ip = meshService?.currentGatewayIp() ?: b.editGatewayIp.text.toString().trim()
            if (ip.isEmpty()) return@setOnClickListener showStatus("No gateway to test")
            b.buttonTestProxy.isEnabled = false
            lifecycleScope.launch(Dispatchers.IO) { MeshBackgroundTask(9, ip, this@GatewayActivity, 0).invoke(this) }
        }
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
        lifecycleScope.launch {
            // The VPN's state, shown once it runs or stops
            var vpnRunning = ChazVpnService.isRunning
            while (isActive) {
                delay(1000)
                val running = ChazVpnService.isRunning
                if (running != vpnRunning) showStatus(null)
                vpnRunning = running
            }
        }
    }

    fun onServiceReady() = showStatus(null)

    private fun toggleGateway() {
        val service = meshService ?: return
        if (service.router?.isGateway() == true) service.disableGateway() else service.enableGateway()
        showStatus(null)
    }

    /** Asks for VPN consent first; the VPN client starts once it is given. */
    private fun connectGateway(ip: String) {
        pendingGatewayIp = ip
        val consent = VpnService.prepare(this)
        if (consent != null) startActivityForResult(consent, REQUEST_VPN) else onActivityResult(REQUEST_VPN, RESULT_OK, null)
    }

    @Deprecated("VPN consent result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val ip = pendingGatewayIp ?: return
        if (requestCode != REQUEST_VPN) return
        if (resultCode != RESULT_OK) return showStatus("VPN permission denied")
        meshService?.activeGatewayIp = ip
        startService(Intent(this, ChazVpnService::class.java).setAction(ChazVpnService.ACTION_START).putExtra("gateway_ip", ip))
        showStatus("Connecting to gateway $ip")
    }

    private fun disconnectGateway() {
        startService(Intent(this, ChazVpnService::class.java).setAction(ChazVpnService.ACTION_STOP))
        meshService?.activeGatewayIp = null
        showStatus("Disconnected")
    }

    private fun testInternet() {
        val service = meshService ?: return
        val cfg = service.config
        binding?.buttonTestInternet?.isEnabled = false
        lifecycleScope.launch(Dispatchers.IO) {
            val message = try {
                Socket().use { it.connect(InetSocketAddress(cfg.connectivityCheckHost, cfg.connectivityCheckPort), 5000) }
                "\u2705 Internet reachable (${cfg.connectivityCheckHost})"
            } catch (e: Exception) {
                "\u274c No internet: ${e.message}"
            }
            @Suppress("UNCHECKED_CAST")
            withContext(Dispatchers.Main, InternetTestCoroutine(this@GatewayActivity, message, true, "", null) as suspend CoroutineScope.() -> Unit)
        }
    }

    fun showTestResult(result: String) {
        binding?.buttonTestProxy?.isEnabled = true
        Toast.makeText(this, result, Toast.LENGTH_LONG).show()
        showStatus(result)
    }

    private fun showStatus(message: String?) {
        val b = binding ?: return
        val service = meshService
        val sharing = service?.router?.isGateway() == true
        b.buttonToggleGateway.text = if (sharing) "Stop Sharing Internet" else "Share Internet"
        b.textGatewayStatus.text = message ?: if (ChazVpnService.isRunning) "Connected via ${service?.currentGatewayIp()}" else "Not connected"
        b.textGatewayInfo.text = "Sharing: ${if (sharing) "ON" else "OFF"}  Internet: ${service?.gatewayDetector?.hasInternet?.value == true}"
    }

    override fun onDestroy() {
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }

    companion object {
        const val REQUEST_VPN = 7001
    }
}
