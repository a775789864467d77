package net.almelix.mesh.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import app.mesh.call.ProvisionResult
import net.almelix.mesh.StandIn
import net.almelix.mesh.provisioning.ProvisioningPayload
import net.almelix.mesh.provisioning.VirtualSimProfile
import net.almelix.mesh.startMesh
import net.almelix.mesh.stopMesh
import net.almelix.mesh.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProvisioningScreensTest {
    private val service = startMesh(41130, 41131)

    @Before
    fun bind() = bindScreensTo(service)

    @After
    fun stop() = service.stopMesh()

    @Test
    fun onboardingShowsTheProvisioningQr() {
        val onboard = Robolectric.buildActivity(OnboardDeviceActivity::class.java).setup().get()
        idle()
        assertTrue(onboard.requireViewById<android.widget.TextView>(net.almelix.mesh.R.id.textApkInfo).text.startsWith("APK: CHAZ v1.0.0\n"))
        onboard.requireViewById<View>(net.almelix.mesh.R.id.buttonSkipToStep2).performClick()
        onboard.requireViewById<View>(net.almelix.mesh.R.id.buttonGenerateQr).performClick()
        assertEquals(View.VISIBLE, onboard.requireViewById<View>(net.almelix.mesh.R.id.layoutQrDisplay).visibility)
        assertNotNull(onboard.requireViewById<android.widget.ImageView>(net.almelix.mesh.R.id.imageQrCode).drawable)
        val info = onboard.requireViewById<android.widget.TextView>(net.almelix.mesh.R.id.textQrInfo).text.toString()
        assertTrue(info.contains("\"network\":\"${app.configManager.config.networkId}\""))
        assertTrue(info.contains("\"deviceAddress\":\"${app.configManager.config.meshIp}\""))
    }

    private fun link(profile: ProvisioningPayload) =
        ProvisionResult.LINK_PREFIX + Base64.encodeToString(profile.toJson().toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)

    @Test
    fun aProvisioningLinkOpensTheScreenAndIsActivated() {
        val profile = ProvisioningPayload("p-1", "ECHO", "echo-key", 3, 20, 9, VirtualSimProfile(vsimId = "v-1", imsi = "001010000000001"))
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link(profile)))
        assertEquals(ProvisioningActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        val screen = Robolectric.buildActivity(ProvisioningActivity::class.java, view).setup().get()
        idle()
        assertEquals("READY", screen.binding.textProvisionStatus.text.toString())
        assertTrue(screen.binding.textProfileInfo.text.contains("ECHO"))
        screen.binding.buttonActivate.tap()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("ACTIVATED", screen.binding.textProvisionStatus.text.toString())
        assertEquals("ECHO", app.configManager.config.networkName)
        assertEquals("echo-key", app.configManager.config.networkPassphrase)
        assertEquals("v-1", service.get().profileStore.prefs.getString("active_vsim_id", null))

        // A second profile pasted on the screen, which shows Activate only once it has read the link: it alone is ACTIVE
        val second = Robolectric.buildActivity(ProvisioningActivity::class.java).setup().get()
        idle()
        assertFalse(second.binding.buttonActivate.isShown)
        second.binding.editProvisionUri.setText(link(ProvisioningPayload("p-2", "LIMA", "lima-key", 3, 20, 9)))
        second.binding.buttonApplyUri.tap()
        second.binding.buttonActivate.tap()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        val reopened = Robolectric.buildActivity(ProvisioningActivity::class.java).setup().get()
        idle()
        assertEquals("ECHO (p-1)\nLIMA (p-2) ACTIVE", reopened.binding.textExistingProfiles.text.toString())
    }

    @Test
    fun theActiveVsimIsDeactivated() {
        val store = service.get().profileStore
        store.vsims["v-2"] = VirtualSimProfile(vsimId = "v-2", imsi = "001010000000002")
        store.save()
        store.prefs.edit().putString("active_vsim_id", "v-2").apply()
        val screen = Robolectric.buildActivity(VirtualSimManagerActivity::class.java).setup().get()
        idle()
        assertEquals("Active vSIM: v-2", screen.binding.textActiveVsim.text.toString())
        screen.binding.buttonDeactivateVsim.tap()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertNull(store.prefs.getString("active_vsim_id", null))
        assertEquals("No active vSIM", screen.binding.textActiveVsim.text.toString())
    }

    @Test
    fun theAiChatStreamsTheStandInsReply() {
        StandIn("ollama.py", "41140", "llama3.2", "mistral").use {
            app.configManager.update { copy(aiOllamaUrl = "http://127.0.0.1:41140", aiDefaultModel = "mistral", aiEnabled = true) }
            val chat = Robolectric.buildActivity(AiChatActivity::class.java).setup().get()
            waitFor { idle(50); chat.modelNames == listOf("llama3.2", "mistral") }
            chat.requireViewById<android.widget.EditText>(net.almelix.mesh.R.id.editMessage).setText("hello ai")
            chat.requireViewById<android.widget.Button>(net.almelix.mesh.R.id.buttonSend).tap()
            waitFor { idle(50); chat.messages.size == 2 && !chat.messages[1].isStreaming && chat.messages[1].content.isNotEmpty() }
            idle(200)
            assertEquals("user", chat.messages[0].role)
            assertEquals("assistant", chat.messages[1].role)
            assertEquals("mistral read 1 messages, the last: hello ai", chat.messages[1].content)
            assertEquals(2, chat.messages.size)
        }
    }
}
