package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.mesh.ui.ActionClickListener
import app.mesh.ui.LogLevel
import app.mesh.ui.ServiceBinder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.almelix.mesh.R
import net.almelix.mesh.analytics.ManetAnalytics
import net.almelix.mesh.databinding.ActivityEventLogBinding
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.service.MessageListener
import net.almelix.mesh.transport.TransportType

/** The service's events with a filter chip per level. */
class EventLogActivity : AppCompatActivity(), MessageListener {
    data class Event(val time: Long, val level: LogLevel, val tag: String, val message: String, val color: Int)

    lateinit var binding: ActivityEventLogBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false
    var analytics: ManetAnalytics? = null
    var showAll = true
    val selectedLevels = LinkedHashSet<LogLevel>()
    val events = ArrayList<Event>()
    private val chips = LinkedHashMap<LogLevel, Button>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    private val connection = ServiceBinder(this, ServiceBinder.D_EVENT_LOG)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEventLogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.buttonBack.setOnClickListener { finish() }
        binding.buttonClear.setOnClickListener { events.clear(); applyFilter() }
        for (level in LogLevel.values()) {
            val chip = Button(this).apply { text = level.name; setOnClickListener(ActionClickListener(this@EventLogActivity, 2, level)) }
            chips[level] = chip
            binding.layoutFilters.addView(chip)
        }
        updateChips()
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    fun updateChips() {
        for ((level, chip) in chips) chip.alpha = if (showAll || level in selectedLevels) 1f else 0.4f
    }

    fun applyFilter() {
        binding.layoutEvents.removeAllViews()
        val shown = events.filter { showAll || it.level in selectedLevels }
        for (e in shown) {
            binding.layoutEvents.addView(TextView(this).apply {
                text = "${timeFormat.format(Date(e.time))} ${e.level} ${e.tag}: ${e.message}"
                setTextColor(e.color)
            })
        }
        binding.textHeader.text = "Events: ${shown.size}/${events.size}"
    }

    override fun onMessageReceived(peerId: String, message: String, transport: TransportType) {}
    override fun onMessageSent(peerId: String, message: String, transport: TransportType) {}

    override fun onLogMessage(level: String, tag: String, message: String) {
        val logLevel = LogLevel.values().firstOrNull { it.name == level } ?: LogLevel.LOG
        val color = when (logLevel) {
            LogLevel.ERROR -> R.color.error
            LogLevel.WARN -> R.color.warning
            LogLevel.INFO -> R.color.online
            LogLevel.LOG -> R.color.textSecondary
        }
        runOnUiThread { addEvent(this, logLevel, tag, message, ContextCompat.getColor(this, color)) }
    }

    override fun onDestroy() {
        meshService?.removeListener(this)
        analytics?.stopCollection()
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }

    companion object {
        fun addEvent(activity: EventLogActivity, level: LogLevel, tag: String, message: String, color: Int) {
            activity.events.add(Event(System.currentTimeMillis(), level, tag, message, color))
            activity.applyFilter()
        }
    }
}
