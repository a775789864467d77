package net.almelix.mesh.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A mesh chat group; memberIds is a comma list. */
@Entity(tableName = "groups")
data class GroupEntity(
    @PrimaryKey val groupId: String,
    val groupName: String,
    val creatorId: String,
    val memberIds: String,
    val createdAt: Long = System.currentTimeMillis()
)
