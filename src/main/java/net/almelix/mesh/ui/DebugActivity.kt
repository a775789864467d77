package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.mesh.ui.DebugButtonListener
import app.mesh.ui.ServiceBinder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.almelix.mesh.databinding.ActivityDebugBinding
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.service.MessageListener
import net.almelix.mesh.transport.TransportType

/** The debug console: the service's log and messages as they pass, a test or custom message to every peer. */
class DebugActivity : AppCompatActivity(), MessageListener {
    lateinit var binding: ActivityDebugBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    private val connection = ServiceBinder(this, ServiceBinder.D_DEBUG)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDebugBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.buttonSendTest.setOnClickListener(DebugButtonListener(this, 0))
        binding.buttonSendCustom.setOnClickListener(DebugButtonListener(this, 1))
        binding.buttonBack.setOnClickListener(DebugButtonListener(this, 2))
        binding.buttonClear.setOnClickListener { binding.textConsole.text = "" }
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    fun appendLog(level: String, tag: String, message: String) {
        runOnUiThread {
            binding.textConsole.append("${timeFormat.format(Date())} [$level] $tag: $message\n")
            binding.scrollConsole.post { binding.scrollConsole.fullScroll(View.FOCUS_DOWN) }
        }
    }

    /** Sends [text] to every direct peer. */
    fun sendCustomMessage(text: String) {
        val service = meshService ?: return
        val peers = service.router?.getDirectPeers()?.keys ?: emptySet()
        peers.forEach { service.sendMessage(it, text) }
        appendLog("INFO", "Debug", "Custom message sent to ${peers.size} peers")
    }

    override fun onMessageReceived(peerId: String, message: String, transport: TransportType) =
        appendLog("RX", transport.displayName, "$peerId: ${message.take(120)}")

    override fun onMessageSent(peerId: String, message: String, transport: TransportType) =
        appendLog("TX", transport.displayName, "$peerId: ${message.take(120)}")

    override fun onLogMessage(level: String, tag: String, message: String) = appendLog(level, tag, message)

    override fun onDestroy() {
        meshService?.removeListener(this)
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }
}
