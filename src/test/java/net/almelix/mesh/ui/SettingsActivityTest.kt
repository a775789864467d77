package net.almelix.mesh.ui

import net.almelix.mesh.ChazApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Test
    fun settingsAreSavedAndReadBack() {
        val app = RuntimeEnvironment.getApplication() as ChazApplication
        val first = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        first.binding.editNodeName.setText("Echo Node")
        first.binding.editNetworkId.setText("BRAVO-17-42")
        first.binding.editAiOllamaUrl.setText("http://127.0.0.1:41111")
        first.binding.switchAiEnabled.isChecked = false
        first.binding.buttonSave.performClick()
        assertTrue(first.isFinishing)

        val cfg = app.configManager.config
        assertEquals("Echo Node", cfg.nodeName)
        assertEquals("BRAVO-17-42", cfg.networkId)
        assertFalse(cfg.aiEnabled)

        val second = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("Echo Node", second.binding.editNodeName.text.toString())
        assertEquals("http://127.0.0.1:41111", second.binding.editAiOllamaUrl.text.toString())
        assertFalse(second.binding.switchAiEnabled.isChecked)
    }
}
