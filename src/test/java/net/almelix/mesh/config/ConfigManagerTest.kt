package net.almelix.mesh.config

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    @Test
    fun anUpdateSurvivesANewInstance() {
        val context = RuntimeEnvironment.getApplication()
        ConfigManager(context).update { copy(nodeName = "ALPHA-1", maxHops = 7, discoveryBeaconAddresses = "127.255.255.255") }

        val reloaded = ConfigManager(context).config
        assertEquals("ALPHA-1", reloaded.nodeName)
        assertEquals(7, reloaded.maxHops)
        assertEquals("127.255.255.255", reloaded.discoveryBeaconAddresses)
    }
}
