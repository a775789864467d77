package status

import android.graphics.Color

/** A peer's freshness on the map: green (seen < 15 s), yellow (< 60 s), red (older); black for a peer no longer reported. */
object PeerStatus {
    @JvmStatic fun statusFor(lastSeenMs: Long): String {
        val age = System.currentTimeMillis() - lastSeenMs
        return when {
            age < 15_000 -> "green"
            age < 60_000 -> "yellow"
            else -> "red"
        }
    }

    @JvmStatic fun colorFor(status: String): Int = when (status) {
        "green" -> Color.rgb(46, 125, 50)
        "yellow" -> Color.rgb(249, 168, 37)
        "red" -> Color.rgb(211, 47, 47)
        else -> Color.BLACK
    }
}
