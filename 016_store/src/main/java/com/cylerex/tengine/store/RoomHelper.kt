/*
 * Wraps a single Room database that the companion builds lazily and shares across the process, and
 * forwards key lookups and inserts to its DAO.
 */
package com.cylerex.tengine.store

import android.content.Context
import androidx.room.Room

class RoomHelper(private val database: KVDatabase) {
    fun queryValue(key: String): String? {
        return database.entityDao().queryValue(key)
    }

    fun insertValue(key: String, value: String) {
        database.entityDao().insertValue(EntityTable(key, value))
    }

    companion object {
        @Volatile
        private var database: KVDatabase? = null

        @Synchronized
        fun instance(context: Context): RoomHelper {
            // The database is built only on the first call. Any schema version change drops the
            // stored data instead of migrating it. Each call still returns a new wrapper around
            // the same database.
            val database = database ?: Room.databaseBuilder(
                context,
                KVDatabase::class.java,
                "key-value.db"
            ).fallbackToDestructiveMigration().build()
            this.database = database
            return RoomHelper(database)
        }
    }
}
