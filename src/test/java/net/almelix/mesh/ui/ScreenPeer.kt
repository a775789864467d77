package net.almelix.mesh.ui

import android.view.View
import kotlinx.coroutines.runBlocking
import net.almelix.mesh.ReceivedFrames
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.transport.lan.LanTransport
import net.almelix.mesh.waitFor

/** A second node on loopback that the screens' service meets; it sends plain CHAZ- text and reads what it gets. */
class ScreenPeer(val id: String, val name: String, discoveryPort: Int, dataPort: Int) : AutoCloseable {
    private val lan = LanTransport(discoveryPort, dataPort, listOf("127.255.255.255"))
    val received = ReceivedFrames()

    init {
        val networkId = app.configManager.config.networkId
        runBlocking {
            lan.start()
            lan.startDiscovery(networkId, received)
            lan.startAdvertising(id, name, networkId)
        }
    }

    fun meet(service: ChazMeshService) {
        val hello = "CHAZ-HELLO|$id|127.0.0.1:0|127.0.0.1:0|$name"
        waitFor {
            runBlocking { lan.sendData(app.nodeId, hello.toByteArray()) }
            Thread.sleep(200)
            service.router?.getDirectPeers()?.containsKey(id) == true
        }
    }

    fun send(text: String) = waitFor { runBlocking { lan.sendData(app.nodeId, text.toByteArray()) } }

    /** The next frame whose text (decrypted when it is not plain) starts with [prefix]; the screens run meanwhile. */
    fun expect(prefix: String): String {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            idle(50)
            val data = received.frames.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS) ?: continue
            val text = String(data)
            val plain = if (text.startsWith("CHAZ-")) text else received.crypto.decrypt(app.nodeId, data)?.let { String(it) } ?: continue
            if (plain.startsWith(prefix)) return plain
        }
        throw AssertionError("no $prefix frame")
    }

    override fun close() = runBlocking { lan.stop() }
}

/** Lays the screen out again (a RecyclerView shows its items only after a layout pass). */
fun layout(root: View) {
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
    root.layout(0, 0, root.measuredWidth, root.measuredHeight)
}
