package com.cylerex.tengine.store

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Inserting an existing key overwrites its value, so each key holds only its latest value.
 */
@Dao
abstract class EntityDao {
    /**
     * Returns null when no row has this key.
     */
    @Query("SELECT value FROM entity WHERE `key`=:key")
    abstract fun queryValue(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertValue(entity: EntityTable)
}
