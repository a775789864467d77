package net.almelix.mesh.analytics

// ── ManetAnalytics: Real-Time Network Analytics Engine ────────

internal const val TAG = "CHAZ-Analytics"
