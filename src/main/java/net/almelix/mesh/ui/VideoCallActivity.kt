package net.almelix.mesh.ui

import android.content.Intent
import android.graphics.Rect
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.Surface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageProxy
import androidx.camera.view.LifecycleCameraController
import androidx.lifecycle.lifecycleScope
import app.mesh.ui.CallState
import app.mesh.ui.ServiceBinder
import app.mesh.ui.VideoCallMenuListener
import app.mesh.ui.VideoCallSender
import app.mesh.ui.VideoSurfaceCallback
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.databinding.ActivityVideoCallBinding
import net.almelix.mesh.service.ChazMeshService
import net.almelix.mesh.service.MessageListener
import net.almelix.mesh.transport.TransportType

/**
 * Video calls with a mesh peer: CHAZ-VCALL-REQ / -ACCEPT / -END signalling, H.264 CHAZ-VIDEO and
 * CHAZ-VOICE frames out, remote video decoded onto the surface.
 */
class VideoCallActivity : AppCompatActivity(), MessageListener {
    @JvmField var binding: ActivityVideoCallBinding? = null
    @JvmField var meshService: ChazMeshService? = null
    var serviceBound = false
    @JvmField var callState = CallState.IDLE
    @JvmField var remotePeerId: String? = null
    @JvmField var remotePeerName: String? = null
    @JvmField var muted = false
    @JvmField var cameraSelector: CameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
    val running = AtomicBoolean(false)
    var encoder: MediaCodec? = null
    private var encoderSurface: Surface? = null
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    private var decoder: MediaCodec? = null
    private var remoteSurface: Surface? = null
    private var cameraController: LifecycleCameraController? = null
    var spsBytes: ByteArray? = null
    var ppsBytes: ByteArray? = null
    val frameCounter = AtomicInteger()
    val audioCounter = AtomicInteger()
    var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    private val connection = ServiceBinder(this, ServiceBinder.D_VIDEO_CALL)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityVideoCallBinding.inflate(layoutInflater)
        binding = b
        setContentView(b.root)
        b.buttonBack.setOnClickListener(VideoCallMenuListener(this, 0))
        b.buttonCall.setOnClickListener(VideoCallMenuListener(this, 1))
        b.buttonHangup.setOnClickListener(VideoCallMenuListener(this, 2))
        b.buttonMute.setOnClickListener(VideoCallMenuListener(this, 3))
        b.buttonFlipCamera.setOnClickListener(VideoCallMenuListener(this, 4))
        b.surfaceRemoteVideo.holder.addCallback(VideoSurfaceCallback(this))
        updateCallUi()
        bindService(Intent(this, ChazMeshService::class.java), connection, BIND_AUTO_CREATE)
    }

    fun onServiceReady() = showStatus("Ready")

    fun showStatus(text: String) = runOnUiThread { binding?.textCallStatus?.text = text }

    /** Buttons by call state: idle only Call; ringing only Hang up; active Hang up, Mute and Flip. */
    fun updateCallUi() = runOnUiThread {
        val b = binding ?: return@runOnUiThread
        b.buttonCall.isEnabled = callState == CallState.IDLE
        b.buttonHangup.isEnabled = callState != CallState.IDLE
        b.buttonMute.isEnabled = callState == CallState.ACTIVE
        b.buttonFlipCamera.isEnabled = callState == CallState.ACTIVE
        if (callState == CallState.IDLE) b.buttonMute.text = "MUTE"
    }

    private fun nodeId() = (application as ChazApplication).nodeId

    /** The local camera preview; each analysed camera frame is drawn onto the encoder's input surface. */
    fun startCamera() {
        try {
            val controller = cameraController ?: LifecycleCameraController(this).also { cameraController = it }
            controller.cameraSelector = cameraSelector
            controller.setImageAnalysisAnalyzer(cameraExecutor) { image -> image.use { feedEncoder(it) } }
            controller.bindToLifecycle(this)
            binding?.previewLocalVideo?.controller = controller
        } catch (e: Exception) {
            Log.w("CHAZ-VideoCall", "Camera start failed: ${e.message}")
        }
    }

    private fun feedEncoder(frame: ImageProxy) {
        val surface = encoderSurface ?: return
        if (!running.get()) return
        try {
            val canvas = surface.lockHardwareCanvas()
            canvas.drawBitmap(frame.toBitmap(), null, Rect(0, 0, canvas.width, canvas.height), null)
            surface.unlockCanvasAndPost(canvas)
        } catch (e: Exception) {
            Log.w("CHAZ-VideoCall", "Frame to encoder failed: ${e.message}")
        }
    }

    private fun startMedia() {
        running.set(true)
        try {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, 500_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, 15)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            }
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                encoderSurface = createInputSurface()
                start()
            }
        } catch (e: Exception) {
            Log.w("CHAZ-VideoCall", "Encoder start failed: ${e.message}")
        }
        try {
            val min = AudioRecord.getMinBufferSize(CallActivity.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            audioRecord = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, CallActivity.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 1280)).also { it.startRecording() }
            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(CallActivity.SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(1280 * 4).build().also { it.play() }
        } catch (e: Exception) {
            Log.w("CHAZ-VideoCall", "Audio start failed: ${e.message}")
        }
        startCamera()
        lifecycleScope.launch(Dispatchers.IO) { VideoCallSender(this@VideoCallActivity, 0).start(this) }
        lifecycleScope.launch(Dispatchers.IO) { VideoCallSender(this@VideoCallActivity, 1).start(this) }
    }

    private fun stopMedia() {
        running.set(false)
        cameraController?.clearImageAnalysisAnalyzer()
        runCatching { encoder?.stop(); encoder?.release(); encoderSurface?.release() }
        encoderSurface = null
        runCatching { decoder?.stop(); decoder?.release() }
        runCatching { audioRecord?.stop(); audioRecord?.release() }
        runCatching { audioTrack?.stop(); audioTrack?.release() }
        audioTrack = null
        encoder = null
        decoder = null
        audioRecord = null
    }

    fun attachSurface(surface: Surface) {
        remoteSurface = surface
    }

    fun detachSurface() {
        remoteSurface = null
        runCatching { decoder?.stop(); decoder?.release() }
        decoder = null
    }

    /** One received H.264 NAL unit onto the remote surface. */
    private fun decodeFrame(nal: ByteArray) {
        val surface = remoteSurface ?: return
        try {
            val codec = decoder ?: MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also {
                it.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480), surface, null, 0)
                it.start()
                decoder = it
            }
            val index = codec.dequeueInputBuffer(10_000)
            if (index >= 0) {
                codec.getInputBuffer(index)?.put(nal)
                codec.queueInputBuffer(index, 0, nal.size, System.nanoTime() / 1000, 0)
            }
            val info = MediaCodec.BufferInfo()
            val out = codec.dequeueOutputBuffer(info, 0)
            if (out >= 0) codec.releaseOutputBuffer(out, true)
        } catch (e: Exception) {
            Log.w("CHAZ-VideoCall", "Decode failed: ${e.message}")
        }
    }

    /** One received CHAZ-VOICE frame: PCM16 in the byte order VideoCallSender writes it (big-endian). */
    private fun playVoice(b64: String) {
        val bytes = Base64.decode(b64, Base64.NO_WRAP)
        val pcm = ByteBuffer.allocate(bytes.size - bytes.size % 2).order(ByteOrder.nativeOrder())
        pcm.asShortBuffer().put(ByteBuffer.wrap(bytes).asShortBuffer())
        audioTrack?.write(pcm.array(), 0, pcm.capacity())
    }

    /** Splits an Annex-B buffer at its 00 00 01 / 00 00 00 01 start codes; each unit keeps its start code. */
    fun splitNalUnits(data: ByteArray): List<ByteArray> {
        val starts = ArrayList<Int>()
        var i = 0
        while (i + 3 <= data.size) {
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) {
                starts.add(if (i > 0 && data[i - 1].toInt() == 0) i - 1 else i)
                i += 3
            } else {
                i++
            }
        }
        if (starts.isEmpty()) return listOf(data)
        return starts.mapIndexed { n, start -> data.copyOfRange(start, if (n + 1 < starts.size) starts[n + 1] else data.size) }
    }

    fun endCall() {
        val peer = remotePeerId
        if (peer != null && callState != CallState.IDLE) meshService?.sendControlMessage(peer, "CHAZ-VCALL-END|${nodeId()}")
        closeCall("Call ended")
    }

    private fun closeCall(status: String) {
        stopMedia()
        callState = CallState.IDLE
        remotePeerId = null
        showStatus(status)
        updateCallUi()
    }

    override fun onMessageReceived(peerId: String, message: String, transport: TransportType) {
        val parts = message.split("|")
        val from = parts.getOrNull(1) ?: return
        when (parts[0]) {
            "CHAZ-VCALL-REQ" -> if (callState == CallState.IDLE) runOnUiThread {
                remotePeerId = from
                remotePeerName = parts.getOrNull(2) ?: from
                callState = CallState.RINGING_IN
                updateCallUi()
                AlertDialog.Builder(this)
                    .setTitle("Incoming Video Call")
                    .setMessage("$remotePeerName is calling...")
                    .setPositiveButton("Accept") { _, _ ->
                        meshService?.sendControlMessage(from, "CHAZ-VCALL-ACCEPT|${nodeId()}")
                        callState = CallState.ACTIVE
                        showStatus("Video call with $remotePeerName")
                        updateCallUi()
                        startMedia()
                    }
                    .setNegativeButton("Reject") { _, _ ->
                        meshService?.sendControlMessage(from, "CHAZ-VCALL-END|${nodeId()}")
                        closeCall("Call rejected")
                    }
                    .show()
            }
            "CHAZ-VCALL-ACCEPT" -> if (callState == CallState.RINGING_OUT && from == remotePeerId) runOnUiThread {
                callState = CallState.ACTIVE
                showStatus("Video call with $remotePeerName")
                updateCallUi()
                startMedia()
            }
            "CHAZ-VCALL-END" -> if (from == remotePeerId) runOnUiThread { closeCall("Call ended by peer") }
            "CHAZ-VOICE" -> if (callState == CallState.ACTIVE && from == remotePeerId && parts.size >= 4) playVoice(parts[3])
            "CHAZ-VIDEO" -> if (callState == CallState.ACTIVE && from == remotePeerId && parts.size >= 4) decodeFrame(Base64.decode(parts[3], Base64.NO_WRAP))
        }
    }

    override fun onMessageSent(peerId: String, message: String, transport: TransportType) {}
    override fun onLogMessage(level: String, tag: String, message: String) {}

    override fun onDestroy() {
        if (callState != CallState.IDLE) endCall()
        meshService?.removeListener(this)
        if (serviceBound) unbindService(connection)
        cameraExecutor.shutdown()
        super.onDestroy()
    }

    companion object {
        /** The NAL unit type of a unit that begins with its start code. */
        @JvmStatic fun nalType(nal: ByteArray): Int {
            val offset = if (nal.size > 3 && nal[2].toInt() == 1) 3 else 4
            return if (nal.size > offset) nal[offset].toInt() and 0x1f else -1
        }
    }
}
