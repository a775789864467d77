package net.almelix.mesh.sigma

data class SigmaContactEntry(
    val jid: String,
    val displayName: String,
    val isOnline: Boolean
)
