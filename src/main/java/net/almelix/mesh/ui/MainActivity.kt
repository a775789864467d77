package net.almelix.mesh.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.mesh.ui.MainMenuListener
import app.mesh.ui.MainViewFactory
import app.mesh.ui.MeshMapFragment
import app.mesh.ui.ServiceBinder
import app.mesh.ui.TransportPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.config.ConfigManager
import net.almelix.mesh.databinding.ActivityMainBinding
import net.almelix.mesh.jcan.UpdateChecker
import net.almelix.mesh.service.ChazMeshService

/** The launcher screen: start/stop, status, Join Network, the other screens, Advanced and the mesh map. */
class MainActivity : AppCompatActivity() {
    val binding: ActivityMainBinding by lazy { MainViewFactory(this, 0).invoke() as ActivityMainBinding }
    val configStore: ConfigManager by lazy { MainViewFactory(this, 1).invoke() as ConfigManager }
    @JvmField var meshService: ChazMeshService? = null
    @JvmField var serviceBound = false
    @JvmField val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    @JvmField var refreshJob: Job? = null
    @JvmField var transportPanel: TransportPanel? = null
    private val connection = ServiceBinder(this, ServiceBinder.D_MAIN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.buttonStartStop.setOnClickListener(MainMenuListener(this, 0))
        binding.buttonNetwork.setOnClickListener(MainMenuListener(this, 1))
        binding.buttonPeers.setOnClickListener(MainMenuListener(this, 2))
        binding.buttonCellular.setOnClickListener(MainMenuListener(this, 3))
        binding.buttonChat.setOnClickListener(MainMenuListener(this, 4))
        binding.buttonAiChat.setOnClickListener(MainMenuListener(this, 5))
        binding.buttonAdvanced.setOnClickListener(MainMenuListener(this, 6))
        transportPanel = TransportPanel(binding.textTransports)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(binding.meshMapContainer.id, MeshMapFragment()).commit()
        }
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    /** Checks the JCAN server for a newer build once the service is bound. */
    fun onServiceReady() {
        val cfg = configStore.config
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: "0.0.0"
        UpdateChecker.check(this, cfg.jcanServerUrl, cfg.jcanApiKey, version)
    }

    override fun onDestroy() {
        refreshJob?.cancel()
        scope.cancel()
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }
}
