package net.almelix.mesh.sigma

private const val TAG = "CHAZ-SigmaXmpp"
