package net.almelix.mesh.sigma

/** The listener set of [SigmaXmppManager.messageListeners]: each is told of every incoming SIGMA direct message. */
class SessionRegistry {
    fun interface Listener {
        fun onXmppMessage(fromJid: String, text: String)
    }

    /** Guarded by synchronized(listeners), as its users do */
    val listeners: MutableSet<Listener> = LinkedHashSet()
}
