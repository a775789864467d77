package app.mesh.ui

import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import net.almelix.mesh.ui.CallActivity

class CallButtonListener(
    val activity: CallActivity,
    val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                if (activity.callState != CallState.IDLE) activity.hangUpCall()
                activity.finish()
            }
            1 -> {
                val directPeers = activity.meshService?.router?.getDirectPeers() ?: emptyMap()

                val choices = mutableListOf<PeerChoice>()
                for ((_, info) in directPeers) {
                    choices.add(PeerChoice(info.peerId, info.peerName, "${info.peerName} (${info.deviceInfo.displayName})", false))
                }
                val sigmaContacts = activity.meshService?.xmppClient?.getRosterContacts() ?: emptyList()
                for (c in sigmaContacts) {
                    val status = if (c.isOnline) "online" else "offline"
                    choices.add(PeerChoice(c.jid, c.displayName, "${c.displayName} [SIGMA - $status]", true))
                }

                if (choices.isEmpty()) {
                    activity.showToast("No peers or SIGMA contacts available")
                    return
                }

                AlertDialog.Builder(activity)
                    .setTitle("Select Peer to Call")
                    .setItems(choices.map { it.label }.toTypedArray()) { _, i ->
                        val choice = choices[i]
                        if (choice.isSigma) {
                            activity.initiateSigmaCall(choice)
                        } else {
                            activity.sendCallOffer(choice.peerId, choice.name)
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            2 -> activity.hangUpCall()
            3 -> {
                activity.isMuted = !activity.isMuted
                activity.binding.btnMute.text = if (activity.isMuted) "UNMUTE" else "MUTE"
                Log.i("CHAZ-Call", "Mute toggled: isMuted=${activity.isMuted}")
            }
            else -> {
                val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                activity.isSpeakerOn = !activity.isSpeakerOn
                audioManager.isSpeakerphoneOn = activity.isSpeakerOn
                activity.binding.btnSpeaker.text = if (activity.isSpeakerOn) "EARPIECE" else "SPEAKER"
                Log.i("CHAZ-Call", "Speaker toggled: isSpeakerOn=${activity.isSpeakerOn}")
            }
        }
    }
}
