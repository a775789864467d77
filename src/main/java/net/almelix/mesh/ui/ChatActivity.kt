package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.mesh.ui.MessageListAdapter
import app.mesh.ui.SendMessageTask
import app.mesh.ui.ServiceBinder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.databinding.ActivityChatBinding
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.service.MessageListener
import net.almelix.mesh.transport.TransportType

/**
 * One conversation: its messages with their ticks, sending, read receipts for what it shows.
 * While open it is the service's activeChatConversationId, so no notification is raised for it.
 */
class ChatActivity : AppCompatActivity(), MessageListener {
    lateinit var binding: ActivityChatBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false
    var peerId: String? = null
    var peerName: String? = null
    var groupId: String? = null
    var groupName: String? = null
    lateinit var conversationId: String
    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val adapter = MessageListAdapter(this)
    private val readSent = HashSet<String>()
    private val connection = ServiceBinder(this, ServiceBinder.D_CHAT)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        peerId = intent.getStringExtra("peerId")
        peerName = intent.getStringExtra("peerName")
        groupId = intent.getStringExtra("groupId")
        groupName = intent.getStringExtra("groupName")
        conversationId = intent.getStringExtra("conversationId")
            ?: groupId?.let { "group-$it" } ?: peerId ?: ""
        binding.textPeerInfo.text = groupName ?: peerName ?: peerId
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        binding.layoutMessages.addView(list)
        binding.buttonBack.setOnClickListener { finish() }
        binding.buttonSend.setOnClickListener { send() }
        binding.buttonBroadcast.setOnClickListener { broadcast() }
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    fun onServiceReady() {
        meshService?.activeChatConversationId = conversationId
        // Started once bound, so the messages first shown get their CHAZ-READ; held while the screen
        // is not in front, so a message is read (and its CHAZ-READ sent) only once it is shown
        val dao = ChatDatabase.getInstance(applicationContext).chatDao()
        lifecycleScope.launchWhenResumed {
            dao.getMessagesForConversation(conversationId).collect { messages ->
                @Suppress("UNCHECKED_CAST")
                adapter.submitList(messages as List<Any>)
                binding.scrollMessages.post { binding.scrollMessages.fullScroll(android.view.View.FOCUS_DOWN) }
                dao.markConversationRead(conversationId)
                val service = meshService
                val nodeId = (application as ChazApplication).nodeId
                for (msg in messages) {
                    if (msg.isOutgoing || msg.status == 3 || !readSent.add(msg.msgId) || service == null) continue
                    service.sendControlMessage(msg.senderId, "CHAZ-READ|${msg.msgId}|$nodeId")
                }
            }
        }
    }

    private fun send() {
        val text = binding.editMessage.text.toString().trim()
        if (text.isEmpty()) return
        binding.editMessage.text.clear()
        val task = SendMessageTask(this, UUID.randomUUID().toString(), application as ChazApplication, text)
        lifecycleScope.launch { task(this) }
    }

    /** Broadcast: the text goes as a chat message to every direct peer. */
    private fun broadcast() {
        val text = binding.editMessage.text.toString().trim()
        val service = meshService ?: return
        if (text.isEmpty()) return
        val app = application as ChazApplication
        val peers = service.router?.getDirectPeers()?.keys ?: emptySet()
        for (peer in peers) service.sendMessage(peer, "CHAZ-CHAT|${app.nodeId}|${app.nodeName}|${UUID.randomUUID()}|$text")
        binding.editMessage.text.clear()
        Toast.makeText(this, "Broadcast to ${peers.size} peers", Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        meshService?.activeChatConversationId = conversationId
    }

    override fun onPause() {
        if (meshService?.activeChatConversationId == conversationId) meshService?.activeChatConversationId = null
        super.onPause()
    }

    override fun onMessageReceived(peerId: String, message: String, transport: TransportType) {}
    override fun onMessageSent(peerId: String, message: String, transport: TransportType) {}
    override fun onLogMessage(level: String, tag: String, message: String) {}

    override fun onDestroy() {
        meshService?.removeListener(this)
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }
}
