package net.almelix.mesh.service

interface MeshStateListener {
    fun onStateChanged(state: MeshState)
    fun onPeerCountChanged(count: Int)
}
