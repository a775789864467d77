package net.almelix.mesh.ui

import android.content.DialogInterface
import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import net.almelix.mesh.LoopbackPeer
import net.almelix.mesh.StandIn
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.service.MeshState
import net.almelix.mesh.startMesh
import net.almelix.mesh.stopMesh
import net.almelix.mesh.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private var service: ServiceController<ChazMeshService>? = null

    @After
    fun stop() {
        service?.stopMesh()
    }

    private fun mainScreen(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    @Test
    fun startAndStopFromTheMainScreen() {
        app.configManager.update { copy(discoveryPort = 41100, dataPort = 41101, discoveryBeaconAddresses = "127.255.255.255",
            connectivityCheckHost = "127.0.0.1", cloudRelayEnabled = false, jcanServerUrl = "") }
        val controller = Robolectric.buildService(ChazMeshService::class.java).create()
        service = controller
        bindScreensTo(controller)
        val main = mainScreen()
        main.binding.buttonStartStop.tap()
        assertEquals(ChazMeshService.ACTION_START, nextServiceAction())
        controller.withIntent(Intent(ChazMeshService.ACTION_START)).startCommand(0, 1)
        waitFor { controller.get().state.value == MeshState.RUNNING }
        idle(1100)
        assertEquals("Online", main.binding.textStatus.text.toString())
        assertEquals("Stop Mesh", main.binding.buttonStartStop.text.toString())
        // On the default small screen the status lines and AI Chat are there, below the map
        assertTrue(main.binding.textStatus.height > 0 && main.binding.buttonAiChat.height > 0)

        main.binding.buttonStartStop.tap()
        assertEquals(ChazMeshService.ACTION_STOP, nextServiceAction())
        controller.withIntent(Intent(ChazMeshService.ACTION_STOP)).startCommand(0, 2)
        idle(1100)
        assertEquals("Offline", main.binding.textStatus.text.toString())
    }

    @Test
    fun joinNetworkRestartsTheRunningMesh() {
        val controller = startMesh(41102, 41103)
        service = controller
        bindScreensTo(controller)
        val main = mainScreen()
        main.binding.buttonNetwork.tap()
        val manual = findAll<EditText>(dialog().window!!.decorView)
        // The passphrase is typed as hidden text
        assertTrue(manual[1].transformationMethod is PasswordTransformationMethod)
        manual[0].setText("KILO-17-42")
        manual[1].setText("kilo-secret")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        val cfg = app.configManager.config
        assertEquals("KILO-17-42", cfg.networkId)
        assertEquals("kilo-secret", cfg.networkPassphrase)
        assertEquals(ChazMeshService.ACTION_STOP, nextServiceAction())
        idle(1100)
        assertEquals(ChazMeshService.ACTION_START, nextServiceAction())
    }

    @Test
    fun advancedMenuIsBehindThePasswordWhichCanBeChanged() {
        app.configManager.update { copy(advancedPassword = "secret1", jcanServerUrl = "") }
        bindScreensTo(Robolectric.buildService(ChazMeshService::class.java).create())
        val main = mainScreen()
        main.binding.buttonAdvanced.tap()
        assertTrue(findAll<EditText>(dialog().window!!.decorView)[0].transformationMethod is PasswordTransformationMethod)
        findAll<EditText>(dialog().window!!.decorView)[0].setText("wrong")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        main.binding.buttonAdvanced.tap()
        findAll<EditText>(dialog().window!!.decorView)[0].setText("secret1")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        val menu = dialog()
        assertEquals(13, menu.listView.adapter.count)
        menu.pick(8)
        assertEquals(DebugActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        main.binding.buttonAdvanced.tap()
        findAll<EditText>(dialog().window!!.decorView)[0].setText("secret1")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        dialog().pick(12)
        val fields = findAll<EditText>(dialog().window!!.decorView)
        fields[0].setText("secret1")
        fields[1].setText("newpass99")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("newpass99", app.configManager.config.advancedPassword)
    }

    @Test
    fun aRequiredUpdateStaysAfterUpdateNow() = StandIn("jcan_server.py", "41109", "9.0.0", "http://127.0.0.1:41109/chaz.apk", "required").use {
        app.configManager.update { copy(jcanServerUrl = "http://127.0.0.1:41109") }
        bindScreensTo(Robolectric.buildService(ChazMeshService::class.java).create())
        val main = mainScreen()
        waitFor { idle(); ShadowDialog.getLatestDialog() != null }
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("http://127.0.0.1:41109/chaz.apk", shadowOf(main).nextStartedActivity.dataString)
        assertTrue(dialog().isShowing)
    }

    @Test
    fun peersOpenTheNodeDetailWhosePingGoesOut() {
        val controller = startMesh(41104, 41105)
        service = controller
        bindScreensTo(controller)
        LoopbackPeer("PEER-B", 41104, 41106).use { peer ->
            peer.meet(controller.get())
            val peers = Robolectric.buildActivity(PeersActivity::class.java).setup().get()
            idle()
            assertEquals("Peers: 1", peers.binding.textPeerCount.text.toString())
            peers.binding.layoutPeerList.getChildAt(0).performClick()
            val open: Intent = shadowOf(peers).nextStartedActivity
            assertEquals("PEER-B", open.getStringExtra("peerId"))
            val detail = Robolectric.buildActivity(NodeDetailActivity::class.java, open).setup().get()
            idle()
            assertEquals("Bravo", detail.binding.textTitle.text.toString())
            detail.binding.buttonPing.tap()
            waitFor { idle(); detail.binding.textStats.text.startsWith("Ping sent: YES") }
        }
    }
}

