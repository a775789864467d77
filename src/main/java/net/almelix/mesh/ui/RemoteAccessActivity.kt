package net.almelix.mesh.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.mesh.ui.PortForward
import app.mesh.ui.ServiceBinder
import net.almelix.mesh.R
import net.almelix.mesh.service.ChazMeshService

/**
 * Remote Access: this node's incoming ports, and tunnels from a local port to a peer's port through
 * the service's tunnelManager, saved in the preferences and reopened when the screen binds.
 */
class RemoteAccessActivity : AppCompatActivity() {
    var meshService: ChazMeshService? = null
    var serviceBound = false
    val incomingPorts = ArrayList<Int>()
    val activeTunnels = ArrayList<PortForward>()
    val prefs: SharedPreferences by lazy { getSharedPreferences("remote_access", Context.MODE_PRIVATE) }
    private lateinit var textStatus: TextView
    private val connection = ServiceBinder(this, ServiceBinder.D_REMOTE_ACCESS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote_access)
        textStatus = requireViewById(R.id.textStatus)
        requireViewById<Button>(R.id.buttonBack).setOnClickListener { finish() }
        requireViewById<Button>(R.id.buttonOpenTunnel).setOnClickListener { openFromForm() }
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    private fun openFromForm() {
        val manager = meshService?.tunnelManager ?: return toast("Mesh service not running")
        val dest = requireViewById<EditText>(R.id.editPeer).text.toString().trim()
        val remotePort = requireViewById<EditText>(R.id.editRemotePort).text.toString().toIntOrNull()
        val localPort = requireViewById<EditText>(R.id.editLocalPort).text.toString().toIntOrNull()
        if (dest.isEmpty() || remotePort == null || localPort == null) return toast("Enter peer, remote port and local port")
        try {
            manager.openTunnel(remotePort, localPort, dest)
        } catch (e: Exception) {
            return toast("Cannot open port $localPort: ${e.message}")
        }
        activeTunnels.add(PortForward(dest, remotePort, localPort, "$dest:$remotePort"))
        saveTunnels()
        renderTunnels()
    }

    private fun closeTunnel(tunnel: PortForward) {
        meshService?.tunnelManager?.closeTunnel(tunnel.localPort)
        activeTunnels.remove(tunnel)
        saveTunnels()
        renderTunnels()
    }

    private fun saveTunnels() {
        val saved = activeTunnels.joinToString("|") { "${it.remotePort},${it.destination},${it.key},${it.localPort}" }
        prefs.edit().putString("saved_tunnels", saved).apply()
    }

    fun renderPorts() {
        requireViewById<TextView>(R.id.textPorts).text = "Incoming ports: " + incomingPorts.joinToString(", ")
    }

    fun renderTunnels() {
        val layout = requireViewById<LinearLayout>(R.id.layoutTunnels)
        layout.removeAllViews()
        for (tunnel in activeTunnels) {
            layout.addView(Button(this).apply {
                text = "localhost:${tunnel.localPort} \u2192 ${tunnel.destination}:${tunnel.remotePort}  (close)"
                setOnClickListener { closeTunnel(tunnel) }
            })
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    override fun onDestroy() {
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }

    companion object {
        fun updateUi(activity: RemoteAccessActivity) {
            val peers = activity.meshService?.router?.getRoutes()?.size ?: 0
            activity.textStatus.text = "${activity.activeTunnels.size} tunnels open, $peers reachable nodes"
        }
    }
}
