/*
 * Room access to the report table: a translation's start is inserted, later found by hash and
 * updated with its finish, and the upload worker reads and deletes the finished rows.
 */
package com.cylerex.datareport

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ReportDao {
    @Insert
    fun markTrans(entity: ReportEntity)

    /**
     * The latest unfinished record of this translation, or null.
     */
    @Query("SELECT * FROM report WHERE transHash = :hash AND finishTime = 0 ORDER BY id DESC LIMIT 1")
    fun queryStartedTrans(hash: Int): ReportEntity?

    @Update
    fun markTransFinish(entity: ReportEntity)

    /**
     * Started rows keep finishTime 0 and are never returned here, so they are not uploaded until
     * finished.
     */
    @Query("SELECT * FROM report WHERE finishTime > 0")
    fun queryFinishedTrans(): List<ReportEntity>

    @Delete
    fun deleteTrans(entities: List<ReportEntity>)
}
