/*
 * Handles the positive button of two dialogs, with kind choosing the branch. Kind 0 creates a
 * group from the ticked peers, and any other kind activates a provisioned profile. The four
 * constructor arguments are untyped and are cast inside each branch, so their meaning depends on
 * kind. DialogClickHandler passes the EditText, peer list, activity and checked array with kind 0.
 * Group creation saves the group through GroupCreator in the activity's lifecycle scope and sends
 * a create control message to each selected peer without waiting for that save. Activation writes
 * the profile and VSIM to the CallBinding store, prefs and config, then updates the provisioning
 * screen.
 */
package app.mesh.ui

import android.content.DialogInterface
import android.util.Log
import android.view.KeyEvent
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.mesh.call.CallBinding
import app.mesh.call.ProvisionResult
import net.almelix.mesh.routing.MeshRouter.DirectPeerInfo
import kotlinx.coroutines.launch
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.R
import net.almelix.mesh.ui.ConversationListActivity
import net.almelix.mesh.ui.ProvisioningActivity
import java.io.Serializable

 class ConfirmClickHandler(
        private val arg0: KeyEvent.Callback,
        private val arg1: Any,
        private val arg2: Any,
        private val arg3: Serializable,
        private val kind: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                val nameInput = arg0 as EditText
                @Suppress("UNCHECKED_CAST")
                val peerList = arg1 as List<DirectPeerInfo>
                val ctx = arg2 as ConversationListActivity
                // This is the same array the multi-choice dialog edits, so it holds the user's
                // current ticks. It must be at least as long as peerList.
                val checkedItems = arg3 as BooleanArray

                // A blank or whitespace-only name becomes "Group".
                val groupName = nameInput.text.toString().trim().ifEmpty { "Group" }
                val selected =
                        peerList.filterIndexed { idx, _ -> checkedItems[idx] }
                                .map { it.peerId }
                // If no peer is ticked, the click does nothing and shows no toast.
                if (selected.isNotEmpty()) {
                    val app = ctx.application as ChazApplication
                    // For example, node "n1" at 1000 ms gives the id "n1-1000".
                    val groupId = "${app.nodeId}-${System.currentTimeMillis()}"
                    // The local node is appended last, so peers A and B give "A,B,<nodeId>". The
                    // database rows and the control message carry this same string.
                    val memberList =
                            (selected + app.nodeId).joinToString(",")
                    // launch returns at once, so the database write runs alongside the sends
                    // below. Peers may get the message before the local insert has finished.
                    ctx.lifecycleScope
                            .launch {
                                GroupCreator(
                                        ctx,
                                        groupId,
                                        groupName,
                                        app,
                                        memberList
                                )
                            }
                    // The fields are separated by pipes: group id, name, creator node and the
                    // comma-separated members.
                    val createMsg =
                            "CHAZ-GROUP-CREATE|$groupId|$groupName|${app.nodeId}|$memberList"
                    // If meshService is null, every send is skipped, but the toast below still
                    // shows.
                    selected.forEach { peerId -> ctx.meshService?.sendControlMessage(peerId, createMsg) }
                    Toast.makeText(ctx, "Group '$groupName' created", Toast.LENGTH_SHORT)
                            .show()
                }
            }
            else -> {
                // In this branch arg3 carries the activating node's id.
                val ctx = arg0 as ProvisioningActivity
                val result = arg1 as ProvisionResult
                val store = arg2 as CallBinding
                val nodeId = arg3 as String
                // activatedAt is set in seconds, not milliseconds.
                val prefs = store.prefs

                // Mark the profile as activated by this node
                var profile =
                        result.profile
                                .copy(
                                        activatedBy = nodeId,
                                        activatedAt = System.currentTimeMillis() / 1000
                                )

                // Mark the profile's VSIM as activated by this node too
                val profileVsim = profile.vsim
                // The VSIM copy is made only when the profile carries one.
                if (profileVsim != null) {
                    profile = profile.copy(vsim = profileVsim.copy(assignedTo = nodeId))
                }
                // The VSIM is read again from the updated profile, so the stored VSIM has
                // assignedTo set.
                val vsim = profile.vsim

                // This replaces any entry with the same id. save() runs after both map writes, so
                // both are saved together.
                store.profiles[profile.id] = profile
                if (vsim != null) {
                    store.vsims[vsim.vsimId] = vsim
                }
                store.save()

                Log.i(
                        "CHAZ-Provision",
                        "Profile ${profile.id.take(8)}... activated by $nodeId"
                )

                // Store active profile ID
                prefs.edit().putString("active_profile_id", profile.id).apply()

                (ctx.application as ChazApplication).configManager.update { profile.applyTo(this) }

                // Store active VSIM ID if present
                if (vsim != null) {
                    val vsimId = vsim.vsimId
                    // apply() writes the preference in the background.
                    prefs.edit().putString("active_vsim_id", vsimId).apply()
                }

                // Hiding the button keeps the same result from being activated again on this
                // screen.
                ctx.binding.textProvisionStatus.text = "ACTIVATED"
                ctx.binding.textProvisionStatus.setTextColor(ctx.getColor(R.color.online))
                ctx.binding.buttonActivate.visibility = android.view.View.GONE

                Toast.makeText(
                                ctx,
                                "Profile activated - restart mesh to apply",
                                Toast.LENGTH_LONG
                        )
                        .show()
            }
        }
    }
}
