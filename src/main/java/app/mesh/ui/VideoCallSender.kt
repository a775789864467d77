/*
 * Streams a video call's outgoing media to the remote peer as text control messages. It runs a
 * blocking loop on the caller's coroutine until the scope is cancelled or the activity's state
 * ends it. Both loops read shared state from the activity: remotePeerId, callState, meshService,
 * and separate atomic counters for video and voice. The video loop keeps the latest SPS and PPS on
 * the activity so each later keyframe can be preceded by them. Every message has the form
 * "TYPE|nodeId|counter|base64 payload".
 */
package app.mesh.ui

import android.media.MediaCodec
import android.util.Base64
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.ui.VideoCallActivity
import java.nio.ByteBuffer

/**
 * Handles outgoing media for VideoCallActivity.
 * kind=0: reads output buffers from the video encoder and sends each one as CHAZ-VIDEO
 *         to the peer. Codec-config buffers are split into NAL units; SPS (7) and
 *         PPS (8) are remembered and every NAL unit is sent separately.
 * kind=1: reads PCM16 audio from AudioRecord and sends it as CHAZ-VOICE frames.
 */
class VideoCallSender(
    private val activity: VideoCallActivity,
    private val kind: Int,
) {
    /**
     * Does not return until the chosen loop ends; kind 0 selects video, and any other value
     * selects audio.
     */
    fun start(scope: CoroutineScope) {
        when (kind) {
            0 -> encodeOutput(scope)
            else -> captureAudio(scope)
        }
    }

    private fun encodeOutput(scope: CoroutineScope) {
        val nodeId = (activity.application as ChazApplication).nodeId
        val bufInfo = MediaCodec.BufferInfo()
        // The loop ends when the scope is cancelled, running is cleared, the encoder becomes null,
        // or a codec or state exception occurs.
        while (scope.isActive && activity.running.get()) {
            var idx = -1
            try {
                val encoder = activity.encoder ?: break
                // Waits up to 10 ms, since the timeout is in microseconds. A negative result is a
                // status code, not a buffer, so nothing is released before continuing.
                idx = encoder.dequeueOutputBuffer(bufInfo, 10_000)
                if (idx < 0) {
                    when (idx) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ->
                            Log.i("CHAZ-VideoCall", "Encoder output format changed: ${encoder.outputFormat}")
                        else -> { /* INFO_TRY_AGAIN_LATER or other */ }
                    }
                    continue
                }
                val outBuf = encoder.getOutputBuffer(idx)
                val bytesRead = bufInfo.size
                if (outBuf != null && bytesRead > 0) {
                    // Copies the encoded bytes out so the buffer can be returned to the encoder at
                    // the end of this iteration.
                    val buf = ByteArray(bytesRead)
                    outBuf.get(buf)

                    val isCodecConfig = bufInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (!isCodecConfig) {
                        if (bufInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) {
                            // Resend SPS+PPS before keyframes.
                            val sps = activity.spsBytes
                            val pps = activity.ppsBytes
                            // They are resent only when both are stored, so until the first
                            // codec-config buffer arrives, keyframes go out alone.
                            if (sps != null && pps != null) {
                                val peerId = activity.remotePeerId
                                if (peerId != null && activity.callState == CallState.ACTIVE) {
                                    val spsData = Base64.encodeToString(sps, Base64.NO_WRAP)
                                    // SPS, PPS and the slice share frameCounter: if it is 10
                                    // before a keyframe, SPS gets 11, PPS gets 12 and the slice
                                    // gets 13.
                                    val spsCounter = activity.frameCounter.incrementAndGet()
                                    activity.meshService?.sendControlMessage(
                                        peerId,
                                        "CHAZ-VIDEO|$nodeId|$spsCounter|$spsData"
                                    )
                                    val ppsData = Base64.encodeToString(pps, Base64.NO_WRAP)
                                    val ppsCounter = activity.frameCounter.incrementAndGet()
                                    activity.meshService?.sendControlMessage(
                                        peerId,
                                        "CHAZ-VIDEO|$nodeId|$ppsCounter|$ppsData"
                                    )
                                }
                                Log.d("CHAZ-VideoCall", "Resent SPS+PPS before keyframe")
                            }
                        }
                        // Regular coded slice — send as-is
                        val base64 = Base64.encodeToString(buf, Base64.NO_WRAP)
                        // The counter advances even when there is no peer or the call isn't
                        // active, so numbers taken while not sending are never reused.
                        val counter = activity.frameCounter.incrementAndGet()
                        val peerId = activity.remotePeerId
                        if (peerId != null && activity.callState == CallState.ACTIVE) {
                            activity.meshService?.sendControlMessage(
                                peerId,
                                "CHAZ-VIDEO|$nodeId|$counter|$base64"
                            )
                        }
                    } else {
                        // Codec config: split into NAL units, remember SPS/PPS and send each one.
                        val nals = activity.splitNalUnits(buf)
                        for (nal in nals) {
                            when (VideoCallActivity.nalType(nal)) {
                                7 -> activity.spsBytes = nal.copyOf()
                                8 -> activity.ppsBytes = nal.copyOf()
                            }
                            val base64 = Base64.encodeToString(nal, Base64.NO_WRAP)
                            val counter = activity.frameCounter.incrementAndGet()
                            // SPS and PPS are stored above, before this check, so they are kept
                            // even without a peer and can be resent before the next keyframe.
                            val peerId = activity.remotePeerId ?: continue
                            if (activity.callState == CallState.ACTIVE) {
                                activity.meshService?.sendControlMessage(
                                    peerId,
                                    "CHAZ-VIDEO|$nodeId|$counter|$base64"
                                )
                            }
                        }
                        Log.d("CHAZ-VideoCall", "Sent ${nals.size} NAL units from codec config")
                    }
                }
                // Every dequeued buffer is returned without rendering, including empty ones.
                encoder.releaseOutputBuffer(idx, false)
            } catch (e: MediaCodec.CodecException) {
                Log.e("CHAZ-VideoCall", "Encoder output error: ${e.message}")
                break
            } catch (e: IllegalStateException) {
                Log.e("CHAZ-VideoCall", "Encoder state error: ${e.message}")
                break
            } catch (e: Exception) {
                // Other errors don't end the loop, and they are logged only while the scope is
                // still active.
                if (scope.isActive) Log.e("CHAZ-VideoCall", "Encoder read error: ${e.message}")
                // The buffer goes back to the encoder although its frame was not sent
                if (idx >= 0) runCatching { activity.encoder?.releaseOutputBuffer(idx, false) }
            }
        }
    }

    private fun captureAudio(scope: CoroutineScope) {
        // Each read takes up to 320 samples and produces at most one frame.
        val audioBuf = ShortArray(320)
        val nodeId = (activity.application as ChazApplication).nodeId
        // Unlike the video loop, this loop ends as soon as callState leaves ACTIVE.
        while (scope.isActive && activity.callState == CallState.ACTIVE) {
            try {
                // Gives -1 when no recorder exists, which sends nothing and loops again.
                val read = activity.audioRecord?.read(audioBuf, 0, audioBuf.size) ?: -1
                // While muted, samples are still read but dropped, and audioCounter does not
                // advance.
                if (read > 0 && !activity.muted) {
                    // Uses two bytes per sample in ByteBuffer's default big-endian order, so a
                    // full 320-sample read gives 640 bytes, or 856 Base64 characters.
                    val buf = ByteBuffer.allocate(read * 2)
                    for (i in 0 until read) {
                        buf.putShort(audioBuf[i])
                    }
                    val base64 = Base64.encodeToString(buf.array(), Base64.NO_WRAP)
                    val counter = activity.audioCounter.incrementAndGet()
                    // With no peer, the frame is dropped after its counter value was already
                    // taken.
                    val peerId = activity.remotePeerId ?: continue
                    activity.meshService?.sendControlMessage(
                        peerId,
                        "CHAZ-VOICE|$nodeId|$counter|$base64"
                    )
                }
            } catch (e: Exception) {
                if (scope.isActive) Log.e("CHAZ-VideoCall", "Audio capture error: ${e.message}")
            }
        }
    }
}
