package net.almelix.mesh.analytics

private const val TAG = "CHAZ-TestSuite"
