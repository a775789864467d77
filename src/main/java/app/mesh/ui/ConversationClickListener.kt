/*
 * Handles taps for the conversation list. Kind 0 closes the activity, and every other kind builds
 * a recipient picker. The picker gathers direct mesh peers, then roster contacts, then the group
 * room, into three lists that stay aligned by index. It hands the ids and names to
 * DialogClickHandler along with the shown labels. When the service is absent or nothing is found,
 * a toast appears instead of a dialog.
 */
package app.mesh.ui

import androidx.appcompat.app.AlertDialog
import android.view.View
import android.widget.Toast
import net.almelix.mesh.ChazApplication
import net.almelix.mesh.ui.ConversationListActivity

/**
 * Click listeners for ConversationListActivity buttons (back + new message).
 */
class ConversationClickListener(private val activity: ConversationListActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> { 
                activity.finish() 
            }
            else -> { // kind 1: New message dialog
                val meshService = activity.meshService

                val meshPeers = meshService?.router?.getDirectPeers() ?: emptyMap()
                // Each source adds to labels, ids and names together, so item i in the dialog maps
                // to ids[i] and names[i]. Roster ids get an "xmpp-" prefix, and the room uses the
                // fixed id "sigma-muc".
                val labels = ArrayList<String>()
                val ids = ArrayList<String>()
                val names = ArrayList<String>()

                for ((peerId, info) in meshPeers) {
                    labels.add("${info.peerName} (${info.transportType.displayName})")
                    ids.add(peerId)
                    names.add(info.peerName)
                }

                // XMPP contacts
                val xmppClient = activity.meshService?.xmppClient
                val xmppContacts = xmppClient?.getRosterContacts() ?: emptyList()
                for (contact in xmppContacts) {
                    val status = if (contact.isOnline) "online" else "offline"
                    labels.add("${contact.displayName} (SIGMA $status)")
                    ids.add("xmpp-${contact.jid}")
                    names.add(contact.displayName)
                }

                // SIGMA group chat if connected and MUC configured
                if (activity.meshService?.isSigmaConnected() == true) {
                    val mucRoom = (activity.application as ChazApplication).configManager.config.sigmaMucRoom
                    if (mucRoom.isNotEmpty()) {
                        labels.add("SIGMA Group Chat (MUC)")
                        ids.add("sigma-muc")
                        names.add("SIGMA Group")
                    }
                }

                // This check runs before the extra entry is appended, so a dialog holding only
                // "New Group..." is never shown.
                if (labels.isEmpty()) {
                    Toast.makeText(activity, "No peers or SIGMA contacts available", Toast.LENGTH_SHORT).show()
                    return
                }
                // Appended to labels alone, so its index equals ids.size, one past the last id.
                labels.add("New Group...")
                val peerArray = labels.toTypedArray()

                AlertDialog.Builder(activity)
                    .setTitle("New Message")
                    .setItems(peerArray, DialogClickHandler(ids, names, activity, 0))
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        }
    }
}
