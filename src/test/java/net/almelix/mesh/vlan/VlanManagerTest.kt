package net.almelix.mesh.vlan

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VlanManagerTest {
    @Test
    fun tagsAndUntagsAFrame() {
        val vlans = VlanManager()
        vlans.addVlan(VlanConfig(vlanId = 42))
        val payload = byteArrayOf(1, 2, 3)

        val tagged = vlans.tagFrame(payload, 42, priority = 5)
        assertEquals(payload.size + 4, tagged.size)
        val frame = vlans.untagFrame(tagged)!!
        assertEquals(42, frame.vlanId)
        assertEquals(5, frame.priority)
        assertArrayEquals(payload, frame.payload)
        assertArrayEquals(payload, vlans.tagFrame(payload, 7))
        assertEquals(VlanFrame(vlanId = 1, priority = 0, payload = payload + 0), vlans.untagFrame(payload + 0))
    }
}
