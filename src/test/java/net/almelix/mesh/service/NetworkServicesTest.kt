package net.almelix.mesh.service

import android.content.Intent
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import net.almelix.mesh.ChazApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

/** The network services the mesh service runs: DHCP, the gateway relays, tunnels and the VPN client. */
@RunWith(RobolectricTestRunner::class)
class NetworkServicesTest {
    private lateinit var app: ChazApplication
    private lateinit var controller: ServiceController<ChazMeshService>
    private val service get() = controller.get()
    private val loopback = InetAddress.getByName("127.0.0.1")

    @Before
    fun startService() {
        app = RuntimeEnvironment.getApplication() as ChazApplication
        app.configManager.update {
            copy(discoveryPort = 40600, dataPort = 40601, discoveryBeaconAddresses = "127.255.255.255",
                connectivityCheckHost = "127.0.0.1", gatewayAutoDetect = false, nodeLastOctet = 9,
                dhcpReplyAddress = "127.0.0.1", gatewayDnsServer = "127.0.0.1", gatewayDnsPort = 40605)
        }
        controller = Robolectric.buildService(ChazMeshService::class.java, Intent(ChazMeshService.ACTION_START))
            .create().startCommand(0, 1)
        waitFor { service.state.value == MeshState.RUNNING }
    }

    @After
    fun stop() {
        controller.withIntent(Intent(ChazMeshService.ACTION_STOP)).startCommand(0, 2)
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out")
            Thread.sleep(50)
        }
    }

    @Test
    fun aDhcpDiscoverToTheRunningServiceGetsAnOffer() {
        val discover = ByteBuffer.allocate(300).apply {
            put(1).put(1).put(6).put(0).putInt(0x2468).putShort(0).putShort(0).put(ByteArray(16))
            put(byteArrayOf(2, 0, 0, 0, 0, 7)).put(ByteArray(10)).put(ByteArray(192)).putInt(0x63825363)
            put(53).put(1).put(1).put(0xFF.toByte())
        }.array()
        DatagramSocket(6800).use { client ->
            client.soTimeout = 250
            val reply = DatagramPacket(ByteArray(576), 576)
            for (attempt in 1..20) {
                client.send(DatagramPacket(discover, discover.size, loopback, 6700))
                try { client.receive(reply); break } catch (_: SocketTimeoutException) {}
            }
            assertEquals(2, reply.data[242].toInt())
            val offered = InetAddress.getByAddress(reply.data.copyOfRange(16, 20)).hostAddress!!
            assertEquals(app.configManager.config.meshIpPrefix, offered.substringBeforeLast("."))
        }
    }
}
