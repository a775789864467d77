package net.almelix.mesh.ui

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.Ringtone
import android.os.Bundle
import android.os.Vibrator
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.mesh.ui.CallButtonListener
import app.mesh.ui.CallState
import app.mesh.ui.CallUiRunnable
import app.mesh.ui.PeerChoice
import app.mesh.ui.ServiceBinder
import app.mesh.ui.awaitCallService
import app.mesh.ui.voiceSendLoop
import app.router.MeshBackgroundTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.databinding.ActivityCallBinding
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.service.MessageListener
import net.almelix.mesh.sigma.SessionRegistry
import net.almelix.mesh.sigma.SigmaCallManager
import net.almelix.mesh.transport.TransportType

/**
 * Voice calls: to a mesh peer (CHAZ-CALL-REQ, -ACCEPT, -REJ, -END with the caller's node id, then
 * CHAZ-VOICE frames) or to a SIGMA contact through the sigmaCall manager.
 */
class CallActivity : AppCompatActivity(), MessageListener, SessionRegistry.Listener {
    lateinit var binding: ActivityCallBinding
    var meshService: ChazMeshService? = null
    var serviceBound = false
    var sessionRegistry: SessionRegistry? = null
    var sigmaCall: SigmaCallManager? = null
    var isSigmaCall = false
    var callPeerId: String? = null
    var callPeerName: String? = null
    var isMuted = false
    var isSpeakerOn = false
    var ringtone: Ringtone? = null
    var vibrator: Vibrator? = null
    var ringTimeoutMs = 30_000L
    var callSeconds = 0
    var voiceSequence = 0
    var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    private var callJobs = ArrayList<Job>()
    private val connection = ServiceBinder(this, ServiceBinder.D_CALL)

    var callState: CallState
        get() = Companion.callState
        set(value) { Companion.callState = value }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.buttonBack.setOnClickListener(CallButtonListener(this, 0))
        binding.buttonCall.setOnClickListener(CallButtonListener(this, 1))
        binding.buttonHangup.setOnClickListener(CallButtonListener(this, 2))
        binding.buttonMute.setOnClickListener(CallButtonListener(this, 3))
        binding.buttonSpeaker.setOnClickListener(CallButtonListener(this, 4))
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
        val jid = intent.getStringExtra("sigmaContactJid")
        val peerId = intent.getStringExtra("peerId")
        if (jid != null) {
            lifecycleScope.launch {
                while (meshService == null) kotlinx.coroutines.delay(100)
                initiateSigmaCall(PeerChoice(jid, intent.getStringExtra("sigmaContactName") ?: jid, jid, true))
            }
        } else if (peerId != null) {
            lifecycleScope.launch { awaitCallService(this@CallActivity, peerId, intent.getStringExtra("peerName") ?: peerId, 0) }
        }
        updateUi()
    }

    fun showToast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun nodeId() = (application as ChazApplication).nodeId

    fun sendCallOffer(peerId: String, name: String) {
        if (callState != CallState.IDLE) return showToast("Call already in progress")
        callPeerId = peerId
        callPeerName = name
        activePeerName = name
        isSigmaCall = false
        callState = CallState.RINGING_OUT
        meshService?.sendControlMessage(peerId, "CHAZ-CALL-REQ|${nodeId()}")
        runOnUiThread(CallUiRunnable(this, "Calling $name...", 1))
        callJobs.add(lifecycleScope.launch { MeshBackgroundTask(6, this@CallActivity, peerId, 0).invoke(this) })
        updateUi()
    }

    fun initiateSigmaCall(choice: PeerChoice) {
        val xmpp = meshService?.xmppClient ?: return showToast("SIGMA not connected")
        val manager = sigmaCall ?: SigmaCallManager(xmpp).also { sigmaCall = it }
        manager.call(choice.peerId, choice.name)
        isSigmaCall = true
        callPeerId = choice.peerId
        callPeerName = choice.name
        activePeerName = choice.name
        callState = CallState.RINGING_OUT
        runOnUiThread(CallUiRunnable(this, "Calling ${choice.name} (SIGMA)...", 1))
        callJobs.add(lifecycleScope.launch { MeshBackgroundTask(6, this@CallActivity, choice.peerId, 0).invoke(this) })
        updateUi()
    }

    fun acceptIncomingCall() {
        if (callState != CallState.RINGING_IN) return
        stopRingback()
        val peerId = callPeerId ?: return
        if (!isSigmaCall) meshService?.sendControlMessage(peerId, "CHAZ-CALL-ACCEPT|${nodeId()}")
        startCall()
    }

    private fun startCall() {
        callState = CallState.ACTIVE
        callSeconds = 0
        runOnUiThread(CallUiRunnable(this, "In call with $callPeerName", 1))
        startAudio()
        callJobs.add(lifecycleScope.launch { MeshBackgroundTask(7, null, this@CallActivity, 0).invoke(this) })
        callJobs.add(lifecycleScope.launch(Dispatchers.IO) { voiceSendLoop(this@CallActivity) })
        updateUi()
    }

    private fun startAudio() {
        try {
            val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            audioRecord = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 640 * 4)).also { it.startRecording() }
            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(640 * 4).build().also { it.play() }
        } catch (e: Exception) {
            Log.w("CHAZ-Call", "Audio start failed: ${e.message}")
        }
    }

    private fun playFrame(b64: String) {
        val frame = Base64.decode(b64, Base64.NO_WRAP)
        audioTrack?.write(frame, 0, frame.size)
    }

    fun stopRingback() = stopRinging()

    fun stopRinging() {
        runCatching { ringtone?.stop() }
        runCatching { vibrator?.cancel() }
        ringtone = null
        vibrator = null
    }

    fun stopAudio() {
        runCatching { audioRecord?.stop() }
        runCatching { audioRecord?.release() }
        runCatching { audioTrack?.stop() }
        runCatching { audioTrack?.release() }
        audioRecord = null
        audioTrack = null
    }

    /** Back to idle: timers and audio stop, the status shows [reason]. */
    fun closeCall(reason: String = "Call ended") {
        stopRinging()
        callState = CallState.IDLE
        callJobs.forEach { it.cancel() }
        callJobs.clear()
        stopAudio()
        callPeerId = null
        activePeerName = null
        isSigmaCall = false
        runOnUiThread(CallUiRunnable(this, reason, 1))
        updateUi()
    }

    fun endCall(reason: String) {
        val peerId = callPeerId
        if (peerId != null) {
            if (isSigmaCall) {
                sigmaCall?.currentCall?.let { meshService?.xmppClient?.sendXmppMessage(it.peer, "CHAZ-SIP-BYE|${it.callId}") }
                sigmaCall?.clearCall()
            } else {
                meshService?.sendControlMessage(peerId, "CHAZ-CALL-END|${nodeId()}")
            }
        }
        closeCall(reason)
    }

    fun hangUpCall() = endCall("Call ended")

    private fun updateUi() = runOnUiThread {
        val idle = callState == CallState.IDLE
        binding.buttonCall.isEnabled = idle
        binding.buttonHangup.isEnabled = !idle
        binding.buttonMute.isEnabled = callState == CallState.ACTIVE
        binding.buttonSpeaker.isEnabled = callState == CallState.ACTIVE
        if (idle) binding.textCallTimer.text = "00:00"
    }

    private fun onIncoming(peerId: String, name: String, sigma: Boolean) {
        if (callState != CallState.IDLE) return
        callPeerId = peerId
        callPeerName = name
        activePeerName = name
        isSigmaCall = sigma
        callState = CallState.RINGING_IN
        runOnUiThread(CallUiRunnable(this, name, 0))
        updateUi()
    }

    override fun onMessageReceived(peerId: String, message: String, transport: TransportType) {
        val parts = message.split("|")
        val from = parts.getOrNull(1) ?: return
        when (parts[0]) {
            "CHAZ-CALL-REQ" -> onIncoming(from, meshService?.router?.getDirectPeers()?.get(from)?.peerName ?: from, false)
            "CHAZ-CALL-ACCEPT" -> if (callState == CallState.RINGING_OUT && from == callPeerId) runOnUiThread { stopRinging(); startCall() }
            "CHAZ-CALL-REJ" -> if (from == callPeerId) runOnUiThread { closeCall("Call rejected") }
            "CHAZ-CALL-END" -> if (from == callPeerId) runOnUiThread { closeCall("Call ended by peer") }
            "CHAZ-VOICE" -> if (callState == CallState.ACTIVE && from == callPeerId && parts.size >= 4) playFrame(parts[3])
        }
    }

    override fun onXmppMessage(fromJid: String, text: String) {
        val parts = text.split("|")
        val jid = fromJid.substringBefore("/")
        when (parts[0]) {
            "CHAZ-SIP-INVITE" -> {
                val xmpp = meshService?.xmppClient
                if (sigmaCall == null && xmpp != null) sigmaCall = SigmaCallManager(xmpp).also { it.onXmppMessage(fromJid, text) }
                onIncoming(jid, jid.substringBefore("@"), true)
            }
            "CHAZ-SIP-AUDIO" -> if (jid != callPeerId) return else if (callState == CallState.RINGING_OUT && isSigmaCall) runOnUiThread { if (callState == CallState.RINGING_OUT) startCall() } else if (parts.size >= 3) playFrame(parts[2])
            "CHAZ-SIP-REJECT", "CHAZ-SIP-BYE" -> if (isSigmaCall && jid == callPeerId) runOnUiThread { closeCall("Call ended by peer") }
        }
    }

    override fun onMessageSent(peerId: String, message: String, transport: TransportType) {}
    override fun onLogMessage(level: String, tag: String, message: String) {}

    override fun onDestroy() {
        if (callState != CallState.IDLE) hangUpCall()
        sessionRegistry?.let { reg -> synchronized(reg.listeners) { reg.listeners.remove(this) } }
        sigmaCall?.release()
        meshService?.removeListener(this)
        if (serviceBound) unbindService(connection)
        super.onDestroy()
    }

    companion object {
        const val SAMPLE_RATE = 16000
        @JvmField var callState = CallState.IDLE
        @JvmField var activePeerName: String? = null
    }
}
