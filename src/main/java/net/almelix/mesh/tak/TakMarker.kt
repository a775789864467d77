package net.almelix.mesh.tak

/**
 * Marker représentant un point sur la carte TAKALLYT.
 * uid = identifiant unique (ici NodeId CHAZ)
 * type = ex: "A-F-G-U-C" (Friendly UNKNOWN...)
 */
data class TakMarker(
    @JvmField val uid: String,
    @JvmField val callsign: String,
    @JvmField val latitude: Double,
    @JvmField val longitude: Double,
    @JvmField val type: String,   // ex: "A-F-G-U-C"
    @JvmField val lastUpdateMs: Long
)
