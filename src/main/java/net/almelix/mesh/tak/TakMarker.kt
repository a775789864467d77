package net.almelix.mesh.tak

/**
 * Marker représentant un point sur la carte TAKALLYT.
 * uid = identifiant unique (ici NodeId CHAZ)
 * type = ex: "A-F-G-U-C" (Friendly UNKNOWN...)
 */
data class TakMarker(
    val uid: String,
    val callsign: String,
    val lat: Double,
    val lon: Double,
    val type: String,   // ex: "A-F-G-U-C"
    val lastUpdate: Long
)
