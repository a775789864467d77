package net.almelix.mesh.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import net.almelix.mesh.sigma.SigmaContactEntity

@Database(
    entities = [ChatMessageEntity::class, ConversationEntity::class, GroupEntity::class, SigmaContactEntity::class],
    version = 1,
    exportSchema = false
)
abstract class ChatDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao

    companion object {
        @Volatile
        private var instance: ChatDatabase? = null

        fun getInstance(context: Context): ChatDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, ChatDatabase::class.java, "chaz_chat.db")
                .fallbackToDestructiveMigration()
                .build()
                .also { instance = it }
        }
    }
}
