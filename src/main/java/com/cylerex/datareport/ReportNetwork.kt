/*
 * Blocking upload of finished report records. initialize stores the app id; upload wraps the
 * records with it into one JSON POST and checks the server's code. The Retrofit service is created
 * on the first upload that has an app id, and the worker deletes records only when upload returns
 * true.
 */
package com.cylerex.datareport

import android.app.Application
import com.google.gson.annotations.SerializedName
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Sends finished translation records, with the app id, to the report endpoint.
 */
object ReportNetwork {
    private const val BASE_URL = "https://lang-service.example"

    private var appId: String? = null

    /**
     * Serialized by Gson as app_id plus a records array, each record under its entity field names.
     */
    data class ReportRequest(
        @SerializedName("app_id") val appId: String,
        val records: List<ReportEntity>
    )

    data class ReportResult(
        var code: Int = 0,
        var message: String? = null
    )

    interface ApiService {
        @POST("/v1/report")
        fun report(@Body request: ReportRequest): Call<ReportResult>
    }

    private val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * The application argument is not read; only appId is kept, replaced on every call.
     */
    fun initialize(application: Application, appId: String) {
        this.appId = appId
    }

    /**
     * Blocking; true when the server took the records (code 1000), false before initialize.
     */
    fun upload(records: List<ReportEntity>): Boolean {
        val appId = appId ?: return false
        val response = apiService.report(ReportRequest(appId, records)).execute()
        // A 2xx reply with another code, or with no readable body, counts as refused, so the
        // worker asks for a retry; network errors throw to the worker.
        return response.isSuccessful && response.body()?.code == 1000
    }
}
