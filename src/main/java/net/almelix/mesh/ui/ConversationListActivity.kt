package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.mesh.ui.ConversationClickListener
import app.mesh.ui.ConversationListAdapter
import app.mesh.ui.ConversationLoader
import app.mesh.ui.ServiceBinder
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch
import net.almelix.mesh.data.ConversationEntity
import net.almelix.mesh.databinding.ActivityConversationListBinding
import net.almelix.mesh.service.ChazMeshService

/** The conversations from the chat store with their unread counts; New Message or New Group. */
class ConversationListActivity : AppCompatActivity() {
    lateinit var binding: ActivityConversationListBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false
    @JvmField val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    val adapter = ConversationListAdapter(this)
    private val connection = ServiceBinder(this, ServiceBinder.D_CONVERSATION_LIST)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConversationListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.recyclerConversations.layoutManager = LinearLayoutManager(this)
        binding.recyclerConversations.adapter = adapter
        binding.buttonBack.setOnClickListener(ConversationClickListener(this, 0))
        binding.fabNewMessage.setOnClickListener(ConversationClickListener(this, 1))
        lifecycleScope.launch { ConversationLoader(this@ConversationListActivity) }
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    /** A conversation row opens its chat (by its conversation id, which the SIGMA room needs): a group by its id, else the peer. */
    fun openConversation(conv: ConversationEntity) {
        val intent = Intent(this, ChatActivity::class.java).putExtra("conversationId", conv.conversationId)
        if (conv.isGroup) {
            intent.putExtra("groupId", conv.conversationId.removePrefix("group-"))
            intent.putExtra("groupName", conv.displayName)
        } else {
            intent.putExtra("peerId", conv.conversationId)
            intent.putExtra("peerName", conv.displayName)
        }
        startActivity(intent)
    }

    override fun onDestroy() {
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }
}
