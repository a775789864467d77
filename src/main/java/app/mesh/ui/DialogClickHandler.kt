/*
 * Handles clicks from four dialogs, with kind choosing the branch, and casts the untyped
 * constructor arguments differently in each branch. Kind 0 is a conversation picker: an index
 * inside ids opens a ChatActivity, and an index past the list builds a group-creation dialog. That
 * dialog's Create button passes control to ConfirmClickHandler with kind 0. Kind 1 checks the
 * advanced-settings password and opens the advanced menu, kind 2 changes that password, and any
 * other kind starts an outgoing video call. Each dialog must pass arguments whose types match the
 * casts in its branch, or the click throws ClassCastException.
 */
package app.mesh.ui

import android.content.DialogInterface
import android.content.Intent
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.mesh.coroutine.MenuItemClickListener
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import net.almelix.mesh.config.ChazConfig
import net.almelix.mesh.routing.MeshRouter.DirectPeerInfo
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.R
import net.almelix.mesh.ui.ChatActivity
import net.almelix.mesh.ui.ConversationListActivity
import net.almelix.mesh.ui.MainActivity
import net.almelix.mesh.ui.VideoCallActivity

class DialogClickHandler(
        private val arg0: Any,
        private val arg1: Any,
        private val arg2: KeyEvent.Callback,
        private val kind: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST") val ids = arg0 as ArrayList<String>
                @Suppress("UNCHECKED_CAST") val names = arg1 as ArrayList<String>
                val ctx = arg2 as ConversationListActivity
                // ids and names are parallel lists. An index equal to ids.size selects the extra
                // trailing item: with three ids, which 3 goes to group creation.
                if (which < ids.size) {
                    val peerId = ids[which]
                    val peerName = names[which]
                    // Both branches build the same ChatActivity intent with the peerId and
                    // peerName extras.
                    if (peerId.startsWith("xmpp-") || peerId == "sigma-muc") {
                        ctx.startActivity(
                                Intent(ctx, ChatActivity::class.java)
                                        .putExtra("peerId", peerId)
                                        .putExtra("peerName", peerName)
                        )
                    } else
                            ctx.startActivity(
                                    Intent(ctx, ChatActivity::class.java)
                                            .putExtra("peerId", peerId)
                                            .putExtra("peerName", peerName)
                            )
                } else {
                    // The last item opens the group creation dialog
                    val peers = ctx.meshService?.router?.getDirectPeers() ?: emptyMap()
                    // If there are no direct peers, or no mesh service, no dialog is shown.
                    if (peers.isNotEmpty()) {
                        val layout =
                                LinearLayout(ctx).apply {
                                    orientation = LinearLayout.VERTICAL
                                    setPadding(48, 24, 48, 16)
                                }
                        val nameInput =
                                EditText(ctx).apply {
                                    hint = "Group name"
                                    inputType = InputType.TYPE_CLASS_TEXT
                                }
                        layout.addView(nameInput)
                        val memberLabel =
                                TextView(ctx).apply {
                                    text = "Select members:"
                                    setPadding(0, 16, 0, 8)
                                    setTextColor(ContextCompat.getColor(ctx, R.color.textSecondary))
                                }
                        layout.addView(memberLabel)
                        // Each dialog row index maps to the same index in this list, so the names
                        // shown, checkedItems and ConfirmClickHandler all rely on this one order.
                        val peerList = peers.values.toList()
                        // Every peer starts ticked. The same array is shared with
                        // SelectionChangeListener and ConfirmClickHandler, so ticks made in the
                        // dialog reach the Create handler.
                        val checkedItems = BooleanArray(peerList.size) { true }
                        AlertDialog.Builder(ctx)
                                .setTitle("Create Group")
                                .setView(layout)
                                .setMultiChoiceItems(
                                        peerList.map { it.peerName }.toTypedArray<CharSequence>(),
                                        checkedItems,
                                        SelectionChangeListener(checkedItems)
                                )
                                .setPositiveButton(
                                        "Create",
                                        ConfirmClickHandler(nameInput, peerList, ctx, checkedItems, 0)
                                )
                                .setNegativeButton("Cancel", null)
                                .show()
                    }
                }
            }
            1 -> {
                val passInput = arg0 as EditText
                val config = arg1 as ChazConfig
                val ctx = arg2 as MainActivity
                // This is an exact string comparison with no trimming.
                if (passInput.text.toString() == config.advancedPassword) {
                    // The listener gets only the clicked position, so its handling is tied to the
                    // order of these labels.
                    val allItems =
                            arrayOf(
                                    "Onboard New Device",
                                    "Transport Settings",
                                    "Network & Routing",
                                    "Security & Encryption",
                                    "Cellular & JCAN Relay",
                                    "Gateway Settings",
                                    "Dashboard & Analytics",
                                    "Test Suite",
                                    "Debug Console",
                                    "Routes Table",
                                    "Signal Chart",
                                    "Event Log",
                                    "Change Advanced Password"
                            )
                    AlertDialog.Builder(ctx)
                            .setTitle("Advanced Settings")
                            .setItems(allItems, MenuItemClickListener(ctx, 1))
                            .show()
                } else {
                    Toast.makeText(ctx, "Incorrect password", Toast.LENGTH_SHORT).show()
                }
            }
            2 -> {
                val oldPassInput = arg0 as EditText
                val ctx = arg1 as MainActivity
                val newPassInput = arg2 as EditText
                if (oldPassInput.text.toString() ==
                                ctx.configStore.config.advancedPassword
                ) {
                    val newPass = newPassInput.text.toString()
                    // A new password needs at least six characters, so "abcde" is rejected. It is
                    // checked only after the current password matches.
                    if (newPass.length >= 6) {
                        ctx.configStore.update { copy(advancedPassword = newPass) }
                        Toast.makeText(ctx, "Password changed", Toast.LENGTH_SHORT).show()
                    } else
                            Toast.makeText(
                                            ctx,
                                            "Password must be 6+ characters",
                                            Toast.LENGTH_SHORT
                                    )
                                    .show()
                } else
                        Toast.makeText(ctx, "Current password incorrect", Toast.LENGTH_SHORT)
                                .show()
            }
            else -> {
                @Suppress("UNCHECKED_CAST") val peerIds = arg0 as List<String>
                @Suppress("UNCHECKED_CAST")
                val peers = arg1 as Map<String, DirectPeerInfo>
                val ctx = arg2 as VideoCallActivity
                // which indexes peerIds, so the dialog items must follow peerIds order. The name
                // falls back to the raw id when the peer is missing from peers.
                val peerId = peerIds[which]
                val peerName = peers[peerId]?.peerName ?: peerId

                // Any state other than IDLE refuses the call, and nothing is sent or changed.
                if (ctx.callState != CallState.IDLE) {
                    ctx.showStatus("Already in a call")
                    return
                }

                val app = ctx.application as ChazApplication
                // The remote peer and the RINGING_OUT state are set before the request is sent, so
                // the UI shows the outgoing call at once.
                ctx.remotePeerId = peerId
                ctx.remotePeerName = peerName
                ctx.callState = CallState.RINGING_OUT
                ctx.showStatus("Calling $peerName...")
                ctx.updateCallUi()

                // The request carries the caller's node id and name, separated by pipes. If
                // meshService is null, the state stays RINGING_OUT and no request is sent.
                val callRequest = "CHAZ-VCALL-REQ|${app.nodeId}|${app.nodeName}"
                (ctx.meshService)?.sendControlMessage(peerId, callRequest)

                Log.i(
                        "CHAZ-VideoCall",
                        "Initiated video call to $peerName ($peerId)"
                )
            }
        }
    }
}
