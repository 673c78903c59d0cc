package com.cylerex.tengine.store

import android.content.Context
import androidx.room.Room

class RoomHelper(private val database: KVDatabase) {

    /**
     * One database is shared by all helpers; each instance() call wraps it in a new RoomHelper.
     */
    companion object {
        private var database: KVDatabase? = null

        /**
         * Synchronized so that concurrent first calls cannot build two databases over the same
         * file.
         */
        @Synchronized
        fun instance(context: Context): RoomHelper {
            val db = database ?: Room.databaseBuilder(context, KVDatabase::class.java, "key-value.db")
                .fallbackToDestructiveMigration()
                .build()
                .also { database = it }
            return RoomHelper(db)
        }
    }

    /**
     * Reads from the constructor's database, not the cached companion field of the same name.
     */
    fun queryValue(key: String): String? {
        return database.entityDao().queryValue(key)
    }

    fun insertValue(key: String, value: String) {
        return database.entityDao().insertValue(EntityTable(key, value))
    }

}
