/*
 * Records the start and end of each translation in a local database and schedules a daily upload
 * task. initialize must run first: it stores the Application and enqueues the periodic work. Until
 * then, both Trans extensions return without doing anything. Each extension does its database work
 * on the IO dispatcher while holding the shared mutex. The start call inserts a row keyed by the
 * translation's hashCode. The finish call looks that row up and completes it, or inserts a
 * finished row if none is found.
 */
package com.cylerex.datareport

import android.app.Application
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.cylerex.tengine.Trans
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DataReportTask {

    companion object {
        const val SUCCESS = 1000
        const val FAILED = 2000
        /**
         * Shared by both extensions so that their database reads and writes never interleave. It
         * does not fix which coroutine runs first.
         */
        var mutex = Mutex()
        var UPLOAD_TASK_NAME = "upload_task_name"
        /**
         * Stays null until initialize is called, and both extensions check it before launching any
         * work.
         */
        var mApp: Application? = null

        fun initialize(application: Application, appId: String) {
            mApp = application
            ReportNetwork.initialize(application, appId)
            // Runs every day; because of the KEEP policy, calling initialize again leaves an
            // existing task with this name in place.
            val work: PeriodicWorkRequest =
                PeriodicWorkRequest.Builder(DataReportRequest::class.java, 1, TimeUnit.DAYS).build()
            WorkManager.getInstance(application).enqueueUniquePeriodicWork(
                UPLOAD_TASK_NAME, // unique name of the work
                ExistingPeriodicWorkPolicy.KEEP, // don't run if there's already an 'upload' work
                work
            )
        }
    }
}

fun Trans.reportStartTrans() {
    DataReportTask.mApp ?: return
    val application : Application? = DataReportTask.mApp
    val trans = this

    GlobalScope.launch(Dispatchers.IO) {
        DataReportTask.mutex.withLock {
            application?.let {
                // The row is keyed by trans.hashCode(), the same key report2Server later queries;
                // a null from is stored as "AUTO".
                ReportDatabase.getInstance(application).reportDao().markTrans(
                    ReportEntity(
                        from = trans.from ?: "AUTO",
                        to = trans.to,
                        strLength = trans.text.length,
                        transHash = trans.hashCode(),
                        beginTime = System.currentTimeMillis()
                    )
                )
            }
        }
    }
}

fun Trans.report2Server() {
    DataReportTask.mApp ?: return
    val application : Application? = DataReportTask.mApp
    val trans = this

    GlobalScope.launch(Dispatchers.IO) {
        DataReportTask.mutex.withLock {
            application?.let {
                val historyData = ReportDatabase.getInstance(application).reportDao()
                    .queryStartedTrans(trans.hashCode())
                // A start row exists, so it gets the finish time, the source and the outcome code.
                if (historyData != null) {
                    historyData.finishTime = System.currentTimeMillis()
                    historyData.from = trans.from ?: "AUTO"
                    historyData.to = trans.to
                    historyData.strLength = trans.text.length
                    historyData.source = trans.result?.source ?: "unknown"
                    // A null result gives FAILED (2000); any result gives SUCCESS (1000).
                    if (trans.result == null) {
                        historyData.code = DataReportTask.FAILED
                    } else {
                        historyData.code = DataReportTask.SUCCESS
                    }

                    ReportDatabase.getInstance(application).reportDao()
                        .markTransFinish(historyData)
                } else {
                    // No start row was found, so this inserts a complete row whose begin and
                    // finish times are both now.
                    ReportDatabase.getInstance(application).reportDao().markTrans(
                        ReportEntity(
                            code = if (trans.result == null) DataReportTask.FAILED else DataReportTask.SUCCESS,
                            from = trans.from ?: "AUTO",
                            to = trans.to,
                            source = trans.result?.source ?: "unknown",
                            strLength = trans.text.length,
                            transHash = trans.hashCode(),
                            beginTime = System.currentTimeMillis(),
                            finishTime = System.currentTimeMillis()
                        )
                    )
                }
            }
        }
    }
}
