package app.mesh.ui

import android.content.DialogInterface
import net.almelix.mesh.ui.VirtualSimManagerActivity

/** Confirmed dialog actions: 1 deactivates the active vSIM. */
class DialogActionListener(val kind: Int, val activity: VirtualSimManagerActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.deactivateVsim()
    }
}
