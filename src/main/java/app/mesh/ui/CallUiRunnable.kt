/*
 * Updates the call screen on the UI thread. Kind 0 announces an incoming call by playing the
 * default ringtone, starting a repeating vibration and showing an Accept/Reject dialog. Any other
 * kind writes callerName into the call status text. The ringtone and vibrator are stored on the
 * activity.
 */
package app.mesh.ui

import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.appcompat.app.AlertDialog
import net.almelix.mesh.ui.CallActivity

class CallUiRunnable(
    val activity: CallActivity,
    val callerName: String,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                // Ringtone and vibration are best effort; failures are ignored.
                try {
                    val ringtone = RingtoneManager.getRingtone(
                        activity,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    )
                    activity.ringtone = ringtone
                    ringtone?.play()
                } catch (e: Exception) {
                }
                try {
                    // API 31 and later get the vibrator through VibratorManager, and older
                    // releases use the VIBRATOR_SERVICE lookup.
                    val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= 31) {
                        (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
                    } else {
                        activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    }
                    activity.vibrator = vibrator
                    // No delay, 500 ms on, then 500 ms off; repeat index 0 loops the whole pattern
                    // until the vibration is cancelled.
                    val pattern = longArrayOf(0L, 500L, 500L)
                    vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
                } catch (e: Exception) {
                }
                // The dialog cannot be dismissed by back or outside touch, so the user must press
                // Accept or Reject, handled by CallDialogListener with kind 0 or 1.
                AlertDialog.Builder(activity)
                    .setTitle("Incoming Call")
                    .setMessage("$callerName is calling...")
                    .setCancelable(false)
                    .setPositiveButton("Accept", CallDialogListener(activity, 0))
                    .setNegativeButton("Reject", CallDialogListener(activity, 1))
                    .show()
            }
            else -> activity.binding.textCallStatus.text = callerName
        }
    }
}
