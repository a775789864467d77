/*
 * One click listener serves three screens and picks its behaviour from kind, casting owner and
 * target to the types that branch expects. Kind 0 registers a typed phone number as a cellular
 * peer, kind 1 opens the clicked conversation, and any other kind toggles an event-log level
 * filter. A mismatched owner or target for a kind fails with a class cast exception at click time.
 */
package app.mesh.ui

import android.view.View
import android.widget.Toast
import net.almelix.mesh.databinding.ActivityCellularBinding
import net.almelix.mesh.data.ConversationEntity
import net.almelix.mesh.ui.CellularActivity
import net.almelix.mesh.ui.EventLogActivity

class ActionClickListener(
    val owner: Any,
    val kind: Int,
    val target: Any,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val binding = owner as ActivityCellularBinding
                val act = target as CellularActivity
                val phone = binding.editPeerPhone.text.toString().trim()
                // Numbers shorter than ten characters after trimming get a toast, and nothing is
                // registered or cleared.
                if (phone.length >= 10) {
                    act.meshService?.cellularTransport?.registerPeer(phone)
                    binding.editPeerPhone.text.clear()
                    Toast.makeText(act, "Peer added: $phone", Toast.LENGTH_SHORT).show()
                    act.refreshPeerList()
                } else {
                    Toast.makeText(act, "Enter valid phone number", Toast.LENGTH_SHORT).show()
                }
            }
            1 -> (owner as ConversationListAdapter).activity.openConversation(target as ConversationEntity)
            else -> {
                val level = target as LogLevel
                val act = owner as EventLogActivity
                // From show-all, a click selects only that level. Otherwise the click toggles the
                // level, and removing the last one returns to show-all, so the selection is never
                // empty while showAll is false.
                if (act.showAll) {
                    act.showAll = false
                    act.selectedLevels.clear()
                    act.selectedLevels.add(level)
                } else {
                    if (act.selectedLevels.contains(level)) {
                        act.selectedLevels.remove(level)
                        if (act.selectedLevels.isEmpty()) {
                            act.showAll = true
                        }
                    } else {
                        act.selectedLevels.add(level)
                    }
                }
                act.updateChips()
                act.applyFilter()
            }
        }
    }
}
