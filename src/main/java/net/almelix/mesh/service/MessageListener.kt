package net.almelix.mesh.service

import net.almelix.mesh.transport.TransportType

interface MessageListener {
    fun onMessageReceived(peerId: String, message: String, transport: TransportType)
    fun onMessageSent(peerId: String, message: String, transport: TransportType)
    fun onLogMessage(level: String, tag: String, message: String)
}
