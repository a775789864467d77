package net.almelix.mesh

import android.app.Application
import net.almelix.mesh.config.ConfigManager

/**
 * The CHAZ process: holds the settings store and the node's identity.
 */
class ChazApplication : Application() {

    lateinit var configManager: ConfigManager
        private set

    /** NETWORK-SECOND-THIRD-LAST, unique once Join Network has set the last octet */
    val nodeId: String get() = configManager.config.nodeFullId

    val nodeName: String get() = configManager.config.nodeName

    /** The main screen's build line */
    val buildInfo: String get() = "CHAZ " + (packageManager.getPackageInfo(packageName, 0).versionName ?: "dev")

    /** This node's discovery (UDP) and data (TCP) endpoints, as CHAZ-HELLO carries them */
    fun udpEndpoint(): String = configManager.config.let { "${it.meshIp}:${it.discoveryPort}" }

    fun tcpEndpoint(): String = configManager.config.let { "${it.meshIp}:${it.dataPort}" }

    override fun onCreate() {
        super.onCreate()
        configManager = ConfigManager(this)
    }
}
