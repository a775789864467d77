package net.almelix.mesh.sigma

import android.util.Base64
import java.util.UUID

/**
 * SIGMA voice calls (CallActivity.sigmaCall), signalled as direct messages over the SIGMA XMPP
 * connection: CHAZ-SIP-INVITE|callId, then CHAZ-SIP-REJECT|callId or CHAZ-SIP-BYE|callId from
 * either side; voice goes as CHAZ-SIP-AUDIO|callId|<base64 PCM frame>.
 */
class SigmaCallManager(val sender: SigmaXmppManager) : SessionRegistry.Listener {
    data class SigmaCall(val callId: String, val peer: String, val peerName: String)

    /** The call placed or ringing; null when there is none */
    @Volatile var currentCall: SigmaCall? = null
        private set

    init {
        synchronized(sender.messageListeners.listeners) { sender.messageListeners.listeners.add(this) }
    }

    fun call(peer: String, peerName: String): SigmaCall {
        val call = SigmaCall(UUID.randomUUID().toString(), peer, peerName)
        currentCall = call
        sender.sendXmppMessage(peer, "CHAZ-SIP-INVITE|${call.callId}")
        return call
    }

    fun sendAudio(frame: ByteArray) {
        val call = currentCall ?: return
        sender.sendXmppMessage(call.peer, "CHAZ-SIP-AUDIO|${call.callId}|${Base64.encodeToString(frame, Base64.NO_WRAP)}")
    }

    override fun onXmppMessage(fromJid: String, text: String) {
        val parts = text.split("|")
        when (parts[0]) {
            "CHAZ-SIP-INVITE" -> if (currentCall == null && parts.size >= 2) {
                currentCall = SigmaCall(parts[1], fromJid, fromJid.substringBefore("@"))
            }
            "CHAZ-SIP-REJECT", "CHAZ-SIP-BYE" -> if (currentCall?.callId == parts.getOrNull(1)) clearCall()
        }
    }

    fun clearCall() {
        currentCall = null
    }

    /** Stops listening to the XMPP connection */
    fun release() {
        synchronized(sender.messageListeners.listeners) { sender.messageListeners.listeners.remove(this) }
    }
}
