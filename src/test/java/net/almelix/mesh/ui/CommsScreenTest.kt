package net.almelix.mesh.ui

import android.widget.Button
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.startMesh
import net.almelix.mesh.stopMesh
import net.almelix.mesh.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Against Debian's prosody on localhost, as .ci/prosody.sh sets it up (accounts alpha and bravo). */
@RunWith(RobolectricTestRunner::class)
class CommsScreenTest {
    private val store = resetChatStore()
    private val service = run {
        System.setProperty("javax.net.ssl.trustStore", File(".ci/prosody-truststore.p12").absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        startMesh(41150, 41151) {
            copy(sigmaEnabled = true, sigmaServerHost = "localhost", sigmaXmppUser = "alpha", sigmaXmppPassword = "alpha-pass")
        }
    }

    @After
    fun stop() = service.stopMesh()

    @Test
    fun aSigmaContactsChatIsOpenedFromComms() {
        bindScreensTo(service)
        waitFor { service.get().xmppClient?.getRosterContacts()?.any { it.jid == "bravo@localhost" } == true }
        val comms = Robolectric.buildActivity(CommsActivity::class.java).setup().get()
        idle()
        assertEquals("SIGMA: Connected", comms.binding.textSigmaStatus.text.toString())
        // Each entry says what it is, then its status
        val entries = listOf(comms.binding.buttonChat, comms.binding.buttonVoiceCall, comms.binding.buttonVideoCall)
        assertEquals(listOf("Chat: Mesh chat and groups", "Voice Call: Ready", "Video Call: Ready"),
            entries.map { findAll<TextView>(it).joinToString(": ") { line -> line.text } })
        assertEquals("No peers connected", comms.binding.textNoPeers.text.toString())
        findAll<Button>(comms.binding.layoutPeers).first { it.text == "Chat" }.tap()
        val open = shadowOf(comms).nextStartedActivity
        assertEquals("xmpp-bravo@localhost", open.getStringExtra("peerId"))
        val chat = Robolectric.buildActivity(ChatActivity::class.java, open).setup().get()
        idle()
        chat.binding.editMessage.setText("hello bravo")
        chat.binding.buttonSend.tap()
        val dao = ChatDatabase.getInstance(app).chatDao()
        waitFor {
            idle(50)
            runBlocking { dao.getMessagesForConversation("xmpp-bravo@localhost").first() }.any { it.text == "hello bravo" && it.status == 1 }
        }
    }
}
