/*
 * Links this node to a JCAN server through a JcanApiClient built in start. Start launches three
 * coroutines on one shared IO scope. The first optionally registers the node and then probes the
 * server once. The second sends a heartbeat every 30 s. The third reports router, location,
 * battery and service status every 30 s. The registration probe and each heartbeat overwrite
 * isConnected. Stop cancels the jobs and the scope, then shuts down and drops the client.
 */
package net.almelix.mesh.jcan

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.almelix.mesh.config.ChazConfig
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.service.MeshState

private const val TAG = "CHAZ-JcanMgr"

/**
 * Bridges the Android CHAZ node to the JCAN server.
 * - Registers the node on start when auto-register is enabled
 * - Sends periodic heartbeats
 * - Reports periodic telemetry
 */
class JcanManager(
    private val service: ChazMeshService,
    private val nodeId: String,
    private val nodeName: String,
) {
    private var apiClient: JcanApiClient? = null
    private var heartbeatJob: Job? = null
    private var telemetryJob: Job? = null
    /**
     * SupervisorJob keeps a failure in one loop from cancelling the other coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Volatile because IO-dispatcher coroutines write this while other threads read it.
     */
    @Volatile var isConnected: Boolean = false
        private set

    /**
     * Reset in start, so the reported uptime counts from the latest start rather than from
     * construction.
     */
    private var startTimeMs = System.currentTimeMillis()

    fun start(config: ChazConfig) {
        // A blank URL leaves apiClient null and launches nothing.
        if (config.jcanServerUrl.isBlank()) {
            Log.w(TAG, "JCAN start skipped: no server URL")
            return
        }
        apiClient = JcanApiClient(config.jcanServerUrl, config.jcanApiKey)
        startTimeMs = System.currentTimeMillis()

        // 1. Register on startup if auto-register enabled
        scope.launch {
            if (config.jcanAutoRegister) {
                // An empty string is sent when the service has no router yet.
                val meshIp = service.router?.getMeshIp() ?: ""
                val loc = service.lastLocation
                val ok = apiClient?.registerNode(
                    nodeId = nodeId,
                    nodeName = nodeName,
                    networkId = config.networkId,
                    meshIp = meshIp,
                    lat = loc?.latitude,
                    lon = loc?.longitude,
                ) ?: false
                if (ok) {
                    Log.i(TAG, "Node registered with JCAN server")
                } else {
                    Log.w(TAG, "Node registration failed")
                }
            }
            // Check server reachability
            val status = apiClient?.getServerStatus()
            // Reachability depends only on a non-null status, not on whether registration
            // succeeded.
            isConnected = (status != null)
            Log.i(TAG, "JCAN server ${if (isConnected) "reachable" else "unreachable"}: ${config.jcanServerUrl}")
        }

        // 2. Heartbeat every 30 s
        heartbeatJob = scope.launch {
            while (isActive) {
                // The delay comes before the first beat, so isConnected keeps the probe result for
                // the first 30 s. After that, a failed beat or a null client sets it false.
                delay(30_000)
                val ok = apiClient?.heartbeat(nodeId) ?: false
                isConnected = ok
            }
        }

        // 3. Telemetry every 30 s, after an initial 15 s delay
        telemetryJob = scope.launch {
            // The 15 s offset places telemetry roughly halfway between heartbeats.
            delay(15_000)
            while (isActive) {
                reportTelemetry()
                delay(30_000)
            }
        }
    }

    fun stop() {
        heartbeatJob?.cancel()
        telemetryJob?.cancel()
        // Cancelling the scope also stops a registration coroutine that may still be running.
        scope.cancel()
        apiClient?.shutdown()
        apiClient = null
        isConnected = false
        Log.i(TAG, "JCAN manager stopped")
    }

    private fun getBatteryLevel(): Int {
        return try {
            // With a null receiver this returns the current sticky battery broadcast without
            // registering anything.
            val intent = service.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            )
            val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
            // Scales the level to a percentage, for example level 45 with scale 50 gives 90. It
            // gives -1 when the level is missing or the scale is invalid.
            if (level < 0 || scale <= 0) -1 else (level * 100 / scale)
        } catch (e: Exception) {
            -1
        }
    }

    private fun reportTelemetry() {
        // Skips this round of telemetry entirely while there is no router.
        val router = service.router ?: return
        val loc = service.lastLocation
        val transports = service.transports.keys.map { it.displayName }
        val uptimeMs = System.currentTimeMillis() - startTimeMs

        apiClient?.reportTelemetry(
            nodeId = nodeId,
            peerCount = router.getDirectPeers().size,
            routeCount = router.getRoutes().size,
            transports = transports,
            lat = loc?.latitude,
            lon = loc?.longitude,
            battery = getBatteryLevel(),
            sigmaConnected = service.isSigmaConnected(),
            takConnected = service.isTakConnected(),
            meshState = service.state.value.name,
            uptimeMs = uptimeMs,
        )
    }
}
