package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ai.AiAssistant
import app.mesh.MeshSessionJob
import app.mesh.ui.AiChatStartLambda
import app.mesh.ui.ChatMessage
import app.mesh.ui.CheckedChangeDispatcher
import app.mesh.ui.ItemSelectionListener
import app.mesh.ui.MessageListAdapter
import app.mesh.ui.ServiceBinder
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.R
import net.almelix.mesh.service.ChazMeshService

/** Chat with the AI assistant: enable switch, model spinner, streamed replies. */
class AiChatActivity : AppCompatActivity() {
    data class UiState(val isAiTyping: Boolean = false)

    var meshService: ChazMeshService? = null
    var serviceBound = false
    lateinit var aiAssistant: AiAssistant
    @JvmField val modelNames = ArrayList<String>()
    val messages = ArrayList<ChatMessage>()
    val uiState = MutableStateFlow(UiState())
    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    lateinit var textStatus: TextView
    private lateinit var spinner: Spinner
    private val adapter = MessageListAdapter(this)
    private val connection = ServiceBinder(this, ServiceBinder.D_AI_CHAT)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_chat)
        aiAssistant = AiAssistant((application as ChazApplication).configManager.config)
        textStatus = requireViewById(R.id.textStatus)
        spinner = requireViewById(R.id.spinnerModel)
        val list = requireViewById<RecyclerView>(R.id.recyclerMessages)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        val enabled = requireViewById<SwitchCompat>(R.id.switchAiEnabled)
        enabled.isChecked = aiAssistant.enabled
        enabled.setOnCheckedChangeListener(CheckedChangeDispatcher(this, 0))
        spinner.onItemSelectedListener = ItemSelectionListener(0, this)
        requireViewById<Button>(R.id.buttonBack).setOnClickListener { finish() }
        requireViewById<Button>(R.id.buttonSend).setOnClickListener {
            val input = requireViewById<EditText>(R.id.editMessage)
            val prompt = input.text.toString().trim()
            if (prompt.isNotEmpty()) {
                input.text.clear()
                send(prompt)
            }
        }
        lifecycleScope.launch { AiChatStartLambda(this@AiChatActivity) }
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    /** Sends [prompt] and streams the reply into a new AI message. */
    fun send(prompt: String) {
        if (!aiAssistant.enabled) {
            textStatus.text = "AI assistant is disabled"
            return
        }
        addMessage(ChatMessage("user", prompt, 8))
        addMessage(ChatMessage("assistant", "", 0))
        val index = messages.size - 1
        lifecycleScope.launch { MeshSessionJob(3, index, aiAssistant.chat(prompt).flowOn(Dispatchers.IO), this@AiChatActivity, StringBuilder()).run() }
    }

    fun addMessage(message: ChatMessage) {
        messages.add(message)
        adapter.submitList(ArrayList<Any>(messages))
    }

    fun updateMessage(index: Int, text: String, streaming: Boolean) {
        val old = messages.getOrNull(index) ?: return
        messages[index] = ChatMessage(old.timestamp, old.role, text, old.id, streaming)
        adapter.submitList(ArrayList<Any>(messages))
    }

    override fun onDestroy() {
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }

    companion object {
        /** Loads the server's models into the spinner, the configured default first selected. */
        suspend fun refresh(activity: AiChatActivity) {
            val models = activity.aiAssistant.listModels()
            activity.modelNames.clear()
            activity.modelNames.addAll(models)
            activity.spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, models)
            val selected = models.indexOf(activity.aiAssistant.selectedModel)
            if (selected >= 0) activity.spinner.setSelection(selected)
            activity.textStatus.text = if (models.isEmpty()) "No models (is Ollama running?)" else "${models.size} models"
        }
    }
}
