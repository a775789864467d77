package app.mesh

import android.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.security.ChazCrypto
import net.almelix.mesh.service.MessageListener
import net.almelix.mesh.startMesh
import net.almelix.mesh.stopMesh
import net.almelix.mesh.transport.DiscoveredPeer
import net.almelix.mesh.transport.LinkQuality
import net.almelix.mesh.transport.TransportCallback
import net.almelix.mesh.transport.TransportType
import net.almelix.mesh.transport.lan.LanTransport
import net.almelix.mesh.waitFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class BlastHandlerTest {
    private val app = RuntimeEnvironment.getApplication() as ChazApplication
    private val controller = startMesh(40900, 40901)
    private val service get() = controller.get()
    private val peerLan = LanTransport(40900, 40902, listOf("127.255.255.255"))
    private val received = LinkedBlockingQueue<ByteArray>()
    private val logs = CopyOnWriteArrayList<String>()
    private val heard = CopyOnWriteArrayList<String>()
    private val played = CopyOnWriteArrayList<ByteArray>()
    private val playback = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.add(data) }

    @After
    fun stop() {
        ShadowAudioTrack.removeAudioDataListener(playback)
        runBlocking { peerLan.stop() }
        controller.stopMesh()
    }

    private fun send(message: String) = assertTrue(runBlocking { peerLan.sendData(app.nodeId, message.toByteArray()) })

    @Test
    fun aBlastFromAPeerIsJoinedPlayedAndEndedByItsInitiator() = runBlocking {
        ShadowAudioTrack.addAudioDataListener(playback)
        service.listeners.add(object : MessageListener {
            override fun onMessageReceived(peerId: String, message: String, transport: TransportType) { heard.add(message) }
            override fun onMessageSent(peerId: String, message: String, transport: TransportType) {}
            override fun onLogMessage(level: String, tag: String, message: String) { logs.add(message) }
        })
        val networkId = app.configManager.config.networkId
        peerLan.start()
        peerLan.startDiscovery(networkId, object : TransportCallback {
            override fun onPeerDiscovered(peer: DiscoveredPeer) {}
            override fun onConnectionStateChanged(peerId: String, connected: Boolean, transport: TransportType) {}
            override fun onDataReceived(peerId: String, data: ByteArray, transport: TransportType) { received.add(data) }
            override fun onLinkQualityChanged(peerId: String, quality: LinkQuality, transport: TransportType) {}
        })
        peerLan.startAdvertising("peer-b", "Bravo", networkId)
        waitFor { service.transports[TransportType.LAN]!!.getConnectedPeers().containsKey("peer-b") }

        val start = "CHAZ-BLAST|peer-b|Bravo|ALL_CALL|grp|START|s1|HALF".toByteArray()
        waitFor { runBlocking { peerLan.sendData(app.nodeId, start) } }
        val crypto = ChazCrypto("chaz-mesh-default")
        val join = "CHAZ-BLAST|${app.nodeId}|${app.nodeName}|ALL_CALL|grp|JOIN|s1|"
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("no JOIN")
            val data = received.poll(1, SECONDS) ?: continue
            if (crypto.decryptNetwork(data)?.let(::String) == join) break
        }
        waitFor { logs.any { it.startsWith("BLAST JOINED: ALL_CALL from Bravo") } }

        val pcm = ByteArray(320) { it.toByte() }
        val voice = "CHAZ-BLAST-VOICE|s1|peer-b|0|${Base64.encodeToString(pcm, Base64.NO_WRAP)}"
        send(voice)
        waitFor { played.isNotEmpty() }
        assertArrayEquals(pcm, played.single())

        // Another participant's STOP leaves the initiator's blast playing
        send("CHAZ-BLAST|peer-c|Charlie|ALL_CALL|grp|JOIN|s1|")
        send("CHAZ-BLAST|peer-c|Charlie|ALL_CALL|grp|STOP|s1|")
        send(voice)
        waitFor { played.size == 2 }

        send("CHAZ-BLAST|peer-b|Bravo|ALL_CALL|grp|STOP|s1|")
        waitFor { logs.any { it == "BLAST ENDED by Bravo" } }
        send(voice)
        waitFor { heard.count { it == voice } == 3 }
        assertEquals(2, played.size)
    }
}
