/*
 * Room database over the entity table at schema version 1, handing out its DAO.
 */
package com.cylerex.tengine.store

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [(EntityTable::class)], version = 1)
abstract class KVDatabase : RoomDatabase() {
    abstract fun entityDao(): EntityDao
}
