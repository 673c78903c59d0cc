package com.cylerex.tengine.store

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Raising the version wipes every stored value, because the builder falls back to destructive
 * migration.
 */
@Database(entities = [EntityTable::class], version = 1)
abstract class KVDatabase: RoomDatabase() {
    abstract fun entityDao(): EntityDao
}
