/*
 * Sends HTTP requests through Retrofit and returns each as an RxJava Flowable that emits a single
 * response. The first request for a base URL builds one OkHttp client and Retrofit service under a
 * lock and keeps it for reuse. The disk cache is chosen at that moment, so cacheFile must be set
 * before the first request to a base URL for that URL's client to use it. An interceptor lets
 * cached answers be used however old they are.
 */
package com.cylerex.tengine.request

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.io.File
import java.util.HashMap
import java.util.concurrent.TimeUnit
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
     * Plain HashMap, read and written only under apiService's lock.
     */
    private val map: HashMap<String, ApiService> = hashMapOf()

    /**
     * Used only when a service is first built, and only if the directory already exists. Changing
     * it later does not affect services that were built before.
     */
    var cacheFile: File? = null

    @Synchronized
    private fun apiService(baseUrl: String): ApiService {
        // Because the method is synchronized, two threads asking for the same base URL receive one
        // shared instance.
        if (map.containsKey(baseUrl)) return map[baseUrl]!!

        // 10 * 1024 * 1024 = 10,485,760 bytes of disk cache.
        val maxCacheSize = 10 * 1024 * 1024L
        val cache = cacheFile?.takeIf { it.exists() }?.let { Cache(it, maxCacheSize) }

        // Failed connections are not retried, and each call, including reading its body, must
        // finish within 6 seconds.
        val okHttpClient = OkHttpClient.Builder()
            .cache(cache)
            .addInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR)
            .retryOnConnectionFailure(false)
            .callTimeout(6000, TimeUnit.MILLISECONDS)
            .build()
        // Retrofit rejects a base URL whose path does not end in "/", and that exception reaches
        // the caller of get, post or postBody.
        val retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(baseUrl)
            .build()
        val apiService = retrofit.create(ApiService::class.java)
        map[baseUrl] = apiService
        return apiService
    }

    private val REWRITE_CACHE_CONTROL_INTERCEPTOR = { chain: Interceptor.Chain ->
        val request = chain.request()
        val newRequest = request.newBuilder()
            .cacheControl(CacheControl.Builder().maxStale(365, TimeUnit.DAYS).build())
            .build()

        val originalResponse = chain.proceed(newRequest)
        val cacheControl = newRequest.cacheControl.toString()
        originalResponse.newBuilder()
            .header("Cache-Control", cacheControl)
            .removeHeader("Pragma")
            .build()
    }


    fun get(
        baseUrl: String,
        paths: String = "",
        headerMap: Map<String, String> = hashMapOf(),
        params: Map<String, String> = hashMapOf(),
    ): Flowable<Response<ResponseBody>> =
        toFlow(apiService(baseUrl).get(headerMap, paths, params))

    fun post(
        baseUrl: String,
        paths: String = "",
        headerMap: Map<String, String> = hashMapOf(),
        params: Map<String, String> = hashMapOf(),
    ): Flowable<Response<ResponseBody>> =
        toFlow(apiService(baseUrl).post(headerMap, paths, params))

    fun postBody(
        baseUrl: String,
        paths: String = "",
        headerMap: Map<String, String> = hashMapOf(),
        requestBody: RequestBody,
        params: Map<String, String> = hashMapOf(),
    ): Flowable<Response<ResponseBody>> =
        toFlow(apiService(baseUrl).postBody(headerMap, paths, requestBody, params))

    /**
     * The call runs synchronously on whichever thread subscribes. HTTP error statuses still arrive
     * through onNext as a Response, and only I/O or setup failures go to onError. After an error,
     * the onComplete in finally is ignored because the emitter has already terminated. Cancelling
     * the subscription cancels the HTTP call.
     */
    private fun toFlow(call: Call<ResponseBody>): Flowable<Response<ResponseBody>> =
        Flowable.create<Response<ResponseBody>>({ emitter ->
            try {
                emitter.setCancellable { if (!call.isCanceled) call.cancel() }
                val response: Response<ResponseBody> = call.execute()
                if (!emitter.isCancelled) emitter.onNext(response)
            } catch (e: Exception) {
                e.printStackTrace()
                if (!emitter.isCancelled) emitter.tryOnError(e)
            } finally {
                if (!emitter.isCancelled) emitter.onComplete()
            }
        }, BackpressureStrategy.LATEST)

    interface ApiService {
        @GET
        fun get(
            @HeaderMap headerMap: Map<String, String> = hashMapOf(),
            @Url url: String = "",
            @QueryMap params: Map<String, String> = hashMapOf(),
        ): Call<ResponseBody>

        // Sends params as form-encoded body fields, whereas get and postBody send them as query
        // parameters.
        @FormUrlEncoded
        @POST
        fun post(
            @HeaderMap headerMap: Map<String, String> = hashMapOf(),
            @Url url: String = "",
            @FieldMap params: Map<String, String> = hashMapOf(),
        ): Call<ResponseBody>

        @POST
        fun postBody(
            @HeaderMap headerMap: Map<String, String> = hashMapOf(),
            @Url url: String = "",
            @Body requestBody: RequestBody,
            @QueryMap params: Map<String, String> = hashMapOf(),
        ): Call<ResponseBody>
    }
}
