/*
 * Sends HTTP GET, form-encoded POST and raw-body POST requests through Retrofit and returns the
 * raw Response from suspend functions. Each public call fetches or builds the ApiService for its
 * base URL, calls the matching interface method with the path as a relative URL, and turns the
 * Call into a Response via toResponse. All callers share one map of services. Because the cache is
 * chosen only when a service is first built, cacheFile must point to an existing directory before
 * the first request to that base URL.
 */
package com.cylerex.tengine.request

import java.io.File
import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

object RequestHelper {
    /**
     * Keyed by base URL. Read and written only inside the synchronized apiService.
     */
    private val map: HashMap<String, ApiService> = HashMap()
    var cacheFile: File? = null

    private val REWRITE_CACHE_CONTROL_INTERCEPTOR = { chain: Interceptor.Chain ->
        val request =
            chain.request().newBuilder().cacheControl(
                CacheControl.Builder()
                    .maxStale(365, TimeUnit.DAYS)
                    .build()
            ).build()
        val originalResponse = chain.proceed(request)
        val cacheControl = request.cacheControl.toString()
        originalResponse.newBuilder()
            .header("Cache-Control", cacheControl)
            .removeHeader("Pragma")
            .build()
    }

    /**
     * One ApiService per base URL, created on first use and reused after. Synchronized, so
     * concurrent first calls for one URL build one client.
     */
    @Synchronized
    private fun apiService(baseUrl: String): ApiService {
        if (map.containsKey(baseUrl)) {
            return map[baseUrl]!!
        }
        // 10 * 1024 * 1024 = 10,485,760 bytes. With a null or missing cacheFile no cache is set,
        // and the max-stale rewrite then has nothing to serve from.
        val maxCacheSize = (10 * 1024 * 1024).toLong()
        val cacheFile = cacheFile
        val cache = if (cacheFile != null && cacheFile.exists()) {
            Cache(cacheFile, maxCacheSize)
        } else {
            null
        }
        // Failed connections are not retried. The whole call, from connect to reading the body, is
        // limited to 6 seconds, after which execute throws.
        val okHttpClient = OkHttpClient.Builder()
            .cache(cache)
            .addInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR)
            .retryOnConnectionFailure(false)
            .callTimeout(6000, TimeUnit.MILLISECONDS)
            .build()
        val retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(baseUrl)
            .build()
        val apiService = retrofit.create(ApiService::class.java)
        map[baseUrl] = apiService
        return apiService
    }

    interface ApiService {
        @GET
        fun get(
            @HeaderMap headerMap: Map<String, String> = HashMap(),
            @Url() url: String = "",
            @QueryMap params: Map<String, String> = HashMap()
        ): Call<ResponseBody>

        /**
         * The params map is sent as form fields in the request body.
         */
        @FormUrlEncoded
        @POST
        fun post(
            @HeaderMap headerMap: Map<String, String> = HashMap(),
            @Url() url: String = "",
            @FieldMap params: Map<String, String> = HashMap()
        ): Call<ResponseBody>

        /**
         * The body is sent as given, and params become query parameters.
         */
        @POST()
        fun postBody(
            @HeaderMap headerMap: Map<String, String> = HashMap(),
            @Url() url: String = "",
            @Body requestBody: RequestBody,
            @QueryMap params: Map<String, String> = HashMap()
        ): Call<ResponseBody>
    }

    /**
     * The paths value is resolved against baseUrl as the request URL.
     */
    suspend fun get(
        baseUrl: String,
        paths: String = "",
        headerMap: Map<String, String> = HashMap(),
        params: Map<String, String> = HashMap()
    ): Response<ResponseBody> {
        return apiService(baseUrl).get(headerMap, paths, params).toResponse()
    }

    suspend fun post(
        baseUrl: String,
        paths: String = "",
        headerMap: Map<String, String> = HashMap(),
        params: Map<String, String> = HashMap()
    ): Response<ResponseBody> {
        return apiService(baseUrl).post(headerMap, paths, params).toResponse()
    }

    suspend fun postBody(
        baseUrl: String,
        paths: String = "",
        headerMap: Map<String, String> = HashMap(),
        requestBody: RequestBody,
        params: Map<String, String> = HashMap()
    ): Response<ResponseBody> {
        return apiService(baseUrl).postBody(headerMap, paths, requestBody, params).toResponse()
    }

    // Executes the call synchronously; cancelling the coroutine cancels the call.
    suspend fun Call<ResponseBody>.toResponse(): Response<ResponseBody> = suspendCancellableCoroutine {
        // Cancelling the OkHttp call makes a blocked execute stop by throwing, so the thread is
        // freed.
        it.invokeOnCancellation {
            if (!isCanceled) {
                cancel()
            }
        }
        try {
            // Blocks the calling thread until the response arrives. A non-2xx status still returns
            // a Response rather than throwing.
            val response = execute()
            // Once the coroutine is cancelled, the result or error is dropped.
            if (it.isCancelled.not()) {
                it.resume(response)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (it.isCancelled.not()) {
                it.resumeWithException(e)
            }
        }
    }
}
