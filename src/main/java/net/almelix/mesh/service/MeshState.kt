package net.almelix.mesh.service

enum class MeshState {
    STOPPED, STARTING, RUNNING, ERROR
}
