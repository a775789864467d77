package net.almelix.mesh.security

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChazCryptoTest {
    private val message = "CHAZ-CHAT|node-a|hello".toByteArray()

    @Test
    fun networkAndPeerLayersRoundTrip() {
        val alice = ChazCrypto("shared-pass")
        val bob = ChazCrypto("shared-pass")
        assertArrayEquals(message, bob.decryptNetwork(alice.encryptNetwork(message)!!))

        alice.establishSession("bob", bob.getPublicKeyBytes())
        bob.establishSession("alice", alice.getPublicKeyBytes())
        assertArrayEquals(message, bob.decrypt("alice", alice.encrypt("bob", message)!!))
    }

    @Test
    fun aWrongKeyFails() {
        val alice = ChazCrypto("shared-pass")
        val bob = ChazCrypto("shared-pass")
        assertNull(ChazCrypto("other-pass").decryptNetwork(alice.encryptNetwork(message)!!))

        alice.establishSession("bob", bob.getPublicKeyBytes())
        val eve = ChazCrypto("shared-pass")
        eve.establishSession("alice", alice.getPublicKeyBytes())
        assertNull(eve.decrypt("alice", alice.encrypt("bob", message)!!))
    }
}
