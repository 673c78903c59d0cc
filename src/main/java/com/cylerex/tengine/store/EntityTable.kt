package com.cylerex.tengine.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The key is supplied by the caller, so each key maps to exactly one row.
 */
@Entity(tableName = "entity")
data class EntityTable(
        @PrimaryKey(autoGenerate = false)
        @ColumnInfo(name = "key") val key: String,
        @ColumnInfo(name = "value") val value: String)
