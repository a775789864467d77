package app.mesh.ui

/** An open Remote Access tunnel: local port → destination peer's remote port. */
data class PortForward(val destination: String, val remotePort: Int, val localPort: Int, val key: String)
