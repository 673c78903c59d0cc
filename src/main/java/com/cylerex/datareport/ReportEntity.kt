package com.cylerex.datareport

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One translation: started when finishTime is 0, finished once it is set.
 */
@Entity(tableName = "report")
data class ReportEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var code: Int = 0,
    var from: String,
    var to: String,
    var source: String = "",
    var strLength: Int,
    var transHash: Int,
    var beginTime: Long,
    var finishTime: Long = 0
)
