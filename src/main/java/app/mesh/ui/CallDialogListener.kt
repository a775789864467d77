/*
 * Handles the two buttons of the incoming-call dialog: kind 0 accepts, and any other kind rejects.
 * A reject is honoured only while the activity is ringing in. It stops the ringback, sends a
 * reject message over the transport the call arrived on, then stops audio and closes the call.
 */
package app.mesh.ui

import android.content.DialogInterface
import android.util.Log
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.ui.CallActivity

class CallDialogListener(
    val activity: CallActivity,
    val kind: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> activity.acceptIncomingCall()
            else -> {
                // In any other state, for example once the call has been accepted, a reject only
                // logs a warning.
                if (activity.callState != CallState.RINGING_IN) {
                    Log.w("CHAZ-Call", "Cannot reject call: state=${activity.callState}")
                    return
                }

                activity.stopRingback()

                if (activity.isSigmaCall) {
                    val call = activity.sigmaCall?.currentCall
                    if (call != null) {
                        val manager = activity.sigmaCall
                        if (manager != null) {
                            val callId = call.callId
                            val current = manager.currentCall
                            // The reject goes out only when the manager's current call still has
                            // this id. The manager is then cleared, released and dropped from the
                            // activity so no later code reuses it.
                            if (current != null && current.callId == callId) {
                                manager.sender.sendXmppMessage(
                                    current.peer,
                                    "CHAZ-SIP-REJECT|$callId"
                                )
                                Log.i("CHAZ-SigmaCall", "SIP REJECT sent to ${current.peerName} callId=$callId")
                                manager.clearCall()
                                manager.release()
                                activity.sigmaCall = null
                            } else {
                                Log.w("CHAZ-SigmaCall", "Cannot reject SIGMA call: unknown callId=$callId")
                            }
                        }
                    }
                    // Audio is stopped and the call closed even when no current SIGMA call was
                    // found.
                    activity.stopAudio()
                    activity.closeCall()
                    return
                }

                val app = activity.application as ChazApplication
                val peerId = activity.callPeerId
                // Without a peer id, no reject is sent and the call stays open.
                if (peerId != null) {
                    // The mesh reject carries this node's own id after the CHAZ-CALL-REJ tag.
                    val sigRej = "CHAZ-CALL-REJ|${app.nodeId}"
                    activity.meshService?.sendMessage(peerId, sigRej)
                    Log.i("CHAZ-Call", "Call rejected from ${activity.callPeerName} ($peerId)")
                    activity.stopAudio()
                    activity.closeCall()
                }
            }
        }
    }
}
