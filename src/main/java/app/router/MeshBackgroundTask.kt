package app.router

import android.content.res.ColorStateList
import android.util.Log
import androidx.core.content.ContextCompat
import app.mesh.ui.CallState
import net.almelix.mesh.config.ChazConfig
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.R
import net.almelix.mesh.network.GatewayRelayServer
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.service.MeshState
import net.almelix.mesh.service.ChazVpnService
import net.almelix.mesh.transport.cellular.CellularRelayClient
import net.almelix.mesh.transport.cellular.CellularTransport
import net.almelix.mesh.transport.cloud.CloudRelayTransport
import net.almelix.mesh.ui.AiChatActivity
import net.almelix.mesh.ui.CallActivity
import net.almelix.mesh.ui.CellularActivity
import net.almelix.mesh.ui.GatewayActivity
import net.almelix.mesh.ui.MainActivity

/**
 * Background coroutine bodies for the mesh service and its screens, selected by [kind].
 * [input] is the coroutine scope for the looping tasks and the emitted value for the flow collector task.
 */
class MeshBackgroundTask(
    val kind: Int,
    private val arg0: Any?,
    private val arg1: Any?,
    private val index: Int
) : suspend (Any?) -> Unit {

    /**
     * Dispatches on kind, and each branch casts arg0, arg1 and input to the types it needs, so a
     * task built with the wrong argument types fails with a ClassCastException only when it runs.
     * Kinds 7, 8 and 10 loop until their scope is cancelled, kinds 5, 6 and 9 run once, and any
     * kind outside 5 to 10 reaches the else branch.
     */
    override suspend fun invoke(input: Any?) {
        when (kind) {
            // Task 0 (route table maintenance) stands in MeshRouter.start
            5 -> {
                // arg1 must be a Throwable; string concatenation turns a null message into the
                // text "Error: null", and the message slot at index is passed false as the last
                // argument.
                val activity = arg0 as AiChatActivity
                activity.updateMessage(index, "Error: " + (arg1 as Throwable).message, false)
            }

            6 -> {
                // Give up on an unanswered outgoing call
                val activity = arg0 as CallActivity
                // If the coroutine is cancelled during this wait, delay throws a
                // CancellationException and the branch ends without touching the call.
                delay(activity.ringTimeoutMs)
                // The state is read again after the wait, so a call that was answered or ended in
                // the meantime is left alone; only a call still in RINGING_OUT is ended.
                if (activity.callState == CallState.RINGING_OUT) {
                    Log.i("CHAZ-Call", "Ring timeout \u2014 no answer from " + (arg1 as String))
                    // Ringing is stopped first, then the call is ended with "No Answer" as its
                    // reason.
                    activity.stopRinging()
                    activity.endCall("No Answer")
                }
            }

            7 -> {
                // Call duration timer
                val activity = arg1 as CallActivity
                val scope = input as CoroutineScope
                // Views are written without switching dispatcher, so the scope passed as input
                // must run on the main thread; leaving ACTIVE stops the timer at the next check,
                // up to one second later.
                while (scope.isActive && activity.callState == CallState.ACTIVE) {
                    val seconds = activity.callSeconds
                    // Example: 125 seconds shows "02:05"; minutes are not wrapped at 60, so 3725
                    // seconds shows "62:05".
                    activity.binding.textCallTimer.text = String.format("%02d:%02d", seconds / 60, seconds % 60)
                    delay(1000L)
                    // The counter grows after the delay, so the label shows the value from before
                    // each tick: "00:00" first, then "00:01" a second later.
                    activity.callSeconds++
                }
            }

            8 -> {
                val activity = arg1 as CellularActivity
                val scope = input as CoroutineScope
                while (scope.isActive) {
                    // The service and both transports are read again on each two-second pass, so
                    // binding or unbinding between passes is picked up; a null service leads to
                    // the DISABLED branch.
                    val service = activity.meshService
                    val transport = service?.cellularTransport
                    val d2dTransport = service?.cellD2DTransport
                    val binding = activity.binding
                    // ACTIVE is shown only when the transport exists and reports that it is
                    // running.
                    if (transport != null && transport.isRunning()) {
                        val relayText = binding.textRelayStatus
                        binding.textCellularStatus.text = "STATUS: ACTIVE (TCP:19750)"
                        binding.textCellularStatus.setTextColor(ContextCompat.getColor(activity, R.color.online))
                        val localCellularIp = transport.getLocalCellularIp()
                        // An empty local IP is shown as "detecting..." rather than a blank value.
                        binding.textCellularIp.text =
                            "CELLULAR IP: " + (if (localCellularIp.length == 0) "detecting..." else localCellularIp)
                        val relayClient = transport.relayClient
                        when (relayClient.state) {
                            CellularRelayClient.RelayState.REGISTERED -> {
                                // The peer count is the size of the relay client's current peer
                                // list, read on each pass.
                                relayText.text = "RELAY: CONNECTED (" + relayClient.getRelayPeers().size + " peers)"
                                relayText.setTextColor(ContextCompat.getColor(activity, R.color.online))
                            }
                            CellularRelayClient.RelayState.CONNECTING -> {
                                relayText.text = "RELAY: CONNECTING..."
                                relayText.setTextColor(ContextCompat.getColor(activity, R.color.warning))
                            }
                            CellularRelayClient.RelayState.ERROR -> {
                                relayText.text = "RELAY: ERROR (will retry)"
                                relayText.setTextColor(ContextCompat.getColor(activity, R.color.error))
                            }
                            CellularRelayClient.RelayState.DISCONNECTED -> {
                                relayText.text = "RELAY: NOT CONFIGURED"
                                relayText.setTextColor(ContextCompat.getColor(activity, R.color.textSecondary))
                            }
                        }
                    } else {
                        // Reached when the service is null, the cellular transport is null, or the
                        // transport is not running.
                        binding.textCellularStatus.text = "STATUS: DISABLED"
                        binding.textCellularStatus.setTextColor(ContextCompat.getColor(activity, R.color.error))
                        binding.textCellularIp.text = "CELLULAR IP: --"
                        binding.textRelayStatus.text = "RELAY: --"
                    }
                    // The signal line is updated whether or not the cellular transport is running;
                    // when the D2D transport is null the last text stays on screen.
                    if (d2dTransport != null) {
                        val telemetry = d2dTransport.getCurrentTelemetry()
                        val technology = telemetry.technology
                        val operatorName = telemetry.operatorName
                        val rsrp = telemetry.rsrp
                        val rsrq = telemetry.rsrq
                        val sinr = telemetry.sinr
                        binding.textSignalInfo.text =
                            "SIGNAL: $technology $operatorName RSRP:$rsrp RSRQ:$rsrq SINR:$sinr"
                    }
                    activity.refreshPeerList()
                    delay(2000L)
                }
            }

            9 -> {
                // Probe a gateway's SOCKS5 proxy with a no-auth greeting
                val host = arg0 as String
                // The socket is created outside the try block so the finally block can close it on
                // every path.
                val socket = Socket()
                val result: String = try {
                    // The connect attempt is limited to 5000 ms, and soTimeout then limits each
                    // read to 5000 ms, so a silent peer cannot block the probe forever.
                    socket.connect(InetSocketAddress(host, GatewayRelayServer.SOCKS_PORT), 5000)
                    socket.soTimeout = 5000
                    val outputStream = socket.getOutputStream()
                    val inputStream = socket.getInputStream()
                    // SOCKS5 greeting: version 5, one method offered, method 0 (no
                    // authentication).
                    outputStream.write(byteArrayOf(5, 1, 0))
                    outputStream.flush()
                    // The server answers with two bytes: the version and the method it chose.
                    val reply = ByteArray(2)
                    var total = 0
                    // A single read may return fewer bytes than asked for, so the loop keeps
                    // reading until both bytes arrive (for example 1 byte, then 1 byte); -1 means
                    // the stream ended, and the loop stops with total below 2.
                    while (total < 2) {
                        val read = inputStream.read(reply, total, 2 - total)
                        if (read < 0) {
                            break
                        }
                        total += read
                    }
                    socket.close()
                    // Success needs both bytes, version 5 and method 0; a reply of 5 followed by
                    // any other method byte, or a short read, gives the handshake-failed text.
                    if (total == 2 && reply[0] == 5.toByte() && reply[1] == 0.toByte()) {
                        "\u2705 SOCKS5 proxy OK at $host:19760"
                    } else {
                        "\u26a0\ufe0f TCP open but SOCKS5 handshake failed"
                    }
                } catch (e: ConnectException) {
                    "\u274c Connection refused: $host:19760\nIs Gateway enabled on that device?"
                } catch (e: SocketTimeoutException) {
                    "\u274c Timeout: Can't reach $host\nCheck WiFi Direct / network connection"
                } catch (e: Exception) {
                    "\u274c Error: " + e.message
                } finally {
                    socket.close()
                }
                // The probe blocks on socket I/O, so this branch must run off the main thread;
                // only the result is handed to the activity on the main thread.
                val activity = arg1 as GatewayActivity
                withContext(Dispatchers.Main) {
                    activity.showTestResult(result)
                }
            }

            10 -> {
                // Main screen status refresh
                val scope = input as CoroutineScope
                // Refreshes once a second; when the service is null a pass does nothing but wait.
                while (scope.isActive) {
                    val activity = arg1 as MainActivity
                    val service = activity.meshService
                    if (service != null) {
                        val config = activity.configStore.config
                        val binding = activity.binding
                        // Only RUNNING counts as Online; every other state shows Offline and the
                        // Start button.
                        if (service.state.value == MeshState.RUNNING) {
                            binding.textStatus.text = "Online"
                            binding.textStatus.setTextColor(ContextCompat.getColor(activity, R.color.online))
                            binding.buttonStartStop.text = "Stop Mesh"
                            binding.buttonStartStop.setBackgroundTintList(
                                ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.error))
                            )
                        } else {
                            binding.textStatus.text = "Offline"
                            binding.textStatus.setTextColor(ContextCompat.getColor(activity, R.color.offline))
                            binding.buttonStartStop.text = "Start Mesh"
                            binding.buttonStartStop.setBackgroundTintList(
                                ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.primary))
                            )
                        }
                        binding.textNodeId.text = "Node: " + config.nodeFullId
                        binding.textDeviceInfo.text = (activity.application as ChazApplication).buildInfo
                        binding.textNodeIp.text = "IP: " + config.meshIp

                        // connectionState is null when the service has no cloud relay transport,
                        // which shows as "Relay: Off".
                        val connectionState = service.cloudRelayTransport?.connectionState
                        val relayStatus = when (connectionState) {
                            null -> "Relay: Off"
                            CloudRelayTransport.ConnectionState.CONNECTED -> "Relay: Connected"
                            CloudRelayTransport.ConnectionState.CONNECTING -> "Relay: Connecting..."
                            CloudRelayTransport.ConnectionState.ERROR -> "Relay: Error"
                            CloudRelayTransport.ConnectionState.DISCONNECTED -> "Relay: Disconnected"
                        }
                        // Null and DISCONNECTED both fall to the hint color.
                        val relayColor = when (connectionState) {
                            CloudRelayTransport.ConnectionState.CONNECTED -> ContextCompat.getColor(activity, R.color.online)
                            CloudRelayTransport.ConnectionState.CONNECTING -> ContextCompat.getColor(activity, R.color.warning)
                            CloudRelayTransport.ConnectionState.ERROR -> ContextCompat.getColor(activity, R.color.offline)
                            else -> ContextCompat.getColor(activity, R.color.textHint)
                        }
                        binding.textRelayStatus.text = relayStatus
                        binding.textRelayStatus.setTextColor(relayColor)

                        // The peer count is the number of route entries, or 0 when there is no
                        // router.
                        val peerCount = service.router?.getRoutes()?.size ?: 0
                        binding.textPeerCount.text = "Peers: $peerCount"

                        // Enabled transports are joined with a middle dot; for example, WiFi and
                        // BT enabled gives "Transports: WiFi · BT", and none enabled gives
                        // "Transports: " with nothing after it.
                        val transports = ArrayList<String>()
                        if (config.wifiEnabled) {
                            transports.add("WiFi")
                        }
                        if (config.wifiDirectEnabled) {
                            transports.add("WD")
                        }
                        if (config.bluetoothRfcommEnabled) {
                            transports.add("BT")
                        }
                        if (config.bluetoothLeEnabled) {
                            transports.add("BLE")
                        }
                        if (config.cellularEnabled) {
                            transports.add("Cell")
                        }
                        if (config.usbEthernetEnabled) {
                            transports.add("USB")
                        }
                        binding.textTransports.text = "Transports: " + transports.joinToString(" \u00b7 ")

                        // isGateway is false when the router is null.
                        val isGateway = service.router?.isGateway() == true
                        val hasInternet = service.gatewayDetector.hasInternet.value
                        val vpnActive = ChazVpnService.isRunning
                        // First route to another node that acts as a gateway
                        val gatewayEntry = service.router?.getRoutes()?.entries?.firstOrNull {
                            // The node's own entry is skipped, so only another node can count as a
                            // gateway peer.
                            it.value.isGateway && it.key != service.router?.nodeId
                        }
                        val hasGatewayPeer = gatewayEntry != null
                        // hops is 0 when no gateway peer exists; via is shown only when a peer was
                        // found.
                        val hops = gatewayEntry?.value?.hopCount ?: 0
                        // Example: a hopCount of 1 gives "via Peer", and 2 or more gives "via
                        // Mesh".
                        val via = if (hops > 1) "via Mesh" else "via Peer"
                        val manual = config.gatewayEnabled
                        val auto = config.gatewayAutoDetect
                        // The first matching case wins, so the order matters. Example: manual on,
                        // not a gateway, VPN running and a gateway peer 3 hops away gives
                        // "Gateway: Internet-Up via Mesh". Manual on, with no internet and no
                        // peer, gives "Gateway: Manual". No flags set and nothing detected gives
                        // an empty text.
                        val gatewayText = when {
                            manual && isGateway && hasInternet -> "Gateway: Manual / Internet-Up"
                            manual && isGateway -> "Gateway: Manual / Internet-Down"
                            auto && isGateway && hasInternet -> "Gateway: Auto / Internet-Up"
                            vpnActive && hasGatewayPeer -> "Gateway: Internet-Up " + via
                            hasGatewayPeer && !vpnActive -> "Gateway: Peer Available (connecting...)"
                            auto && !isGateway && hasInternet -> "Gateway: Auto / Internet-Up (Direct)"
                            auto && !hasInternet && !hasGatewayPeer -> "Gateway: Auto / Internet-Down"
                            manual -> "Gateway: Manual"
                            else -> ""
                        }
                        // The color is chosen separately from the text. Example: auto detect on,
                        // not a gateway, internet up and no peer gives the accent color beside
                        // "Auto / Internet-Up (Direct)". Everything off, with no internet and no
                        // peer, gives warning.
                        val gatewayColor = when {
                            isGateway && hasInternet -> ContextCompat.getColor(activity, R.color.online)
                            vpnActive && hasGatewayPeer -> ContextCompat.getColor(activity, R.color.online)
                            hasGatewayPeer -> ContextCompat.getColor(activity, R.color.warning)
                            hasInternet -> ContextCompat.getColor(activity, R.color.accent)
                            !isGateway && !config.gatewayEnabled && !config.gatewayAutoDetect ->
                                ContextCompat.getColor(activity, R.color.warning)
                            else -> ContextCompat.getColor(activity, R.color.offline)
                        }
                        binding.textGateway.text = gatewayText
                        binding.textGateway.setTextColor(gatewayColor)
                        // The transport panel is optional and is skipped when null.
                        activity.transportPanel?.update(service)
                    }
                    // The delay sits outside the service check, so the loop still waits one second
                    // when there is no service.
                    delay(1000L)
                }
            }

            else -> {
                // Only the FlowCollector type itself is checked at run time; the element type is
                // erased, which is why the unchecked warning is suppressed.
                @Suppress("UNCHECKED_CAST")
                val collector = arg1 as FlowCollector<Any?>
                // emit suspends until the collector has handled the value, so this task finishes
                // only after that.
                collector.emit(input)
            }
        }
    }
}
