package net.almelix.mesh.provisioning

import android.util.Base64
import app.mesh.call.CallBinding
import app.mesh.call.ProvisionResult
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.startMesh
import net.almelix.mesh.stopMesh
import net.almelix.mesh.ui.ProvisioningConfig
import net.almelix.mesh.ui.QrGenerator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    private val app get() = RuntimeEnvironment.getApplication() as ChazApplication

    @Test
    fun onboardingQrDecodesBackToTheProvisioningConfig() {
        val controller = startMesh(41040, 41041)
        val service = controller.get()
        try {
            val json = ProvisioningConfig(app.configManager.config.networkId, service.getPublicKeyHex()!!, service.getDeviceAddress()).toJson()
            val bitmap = QrGenerator.generate(json, 512)
            val pixels = IntArray(512 * 512).also { bitmap.getPixels(it, 0, 512, 0, 0, 512, 512) }
            val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(512, 512, pixels)))
            val decoded = QRCodeReader().decode(source, mapOf(DecodeHintType.PURE_BARCODE to true)).text
            assertEquals(json, decoded)
            assertEquals(app.configManager.config.meshIp, JSONObject(decoded).getString("deviceAddress"))
        } finally {
            controller.stopMesh()
        }
    }

    @Test
    fun aProvisioningLinkIsActivatedStoredAndApplied() {
        val profile = ProvisioningPayload("p-1", "ALPHA", "alpha-key", 7, 17, 5, VirtualSimProfile(vsimId = "v-1", imsi = "001010000000001"))
        val body = Base64.encodeToString(profile.toJson().toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val result = ProvisionResult.parse("chaz://provision/$body")!!
        assertEquals(profile, result.profile)
        assertNull(ProvisionResult.parse("chaz://other/$body"))

        // Activation, as the Provisioning screen's Activate button does it
        val nodeId = app.nodeId
        val activated = result.profile.copy(activatedBy = nodeId, activatedAt = 1_700_000_000L,
            vsim = result.profile.vsim!!.copy(assignedTo = nodeId))
        CallBinding(app).apply {
            profiles[activated.id] = activated
            vsims[activated.vsim!!.vsimId] = activated.vsim!!
            save()
        }
        app.configManager.update { activated.applyTo(this) }

        val store = CallBinding(app)
        assertEquals(activated, store.profiles["p-1"])
        assertEquals(nodeId, store.vsims["v-1"]!!.assignedTo)
        val settings = app.configManager.config
        assertEquals("ALPHA", settings.networkName)
        assertEquals("alpha-key", settings.networkPassphrase)
        assertEquals(listOf(7, 17, 5), listOf(settings.loraChannel, settings.loraTxPower, settings.maxHops))
        assertTrue(settings.provisionedAt > 0)
    }
}
