/*
 * Room row mapping one string key, stored as a non-generated primary key, to one string value.
 */
package com.cylerex.tengine.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "entity")
data class EntityTable(
    @PrimaryKey(autoGenerate = false) @ColumnInfo(name = "key") val key: String,
    @ColumnInfo(name = "value") val value: String
)
