package net.almelix.mesh.sigma

import android.util.Log
import kotlinx.coroutines.launch
import net.almelix.mesh.config.ChazConfig
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jxmpp.jid.impl.JidCreate

internal fun SigmaXmppManager.connect(config: ChazConfig) {
    scope.launch {
        try {
            val xmppConfig = XMPPTCPConnectionConfiguration.builder()
                .setHost(config.sigmaServerHost)
                .setPort(config.sigmaXmppPort)
                .setXmppDomain(JidCreate.domainBareFrom(config.sigmaServerHost))
                .setUsernameAndPassword(config.sigmaXmppUser, config.sigmaXmppPassword)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)  // STARTTLS
                .setSendPresence(true)
                .build()

            val conn = XMPPTCPConnection(xmppConfig)

            // Auto-reconnect
            val reconnectionManager = ReconnectionManager.getInstanceFor(conn)
            reconnectionManager.enableAutomaticReconnection()
            reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY)

            conn.connect()
            conn.login()
            connection = conn
            _connected = true
            Log.i("CHAZ-SigmaXmpp", "XMPP connected to ${config.sigmaServerHost} as ${config.sigmaXmppUser}")

            // Chat manager for incoming messages
            chatManager = ChatManager.getInstanceFor(conn).apply {
                addIncomingListener { from, message, _ ->
                    val body = message.body
                    if (body.isNullOrEmpty()) return@addIncomingListener
                    handleIncomingXmppMessage(from.asBareJid().toString(), body)
                }
            }

            // Load roster / contacts
            setupRosterListener(conn)
            loadRosterContacts(conn)

            // Join MUC if configured
            if (config.sigmaMucRoom.isNotEmpty()) {
                joinMuc(conn, config)
            }

        } catch (e: Exception) {
            Log.e("CHAZ-SigmaXmpp", "XMPP connect failed: ${e.message}", e)
            _connected = false
        }
    }
}
