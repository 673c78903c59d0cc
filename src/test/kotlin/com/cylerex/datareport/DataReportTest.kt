/*
 * Robolectric tests for the report pipeline: scheduling the daily upload, recording starts and
 * finishes, running the upload worker against a local server, and the Room key-value store. Room
 * refuses main-thread queries, so database work runs on one background thread, while eventually
 * idles the paused main looper and polls until asynchronous writes or work states show up. setUp
 * gives each test a WorkManager with real executors, an empty report table, DataReportTask.mApp
 * cleared and a started server.
 */
package com.cylerex.datareport

import android.os.Looper
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.cylerex.standin.StandInServer
import com.cylerex.tengine.Trans
import com.cylerex.tengine.store.RoomHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DataReportTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A single thread, so database calls from one test run in the order submitted.
     */
    private val background = Executors.newSingleThreadExecutor()
    private val server = StandInServer()

    /**
     * Blocks the test until block finishes on the background thread; its exception comes back
     * wrapped by Future.get.
     */
    private fun <T> offMain(block: () -> T): T = background.submit<T>(block).get()
    private val dao get() = ReportDatabase.getInstance(app).reportDao()
    /**
     * Counts rows with a raw query, so started and finished records both count, unlike
     * queryFinishedTrans.
     */
    private fun records() = offMain { ReportDatabase.getInstance(app).query("SELECT * FROM report", null).count }

    /**
     * Returns the first non-null check, idling the main looper and sleeping 10 ms between tries;
     * fails after 10 seconds.
     */
    private fun <T : Any> eventually(check: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("not within 10 s")
    }

    @Before
    fun setUp() {
        // what an app's merged manifest does (work-testing is not served)
        WorkManagerImpl.setDelegate(null)
        // Real single-thread executors run the worker in the background, so tests poll for results
        // instead of getting them at once.
        WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor())
            .setTaskExecutor(Executors.newSingleThreadExecutor()).build())
        // Empties the table so every row count starts at zero.
        offMain { ReportDatabase.getInstance(app).clearAllTables() }
        // With mApp null nothing is recorded, as the first calls of
        // startThenFinishLeavesOneFinishedRecord check.
        DataReportTask.mApp = null
        server.start()
    }

    @After
    fun stop() = server.stop()

    /**
     * A second initialize must leave one unique work entry with the first id, so the existing
     * schedule is kept.
     */
    @Test
    fun initializeSchedulesOneDailyUpload() {
        DataReportTask.initialize(app, "app-id")
        val workManager = WorkManager.getInstance(app)
        val first = workManager.getWorkInfosForUniqueWork(DataReportTask.UPLOAD_TASK_NAME).get().single().id
        DataReportTask.initialize(app, "app-id")
        assertEquals(first, workManager.getWorkInfosForUniqueWork(DataReportTask.UPLOAD_TASK_NAME).get().single().id)
    }

    @Test
    fun startThenFinishLeavesOneFinishedRecord() {
        Trans(to = "de", text = "hello").reportStartTrans()
        Trans(to = "de", text = "ignored").report2Server()
        // Before mApp is set neither the start nor the finish writes a row.
        assertEquals(0, records()) // nothing before initialize

        DataReportTask.mApp = app
        val succeeded = Trans(from = "en", to = "de", text = "hello")
        succeeded.reportStartTrans()
        // The start row is written asynchronously, so it is polled; strLength 5 is the length of
        // hello.
        val started = eventually { offMain { dao.queryStartedTrans(succeeded.hashCode()) } }
        assertEquals(5, started.strLength)
        succeeded.result = Trans.Result(0, "hallo", source = "server")
        succeeded.report2Server()
        val failed = Trans(to = "fr", text = "hi")
        failed.reportStartTrans()
        eventually { offMain { dao.queryStartedTrans(failed.hashCode()) } }
        // Finished without a result, so this row gets FAILED and source unknown.
        failed.report2Server()
        // no start recorded: one whole record
        Trans(to = "ja", text = "cat").apply { result = Trans.Result(4, source = "store") }.report2Server()

        // Three finished rows and three rows in total show that each finish updated its started
        // row instead of adding one.
        val finished = eventually { offMain { dao.queryFinishedTrans() }.takeIf { it.size == 3 } }
        assertEquals(3, records())
        val byTarget = finished.associateBy { it.to }
        assertEquals(DataReportTask.SUCCESS, byTarget["de"]?.code)
        assertEquals("server", byTarget["de"]?.source)
        assertEquals("en", byTarget["de"]?.from)
        assertEquals(DataReportTask.FAILED, byTarget["fr"]?.code)
        assertEquals("unknown", byTarget["fr"]?.source)
        assertEquals(DataReportTask.SUCCESS, byTarget["ja"]?.code)
        assertTrue(byTarget.values.all { it.finishTime >= it.beginTime && it.finishTime > 0 })
    }

    /**
     * Stores one finished record, sets the app id, enqueues a single worker run and waits until it
     * has finished or been requeued after one attempt, which is how a retry shows.
     */
    private fun upload(appId: String): WorkInfo {
        DataReportTask.mApp = app
        ReportNetwork.initialize(app, appId)
        Trans(to = "de", text = "hello").apply { result = Trans.Result(0, "hallo", source = "server") }.report2Server()
        eventually { offMain { dao.queryFinishedTrans() }.takeIf { it.isNotEmpty() } }
        val request = OneTimeWorkRequest.Builder(DataReportRequest::class.java).build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        return eventually {
            workManager.getWorkInfoById(request.id).get().takeIf { it.state.isFinished || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0) }
        }
    }

    @Test
    fun workerUploadsAndClears() {
        // reportAppId is the id the server accepts, so the upload succeeds and the row is deleted.
        val info = upload(server.reportAppId)
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        assertEquals(0, records())
        val sent = server.reports.single()
        assertEquals("de", sent.get("to").asString)
        assertEquals(DataReportTask.SUCCESS, sent.get("code").asInt)
        // The raw request body shows the id under its app_id JSON name.
        val body = server.requestsTo(StandInServer.OWN).single().body.readUtf8()
        assertTrue(body.contains("\"app_id\":\"${server.reportAppId}\""))
    }

    @Test
    fun refusedUploadKeepsTheRecordsAndRetries() {
        // An unknown id gets no code 1000, so upload returns false: the work is enqueued again
        // after one attempt and the record stays.
        val info = upload("unknown-app")
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
        assertEquals(1, records())
        assertTrue(server.reports.isEmpty())
    }

    @Test
    fun roomKeyValueReplacesTheValue() = offMain {
        val helper = RoomHelper.instance(app)
        helper.insertValue("k", "v1")
        assertEquals("v1", helper.queryValue("k"))
        // Inserting the same key again replaces the value, and a fresh instance reads the same
        // data.
        helper.insertValue("k", "v2")
        assertEquals("v2", RoomHelper.instance(app).queryValue("k"))
        assertNull(helper.queryValue("other"))
    }
}
