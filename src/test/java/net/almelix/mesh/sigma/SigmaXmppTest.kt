package net.almelix.mesh.sigma

import android.app.NotificationManager
import android.content.Intent
import app.mesh.ui.CallState
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.data.ChatDatabase
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.startMesh
import net.almelix.mesh.stopMesh
import net.almelix.mesh.transport.TransportType
import net.almelix.mesh.ui.CallActivity
import net.almelix.mesh.ui.bindScreensTo
import net.almelix.mesh.ui.idle
import net.almelix.mesh.ui.tap
import net.almelix.mesh.waitFor
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.android.controller.ServiceController

/** The service's SIGMA client against prosody (set up by .ci/prosody.sh): alpha is the service, bravo the test. */
@RunWith(RobolectricTestRunner::class)
class SigmaXmppTest {
    private lateinit var app: ChazApplication
    private lateinit var controller: ServiceController<ChazMeshService>
    private val service get() = controller.get()
    private lateinit var bravo: XMPPTCPConnection
    private val bravoInbox = LinkedBlockingQueue<String>()
    private val dao get() = ChatDatabase.getInstance(app).chatDao()
    private val room = JidCreate.entityBareFrom("chaz@conference.localhost")

    @Before
    fun start() {
        System.setProperty("javax.net.ssl.trustStore", File(".ci/prosody-truststore.p12").absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        app = RuntimeEnvironment.getApplication() as ChazApplication
        controller = startMesh(40700, 40701) {
            copy(sigmaEnabled = true, sigmaServerHost = "localhost", sigmaXmppUser = "alpha", sigmaXmppPassword = "alpha-pass",
                sigmaMucRoom = room.toString())
        }
        waitFor { service.isSigmaConnected() }
        bravo = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain("localhost").setHost("localhost").setSecurityMode(SecurityMode.required)
            .setUsernameAndPassword("bravo", "bravo-pass").build())
        bravo.connect().login()
        ChatManager.getInstanceFor(bravo).addIncomingListener { _, message, _ -> bravoInbox.add(message.body) }
        // Messages reach bravo once its presence is in (the server keeps none for offline users)
        waitFor { service.xmppClient!!.getRosterContacts().any { it.jid == "bravo@localhost" && it.isOnline } }
    }

    @After
    fun stop() {
        bravo.disconnect()
        controller.stopMesh()
        runBlocking(Dispatchers.IO) { ChatDatabase.getInstance(app).clearAllTables() }
    }

    private fun bravoReceives(text: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            if (bravoInbox.poll(1, SECONDS) == text) return
        }
        throw AssertionError("bravo did not get $text")
    }

    private fun sendToAlpha(text: String) =
        ChatManager.getInstanceFor(bravo).chatWith(JidCreate.entityBareFrom("alpha@localhost")).send(text)

    /** Bravo in the SIGMA room, once the service has joined it too */
    private fun bravoInRoom() = MultiUserChatManager.getInstanceFor(bravo).getMultiUserChat(room).also { muc ->
        muc.join(Resourcepart.from("Bravo"))
        waitFor { muc.occupants.any { it.resourceOrNull?.toString() == app.nodeName } }
    }

    @Test
    fun aDirectMessageLandsInItsConversationWithOneUnread() = runBlocking {
        sendToAlpha("hello alpha")
        waitFor { runBlocking { dao.getConversation("xmpp-bravo@localhost") } != null }
        assertEquals(1, dao.getConversation("xmpp-bravo@localhost")!!.unreadCount)
        val stored = dao.getMessagesForConversation("xmpp-bravo@localhost").first().single()
        assertEquals("hello alpha", stored.text)
        assertEquals("SIGMA XMPP", stored.transportName)
    }

    @Test
    fun aRoomMessageLandsInTheGroupConversation() = runBlocking {
        val text = "room hello ${System.nanoTime()}"
        bravoInRoom().sendMessage(text)
        waitFor { runBlocking { dao.getMessagesForConversation("sigma-muc").first() }.any { it.text == text } }
        assertEquals("SIGMA Group", dao.getConversation("sigma-muc")!!.displayName)
    }

    @Test
    fun rosterAndPresenceFillTheContacts() {
        waitFor { runBlocking { dao.getSigmaContact("bravo@localhost") }?.let { it.isOnline && it.displayName == "Bravo" } == true }
        assertEquals(listOf("bravo@localhost"), service.xmppClient!!.getRosterContacts().map { it.jid })
    }

    @Test
    fun aNewLoginAndADirectMessageKeepTheContactsNameAndSipAddress() = runBlocking {
        // Each roster load ends with "Loaded N roster contacts"
        val rosterLoads = { ShadowLog.getLogsForTag("CHAZ-SigmaXmpp").count { it.msg.startsWith("Loaded") } }
        // A new login loads the roster again
        service.xmppClient!!.disconnect()
        val loadsBefore = rosterLoads()
        dao.upsertSigmaContact(SigmaContactEntity("bravo@localhost", "Bravo", "sip:bravo@localhost"))
        service.xmppClient = SigmaXmppManager(app, service).also { it.connect(app.configManager.config) }
        waitFor { rosterLoads() > loadsBefore }
        assertEquals("sip:bravo@localhost", dao.getSigmaContact("bravo@localhost")!!.sipUri)
        sendToAlpha("hello again")
        // The message's notice comes once its contact is stored
        waitFor { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("bravo@localhost".hashCode()) != null }
        val contact = dao.getSigmaContact("bravo@localhost")!!
        assertEquals(listOf("Bravo", "sip:bravo@localhost"), listOf(contact.displayName, contact.sipUri))
    }

    @Test
    fun disconnectClosesAConnectionThatDroppedInTheRoom() {
        bravoInRoom()
        val client = service.xmppClient!!
        // Another login of alpha with the service's resource drops the service's connection (a conflict)
        val alpha = JidCreate.bareFrom("alpha@localhost")
        waitFor { Roster.getInstanceFor(bravo).getPresence(alpha).isAvailable }
        val other = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain("localhost").setHost("localhost").setSecurityMode(SecurityMode.required)
            .setUsernameAndPassword("alpha", "alpha-pass").setResource(Roster.getInstanceFor(bravo).getPresence(alpha).from.resourceOrThrow).build())
        try {
            other.connect().login()
            waitFor { !client.isConnected }
            client.disconnect()
            waitFor { client.getRosterContacts().isEmpty() }
        } finally {
            other.disconnect()
        }
    }

    @Test
    fun sendXmppMessageReachesTheOtherAccount() {
        service.xmppClient!!.sendXmppMessage("bravo@localhost", "hello bravo")
        bravoReceives("hello bravo")
    }

    @Test
    fun meshChatIsRelayedToTheRoom() {
        val heard = LinkedBlockingQueue<String>()
        bravoInRoom().addMessageListener { heard.add(it.body) }
        service.onDataReceived("CHAZ-16-201-77", "CHAZ-CHAT|CHAZ-16-201-77|Charlie|m-1|over the mesh".toByteArray(), TransportType.LAN)
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            if (heard.poll(1, SECONDS) == "[Charlie via mesh] over the mesh") return
        }
        throw AssertionError("no relayed message in the room")
    }

    @Test
    fun aSigmaCallIsSignalledAndItsRejectClearsIt() {
        val calls = SigmaCallManager(service.xmppClient!!)
        val call = calls.call("bravo@localhost", "Bravo")
        bravoReceives("CHAZ-SIP-INVITE|${call.callId}")
        sendToAlpha("CHAZ-SIP-REJECT|${call.callId}")
        waitFor { calls.currentCall == null }
    }

    @Test
    fun aByeFromAContactOutsideTheCallLeavesItRinging() {
        CallActivity.callState = CallState.IDLE
        bindScreensTo(controller)
        val call = Robolectric.buildActivity(CallActivity::class.java,
            Intent(app, CallActivity::class.java).putExtra("sigmaContactJid", "charlie@localhost")).setup().get()
        waitFor { idle(100); call.callState == CallState.RINGING_OUT }
        val byes = LinkedBlockingQueue<String>()
        synchronized(service.xmppClient!!.messageListeners.listeners) { service.xmppClient!!.messageListeners.listeners.add { _, text -> byes.add(text) } }
        sendToAlpha("CHAZ-SIP-BYE|other-call")
        assertEquals("CHAZ-SIP-BYE|other-call", byes.poll(10, SECONDS))
        idle()
        assertEquals(CallState.RINGING_OUT, call.callState)
        call.binding.buttonHangup.tap()
    }
}
