package app.mesh.ui

/** One entry of the call screen's peer pick-list: a mesh peer or a SIGMA contact. */
data class PeerChoice(val peerId: String, val name: String, val label: String, val isSigma: Boolean)
