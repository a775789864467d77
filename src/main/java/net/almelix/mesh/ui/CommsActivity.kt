package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.mesh.ui.CallState
import app.mesh.ui.CommsContactListener
import app.mesh.ui.CommsMenuListener
import app.mesh.ui.ServiceBinder
import net.almelix.mesh.databinding.ActivityCommsBinding
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.service.MeshState

/** Communications hub: mesh and integration status, chats, voice and video calls, Remote Access, SIGMA contacts. */
class CommsActivity : AppCompatActivity() {
    lateinit var binding: ActivityCommsBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false
    private val connection = ServiceBinder(this, ServiceBinder.D_COMMS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.buttonBack.setOnClickListener(CommsMenuListener(this, 0))
        binding.buttonChat.setOnClickListener(CommsMenuListener(this, 1))
        binding.buttonVoiceCall.setOnClickListener(CommsMenuListener(this, 2))
        binding.buttonVideoCall.setOnClickListener(CommsMenuListener(this, 3))
        binding.buttonRemoteAccess.setOnClickListener(CommsMenuListener(this, 4))
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }

    companion object {
        fun updateUi(activity: CommsActivity) {
            val service = activity.meshService ?: return
            val b = activity.binding
            val running = service.state.value == MeshState.RUNNING
            val peers = service.router?.getDirectPeers() ?: emptyMap()
            b.textMeshStatus.text = if (running) "Mesh: Online" else "Mesh: Offline"
            b.textPeerCount.text = "${peers.size} peers"
            b.textChatStatus.text = "Mesh chat and groups"
            b.textVoiceStatus.text = if (CallActivity.callState == CallState.IDLE) "Ready" else "In call"
            b.textVideoStatus.text = "Ready"
            b.textSigmaStatus.text = "SIGMA: " + if (service.isSigmaConnected()) "Connected" else "Off"
            b.textTakStatus.text = "TAK: " + if (service.isTakConnected()) "Connected" else "Off"
            b.textJcanStatus.text = "JCAN: " + service.config.jcanServerUrl
            b.textNoPeers.visibility = if (peers.isEmpty()) View.VISIBLE else View.GONE
            b.layoutPeers.removeAllViews()
            for (contact in service.xmppClient?.getRosterContacts() ?: emptyList()) {
                val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
                row.addView(TextView(activity).apply {
                    text = contact.displayName + if (contact.isOnline) " (online)" else " (offline)"
                })
                row.addView(Button(activity).apply { text = "Call"; setOnClickListener(CommsContactListener(activity, contact, 0)) })
                row.addView(Button(activity).apply { text = "Chat"; setOnClickListener(CommsContactListener(activity, contact, 1)) })
                b.layoutPeers.addView(row)
            }
        }
    }
}
