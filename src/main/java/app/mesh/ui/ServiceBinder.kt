/*
 * Connects many different mesh activities to the bound mesh service through one shared
 * ServiceConnection, and an integer kind fixed at construction picks the behaviour. When the
 * platform delivers the binder, onServiceConnected casts the owner to the activity class for that
 * kind and reads the service from the binder. It stores the service and a bound flag on the
 * activity, then runs that screen's own setup: registering listeners, starting analytics or
 * refresh jobs, or restoring tunnels. onServiceDisconnected undoes part of that setup for each
 * kind, and every branch clears the bound flag.
 */
package app.mesh.ui

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.mesh.ServiceBinder as MeshBinder
import net.almelix.mesh.analytics.ManetAnalytics
import net.almelix.mesh.analytics.ManetTestSuite
import app.router.MeshBackgroundTask
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.R
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.ui.AiChatActivity
import net.almelix.mesh.ui.CallActivity
import net.almelix.mesh.ui.CellularActivity
import net.almelix.mesh.ui.ChatActivity
import net.almelix.mesh.ui.CommsActivity
import net.almelix.mesh.ui.ConversationListActivity
import net.almelix.mesh.ui.DashboardActivity
import net.almelix.mesh.ui.DebugActivity
import net.almelix.mesh.ui.EventLogActivity
import net.almelix.mesh.ui.GatewayActivity
import net.almelix.mesh.ui.MainActivity
import net.almelix.mesh.ui.NodeDetailActivity
import net.almelix.mesh.ui.OnboardDeviceActivity
import net.almelix.mesh.ui.PeersActivity
import net.almelix.mesh.ui.ProvisioningActivity
import net.almelix.mesh.ui.RemoteAccessActivity
import net.almelix.mesh.ui.RoutesActivity
import net.almelix.mesh.ui.SignalChartActivity
import net.almelix.mesh.ui.TestSuiteActivity
import net.almelix.mesh.ui.TransportTestActivity
import net.almelix.mesh.ui.VideoCallActivity
import net.almelix.mesh.ui.VirtualSimManagerActivity

/**
 * [ServiceConnection] shared by the activities that bind to [ChazMeshService].
 *
 * [kind] tells which activity [owner] is and selects how that activity is
 * wired to the service on connect and disconnect. Any kind without its own
 * branch is treated as the virtual SIM manager.
 */
class ServiceBinder(val owner: AppCompatActivity, val kind: Int) : ServiceConnection {
    /**
     * The platform calls this on the main thread. Every branch casts owner and binder without
     * checking, so a kind that does not match the owner's class, or a null or foreign binder,
     * throws instead of binding. Every branch except the test suite one stores the service on the
     * activity before setting serviceBound, so setup hooks called afterwards see both.
     */
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        when (kind) {
            D_AI_CHAT -> {
                val activity = owner as AiChatActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                activity.serviceBound = true
                val assistant = activity.aiAssistant
                // The three hooks get AssistantCallback objects for the same activity that differ
                // only in the second argument. They are reassigned on every connect, so a
                // reconnect replaces the earlier ones.
                assistant.onResponse = AssistantCallback(activity, 0)
                assistant.onError = AssistantCallback(activity, 1)
                assistant.onStatus = AssistantCallback(activity, 2)
                return
            }
            D_CALL -> {
                val activity = owner as CallActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                // The call screen registers in two places: the service listener list and the XMPP
                // client's message listener registry. The registry step is skipped when the
                // service has no XMPP client or the client exposes no registry.
                activity.meshService?.listeners?.add(activity)
                activity.serviceBound = true
                activity.sessionRegistry = activity.meshService?.xmppClient?.messageListeners
                // The add locks the listeners collection itself, so any code that iterates that
                // collection under the same lock never sees it half-changed.
                activity.sessionRegistry?.let { reg ->
                    synchronized(reg.listeners) { reg.listeners.add(activity) }
                }
                Log.i("CHAZ-Call", "Bound to ChazMeshService")
                return
            }
            D_CELLULAR -> {
                val activity = owner as CellularActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                activity.serviceBound = true
                // The background task starts only after the service reference and the bound flag
                // are set, and its job handle is kept in refreshJob.
                activity.refreshJob = activity.scope.launch { MeshBackgroundTask(8, null, activity, 0).invoke(this) }
                return
            }
            D_CHAT -> {
                val activity = owner as ChatActivity
                val meshBinder = binder as MeshBinder
                val service = meshBinder.service
                activity.meshService = service
                // The activity joins the service listener list before onServiceReady runs, so
                // events raised while that hook runs can already reach it.
                service.listeners.add(activity)
                activity.serviceBound = true
                activity.onServiceReady()
                return
            }
            D_COMMS -> {
                val activity = owner as CommsActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                activity.serviceBound = true
                // The screen renders once through the companion's updateUi right after the service
                // is stored, so the first draw already has it.
                CommsActivity.updateUi(activity)
                return
            }
            D_CONVERSATION_LIST -> {
                val activity = owner as ConversationListActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                activity.serviceBound = true
                // Only the service and the flag are stored; no listener, job or render is started
                // here.
                return
            }
            D_DASHBOARD -> {
                val activity = owner as DashboardActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                activity.serviceBound = true
                // A reconnect replaces the previous collection and refresh loop
                activity.analytics?.stopCollection()
                activity.refreshJob?.cancel()
                // A new ManetAnalytics is created on every connect. When the service has no
                // router, collection never starts and this object stays idle.
                activity.analytics = ManetAnalytics()
                val router = activity.meshService?.router
                if (router != null) {
                    // The sample and topology snapshot intervals come from the app-wide config's
                    // effective values, which are read again on each connect.
                    val cfg = (activity.getApplication() as ChazApplication).configManager.config
                    val session = activity.analytics
                    if (session != null) session.startCollection(router, cfg.effectiveAnalyticsSampleMs, cfg.effectiveTopologySnapshotMs)
                }
                // Redraws once per second for as long as the job lives; connecting at t=0 draws at
                // 0 s, 1 s, 2 s and so on. lifecycleScope cancels the job when the activity is
                // destroyed, and delay is the cancellation point that ends the loop.
                activity.refreshJob = activity.lifecycleScope.launch {
                    while (isActive) {
                        DashboardActivity.updateUi(activity)
                        delay(1000)
                    }
                }
                return
            }
            D_DEBUG -> {
                val activity = owner as DebugActivity
                val meshBinder = binder as MeshBinder
                val service = meshBinder.service
                activity.meshService = service
                service.listeners.add(activity)
                activity.serviceBound = true
                // The connection note goes into the screen's own log after the listener is
                // registered.
                activity.appendLog("INFO", "JC3-Debug", "Connected to mesh service")
                return
            }
            D_EVENT_LOG -> {
                val activity = owner as EventLogActivity
                val meshBinder = binder as MeshBinder
                val service = meshBinder.service
                activity.meshService = service
                service.listeners.add(activity)
                activity.serviceBound = true
                // Resets analytics the same way as the dashboard branch: any earlier session is
                // stopped and replaced, and collection starts only when the service has a router.
                // No refresh loop is started here.
                activity.analytics?.stopCollection()
                activity.analytics = ManetAnalytics()
                val router = activity.meshService?.router
                if (router != null) {
                    val cfg = (activity.getApplication() as ChazApplication).configManager.config
                    val session = activity.analytics
                    if (session != null) session.startCollection(router, cfg.effectiveAnalyticsSampleMs, cfg.effectiveTopologySnapshotMs)
                }
                // runOnUiThread runs the action at once when already on the main thread and
                // otherwise posts it. The connect event is then logged with the online colour.
                activity.runOnUiThread(UiAction(activity, 2))
                EventLogActivity.addEvent(activity, LogLevel.LOG, "Service", "Connected to JC3 mesh service", ContextCompat.getColor(activity, R.color.online))
                return
            }
            D_GATEWAY -> {
                val activity = owner as GatewayActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                activity.serviceBound = true
                // onServiceReady runs only after the flag is set.
                activity.onServiceReady()
                return
            }
            D_MAIN -> {
                val activity = owner as MainActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                activity.serviceBound = true
                // Launched before onServiceReady, so the background task and the ready hook both
                // start within this one callback.
                activity.refreshJob = activity.scope.launch { MeshBackgroundTask(10, null, activity, 0).invoke(this) }
                activity.onServiceReady()
                return
            }
            D_NODE_DETAIL -> {
                val activity = owner as NodeDetailActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                activity.serviceBound = true
                // The node details render right away with the new service.
                NodeDetailActivity.updateUi(activity)
                return
            }
            D_ONBOARD_DEVICE -> {
                val activity = owner as OnboardDeviceActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                activity.serviceBound = true
                // The profile store is read from the service at connect time. It is null when the
                // service has none.
                activity.profileStore = activity.meshService?.profileStore
                return
            }
            D_PEERS -> {
                val activity = owner as PeersActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                activity.serviceBound = true
                PeersActivity.updateUi(activity)
                return
            }
            D_PROVISIONING -> {
                val activity = owner as ProvisioningActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                activity.serviceBound = true
                activity.profileStore = activity.meshService?.profileStore
                activity.onServiceReady()
                return
            }
            D_REMOTE_ACCESS -> {
                val activity = owner as RemoteAccessActivity
                val meshBinder = binder as MeshBinder
                val service = meshBinder.service
                activity.meshService = service
                activity.serviceBound = true
                val ports = activity.incomingPorts
                val tunMgr = service.tunnelManager
                // Ports and saved tunnels load only when the service has a tunnel manager. Without
                // one, both lists keep their earlier contents and only the final renders run.
                if (tunMgr != null) {
                    val raw = activity.prefs.getString("incoming_ports", null)
                    // Clearing first makes a reconnect rebuild the port list rather than append
                    // duplicates to it.
                    ports.clear()
                    if (raw.isNullOrEmpty()) {
                        // A missing or empty preference falls back to these five default ports.
                        ports.addAll(listOf(3389, 22, 5900, 80, 443))
                    } else {
                        // Entries are trimmed, and any that are not integers are dropped, with no
                        // range check. "22, abc ,8080" yields 22 and 8080, and ",," yields an
                        // empty list, because that string is not empty and the defaults do not
                        // apply.
                        val parsed = raw.split(",").mapNotNull { entry -> entry.trim().toIntOrNull() }
                        for (port in parsed) {
                            ports.add(port)
                        }
                    }
                    activity.renderPorts()
                    val saved = activity.prefs.getString("saved_tunnels", null)
                    if (!saved.isNullOrEmpty()) {
                        // Each saved tunnel is "remotePort,destination,key,localPort", entries separated by '|'
                        for (entry in saved.split("|")) {
                            val parts = entry.split(",")
                            // Entries with fewer than four fields are skipped, and fields past the
                            // fourth are ignored. "2222,nodeA,k1,22|oops" restores one tunnel to
                            // nodeA (remote 2222, local 22) and skips "oops".
                            if (parts.size < 4) continue
                            val remotePort = parts[0].toIntOrNull() ?: continue
                            val dest = parts[1]
                            val key = parts[2]
                            val localPort = parts[3].toIntOrNull() ?: continue
                            val router = activity.meshService?.router
                            // The router is read again for each entry, and a tunnel is restored
                            // only while its destination has a route at that moment.
                            if (router == null || !router.getRoutes().containsKey(dest)) continue
                            try {
                                tunMgr.openTunnel(remotePort, localPort, dest)
                                // activeTunnels gains an entry only after openTunnel returns, so a
                                // failed open leaves no record.
                                activity.activeTunnels.add(PortForward(dest, remotePort, localPort, key))
                            } catch (e: Exception) {
                                // a tunnel that cannot be restored is skipped
                            }
                        }
                    }
                }
                // Both renders run whether or not a tunnel manager was present.
                RemoteAccessActivity.updateUi(activity)
                activity.renderTunnels()
                return
            }
            D_ROUTES -> {
                val activity = owner as RoutesActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                activity.serviceBound = true
                // The routes render right away with the new service.
                RoutesActivity.updateUi(activity)
                return
            }
            D_SIGNAL_CHART -> {
                val activity = owner as SignalChartActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                // Only the service and the flag are stored here.
                activity.serviceBound = true
                return
            }
            D_TEST_SUITE -> {
                val activity = owner as TestSuiteActivity
                val meshBinder = binder as MeshBinder
                val service = meshBinder.service
                // This branch never sets meshService on the activity. The service goes only into
                // the ManetTestSuite, which gets its own fresh ManetAnalytics rather than a shared
                // one.
                activity.serviceBound = true
                val runner = ManetTestSuite(service, ManetAnalytics())
                activity.runner = runner
                runner.listener = activity
                // The run-all button is enabled only after the runner and its listener are in
                // place.
                activity.binding.buttonRunAll.setEnabled(true)
                // getBooleanExtra gives false when the extra is absent. With autoRun true,
                // performClick fires the button's click handler, so the suite starts with no user
                // input.
                if (activity.getIntent().getBooleanExtra("autoRun", false)) {
                    activity.binding.buttonRunAll.performClick()
                }
                return
            }
            D_TRANSPORT_TEST -> {
                val activity = owner as TransportTestActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                activity.serviceBound = true
                // The transport test screen renders at once with the new service.
                TransportTestActivity.updateUi(activity)
                return
            }
            D_VIDEO_CALL -> {
                val activity = owner as VideoCallActivity
                val meshBinder = binder as MeshBinder
                val service = meshBinder.service
                activity.meshService = service
                // The activity is added as a service listener before onServiceReady, as in the
                // chat branch.
                service.listeners.add(activity)
                activity.serviceBound = true
                activity.onServiceReady()
                return
            }
            else -> {
                // Every kind outside 0 to 20 also ends up here, so such a kind paired with any
                // other owner class fails this cast.
                val activity = owner as VirtualSimManagerActivity
                val meshBinder = binder as MeshBinder
                activity.meshService = meshBinder.service
                activity.serviceBound = true
                // The profile store is read from the service, as in the onboarding branch, and
                // then the ready hook runs.
                activity.profileStore = activity.meshService?.profileStore
                activity.onServiceReady()
                return
            }
        }
    }

    /**
     * The platform calls this when the connection is lost, for example when the service's process
     * dies; an ordinary unbind does not call it. Whether the service reference is dropped and
     * listeners removed differs by kind.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        when (kind) {
            D_AI_CHAT -> {
                (owner as AiChatActivity).serviceBound = false
                return
            }
            D_CALL -> {
                val activity = owner as CallActivity
                // The listener is removed before meshService is nulled, because removal goes
                // through that reference; in the reverse order the removal would be skipped.
                activity.meshService?.removeListener(activity)
                activity.serviceBound = false
                activity.meshService = null
                Log.w("CHAZ-Call", "Disconnected from ChazMeshService")
                return
            }
            D_CELLULAR -> {
                val activity = owner as CellularActivity
                // Drops the service reference along with the flag.
                activity.meshService = null
                activity.serviceBound = false
                return
            }
            D_CHAT -> {
                val activity = owner as ChatActivity
                // The listener is removed, but the meshService reference is kept on the activity.
                activity.meshService?.removeListener(activity)
                activity.serviceBound = false
                return
            }
            D_COMMS -> {
                val activity = owner as CommsActivity
                activity.meshService = null
                activity.serviceBound = false
                return
            }
            D_CONVERSATION_LIST -> {
                val activity = owner as ConversationListActivity
                activity.meshService = null
                activity.serviceBound = false
                return
            }
            // Only the flag changes. The analytics session and once-per-second loop started on
            // connect go on until the lifecycle ends the loop or the next connect replaces both.
            D_DASHBOARD -> {
                (owner as DashboardActivity).serviceBound = false
                return
            }
            D_DEBUG -> {
                val activity = owner as DebugActivity
                activity.meshService?.removeListener(activity)
                activity.serviceBound = false
                return
            }
            D_EVENT_LOG -> {
                val activity = owner as EventLogActivity
                // Collection stops only if a session exists. The UI action used here has a
                // different second argument from the one run on connect.
                activity.meshService?.removeListener(activity)
                activity.serviceBound = false
                val session = activity.analytics
                if (session != null) session.stopCollection()
                activity.runOnUiThread(UiAction(activity, 1))
                return
            }
            D_GATEWAY -> {
                (owner as GatewayActivity).serviceBound = false
                return
            }
            D_MAIN -> {
                val activity = owner as MainActivity
                // Drops the service reference along with the flag.
                activity.meshService = null
                activity.serviceBound = false
                return
            }
            D_NODE_DETAIL -> {
                (owner as NodeDetailActivity).serviceBound = false
                return
            }
            D_ONBOARD_DEVICE -> {
                (owner as OnboardDeviceActivity).serviceBound = false
                return
            }
            D_PEERS -> {
                (owner as PeersActivity).serviceBound = false
                return
            }
            D_PROVISIONING -> {
                (owner as ProvisioningActivity).serviceBound = false
                return
            }
            D_REMOTE_ACCESS -> {
                // The port list and activeTunnels are left as they are; only the service reference
                // and the flag are cleared.
                val activity = owner as RemoteAccessActivity
                activity.meshService = null
                activity.serviceBound = false
                return
            }
            D_ROUTES -> {
                (owner as RoutesActivity).serviceBound = false
                return
            }
            D_SIGNAL_CHART -> {
                (owner as SignalChartActivity).serviceBound = false
                return
            }
            D_TEST_SUITE -> {
                (owner as TestSuiteActivity).serviceBound = false
                return
            }
            D_TRANSPORT_TEST -> {
                (owner as TransportTestActivity).serviceBound = false
                return
            }
            D_VIDEO_CALL -> {
                val activity = owner as VideoCallActivity
                // Removal goes through meshService, which this branch keeps afterwards.
                activity.meshService?.removeListener(activity)
                activity.serviceBound = false
                return
            }
            else -> {
                (owner as VirtualSimManagerActivity).serviceBound = false
                return
            }
        }
    }

    /**
     * The values run consecutively from 0 to 20, one per dedicated branch. Pass the constant that
     * matches the owner's class when constructing a ServiceBinder.
     */
    companion object {
        const val D_AI_CHAT: Int = 0
        const val D_CALL: Int = 1
        const val D_CELLULAR: Int = 2
        const val D_CHAT: Int = 3
        const val D_COMMS: Int = 4
        const val D_CONVERSATION_LIST: Int = 5
        const val D_DASHBOARD: Int = 6
        const val D_DEBUG: Int = 7
        const val D_EVENT_LOG: Int = 8
        const val D_GATEWAY: Int = 9
        const val D_MAIN: Int = 10
        const val D_NODE_DETAIL: Int = 11
        const val D_ONBOARD_DEVICE: Int = 12
        const val D_PEERS: Int = 13
        const val D_PROVISIONING: Int = 14
        const val D_REMOTE_ACCESS: Int = 15
        const val D_ROUTES: Int = 16
        const val D_SIGNAL_CHART: Int = 17
        const val D_TEST_SUITE: Int = 18
        const val D_TRANSPORT_TEST: Int = 19
        const val D_VIDEO_CALL: Int = 20
    }
}
