package com.cylerex.datareport

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Uploads the finished records and clears them; asks for a retry when the upload fails.
 */
class DataReportRequest(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val dao = ReportDatabase.getInstance(applicationContext).reportDao()
        val records = dao.queryFinishedTrans()
        if (records.isEmpty()) return Result.success()
        val uploaded = try {
            ReportNetwork.upload(records)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        if (!uploaded) return Result.retry()
        // Records are deleted only after the server accepted them. A failed or thrown upload keeps
        // them in place for the retry.
        dao.deleteTrans(records)
        return Result.success()
    }
}
