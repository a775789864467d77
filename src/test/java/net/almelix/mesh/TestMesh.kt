package net.almelix.mesh

import android.content.Intent
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import net.almelix.mesh.config.ChazConfig
import net.almelix.mesh.security.ChazCrypto
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.service.MeshState
import net.almelix.mesh.transport.DiscoveredPeer
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportCallback
import net.almelix.mesh.transport.TransportType
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

/** Polls [condition] every 50 ms until it holds; fails with "timed out" after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out")
        Thread.sleep(50)
    }
}

/**
 * Starts the mesh service with START on loopback (beacons to 127.255.255.255, connectivity check and
 * DHCP replies to 127.0.0.1, no cloud relay, no JCAN) plus the test's own [settings], which win;
 * returns once it runs.
 */
fun startMesh(discoveryPort: Int, dataPort: Int, settings: ChazConfig.() -> ChazConfig = { this }): ServiceController<ChazMeshService> {
    (RuntimeEnvironment.getApplication() as ChazApplication).configManager.update {
        copy(discoveryPort = discoveryPort, dataPort = dataPort, discoveryBeaconAddresses = "127.255.255.255",
            connectivityCheckHost = "127.0.0.1", cloudRelayEnabled = false, jcanServerUrl = "",
            dhcpReplyAddress = "127.0.0.1").settings()
    }
    val controller = Robolectric.buildService(ChazMeshService::class.java, Intent(ChazMeshService.ACTION_START))
        .create().startCommand(0, 1)
    waitFor { controller.get().state.value == MeshState.RUNNING }
    return controller
}

/** Sends [text] as one length-framed frame, as the IP transports frame their data. */
fun Socket.sendFrame(text: String) = DataOutputStream(getOutputStream()).run { writeInt(text.length); writeBytes(text); flush() }

/** The text of the next length-framed frame. */
fun Socket.nextFrame() = DataInputStream(getInputStream()).let { String(ByteArray(it.readInt()).also(it::readFully)) }

/** Stops the service with STOP. */
fun ServiceController<ChazMeshService>.stopMesh() {
    withIntent(Intent(ChazMeshService.ACTION_STOP)).startCommand(0, 2)
}

/** Frames a test's peer receives from the service, with the decrypted text of those that are not plain CHAZ- text. */
class ReceivedFrames : TransportCallback {
    val crypto = ChazCrypto("chaz-mesh-default")
    val frames = LinkedBlockingQueue<ByteArray>()

    /** The next frame whose text (decrypted when it is not plain) starts with [prefix]. */
    fun expect(prefix: String): String {
        val nodeId = (RuntimeEnvironment.getApplication() as ChazApplication).nodeId
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            val data = frames.poll(1, SECONDS) ?: continue
            val text = String(data)
            val plain = if (text.startsWith("CHAZ-")) text else crypto.decrypt(nodeId, data)?.let { String(it) } ?: continue
            if (plain.startsWith(prefix)) return plain
        }
        throw AssertionError("no $prefix frame")
    }

    override fun onPeerDiscovered(peer: DiscoveredPeer) {}
    override fun onConnectionStateChanged(peerId: String, connected: Boolean, transport: TransportType) {}
    override fun onDataReceived(peerId: String, data: ByteArray, transport: TransportType) { frames.add(data) }
    override fun onLinkQualityChanged(peerId: String, quality: LinkQuality, transport: TransportType) {}
}
