package net.almelix.mesh.service

private const val TAG = "CHAZ-VPN"
private const val VPN_MTU = 1400
