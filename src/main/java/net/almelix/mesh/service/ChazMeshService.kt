package net.almelix.mesh.service

private const val TAG = "CHAZ-MeshService"
