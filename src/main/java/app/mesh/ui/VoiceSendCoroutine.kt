/*
 * Streams microphone audio to the call peer while the call is active, reading up to 640 bytes at a
 * time. Frames go to the SIGMA call manager as raw bytes, or over the mesh as a Base64 text
 * message with an increasing sequence number.
 */
package app.mesh.ui

import android.util.Base64
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.ui.CallActivity

suspend fun CoroutineScope.voiceSendLoop(activity: CallActivity) {
    val buf = ByteArray(640)
    val app = activity.application as ChazApplication
    // Without a peer id, the loop never starts.
    val peerId = activity.callPeerId ?: return
    // Read once, so a later change to isSigmaCall does not switch transport mid-call.
    val isSigma = activity.isSigmaCall

    while (isActive && activity.callState == CallState.ACTIVE) {
        val read = activity.audioRecord?.read(buf, 0, buf.size) ?: -1
        // Zero-byte reads and muted frames are dropped with no pause. Only a negative read,
        // including a missing AudioRecord, is logged and waits 40 ms before retrying.
        if (read <= 0 || activity.isMuted) {
            if (read < 0) {
                Log.w("CHAZ-Call", "AudioRecord read error: $read")
                delay(40)
            }
            continue
        }
        if (isSigma) {
            try {
                val sigmaRec = activity.sigmaCall
                if (sigmaRec != null) {
                    // The copy trims the reused buffer to the bytes actually read.
                    val frame = buf.copyOf(read)
                    sigmaRec.sendAudio(frame)
                }
            } catch (e: Exception) {
                Log.w("CHAZ-Call", "SIGMA voice send failed: ${e.message}")
            }
        } else {
            val b64 = Base64.encodeToString(buf, 0, read, Base64.NO_WRAP)
            // The counter lives on the activity and advances only for mesh frames.
            val seq = activity.voiceSequence++
            val msg = "CHAZ-VOICE|${app.nodeId}|$seq|$b64"
            try {
                // A failed send is logged, and the loop goes on with the next frame.
                activity.meshService?.sendToPeer(peerId, msg)
            } catch (e: Exception) {
                Log.w("CHAZ-Call", "Voice send failed (seq=$seq): ${e.message}")
            }
        }
    }
}
