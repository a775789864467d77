package net.almelix.mesh.sigma

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sigma_contacts")
data class SigmaContactEntity(
    @PrimaryKey val jid: String,            // bare JID, e.g. user@host
    val displayName: String,
    val sipUri: String = "",
    val isOnline: Boolean = false,
    val lastSeen: Long = 0L
)
