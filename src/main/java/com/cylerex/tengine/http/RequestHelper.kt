/*
 * Wraps Retrofit calls into RxJava Flowables for GET, form-encoded POST and raw-body POST
 * requests. Each public method gets the ApiService for its base URL, builds a Call and passes it
 * to toFlow, which runs the call when subscribed and emits the single Response. Every client built
 * here shares the cache-rewriting interceptor and, if cacheFile points to an existing file, a disk
 * cache. Set cacheFile before the first request to a base URL, because that client is built once
 * and then reused.
 */
package com.cylerex.tengine.http

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Cancellable
import java.io.File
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
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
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
     * Read only when a base URL's client is first built, so a later change has no effect on
     * clients already in the map.
     */
    var cacheFile: File?=null

    // Lets cached responses be served up to a year stale and drops the Pragma header.
    private val REWRITE_CACHE_CONTROL_INTERCEPTOR =
        { chain: Interceptor.Chain ->
            val request = chain.request().newBuilder()
                .cacheControl(
                    CacheControl.Builder()
                        .maxStale(365, TimeUnit.DAYS)
                        .build()
                ).build()
            val originalResponse = chain.proceed(request)
            originalResponse.newBuilder()
                .header("Cache-Control", request.cacheControl.toString())
                .removeHeader("Pragma").build()
        }


    interface ApiService{
        @GET
        fun get(@HeaderMap headerMap: Map<String,String>  = HashMap(),
                @Url url:String = "",
                @QueryMap params: Map<String,String> = HashMap()
        ) : Call<ResponseBody>

        @POST
        @FormUrlEncoded
        fun post(@HeaderMap headerMap: Map<String,String> = HashMap(),
                 @Url url:String = "",
                 @FieldMap params: Map<String,String> = HashMap()
        ) : Call<ResponseBody>

        @POST
        fun postBody(@HeaderMap headerMap: Map<String,String> = HashMap(),
                 @Url url:String = "",
                 @Body requestBody: RequestBody,
                 @QueryMap params: Map<String,String> = HashMap()
        ) : Call<ResponseBody>
    }
    private val map = HashMap<String,ApiService>()
    /**
     * Caches one ApiService per base URL, so later calls with the same baseUrl reuse the first
     * client and its settings. Synchronized, as the HashMap is not.
     */
    @Synchronized
    private fun apiService(baseUrl:String) : ApiService{
        if(map.containsKey(baseUrl)){
            return map.get(baseUrl)!!
        }
        // 10 * 1024 * 1024 = 10,485,760 bytes.
        val cacheSize = 10 * 1024 * 1024L
        val cache : Cache?

        if(cacheFile != null && cacheFile?.exists()!!){
            cache = Cache(cacheFile!!, cacheSize)
        }else{
            cache = null
        }
        // Retries on connection failure are off, and a whole call fails once it runs past 6000 ms.
        val client = OkHttpClient.Builder()
            .cache(cache)
            .addInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR)
            .retryOnConnectionFailure(false)
            .callTimeout( 6 * 1000L , TimeUnit.MILLISECONDS)
            .build();
        val retrofit = Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        map[baseUrl] = retrofit.create(ApiService::class.java)
        return map[baseUrl]!!

    }

    /**
     * Retrofit resolves paths against baseUrl to get the request URL.
     */
    fun get(baseUrl:String, paths:String = "", headerMap:Map<String, String> = HashMap<String,String>(), params:Map<String, String> = HashMap<String,String>()): Flowable<Response<ResponseBody>> {
        return  toFlow(apiService(baseUrl) .get(headerMap, paths,params))
    }

    fun post(baseUrl:String, paths:String = "", headerMap:Map<String, String> = HashMap<String,String>(), params:Map<String, String> = HashMap<String,String>()): Flowable<Response<ResponseBody>> {
        return  toFlow(apiService(baseUrl) .post(headerMap, paths,params))
    }

    /**
     * Unlike post, the body is sent exactly as given and params go into the query string.
     */
    fun postBody(baseUrl:String, paths:String = "", headerMap:Map<String, String> = HashMap<String,String>(),requestBody:RequestBody, params:Map<String, String> = HashMap<String,String>()): Flowable<Response<ResponseBody>> {
        return  toFlow(apiService(baseUrl) .postBody(headerMap, paths,requestBody,params))
    }


    /**
     * call.execute blocks the subscribing thread, and a Call runs only once, so each returned
     * Flowable supports a single subscription.
     */
    private fun toFlow(call: Call<ResponseBody>): Flowable<Response<ResponseBody>> {
        return Flowable.create(FlowableOnSubscribe { emitter: FlowableEmitter<Response<ResponseBody>> ->
            try {
                // Registered before execute, so disposing mid-request cancels the Call and execute
                // then throws into the catch below.
                emitter.setCancellable(Cancellable {
                    if (!call.isCanceled) call.cancel();
                })
                // Non-2xx responses are emitted as normal items, not errors.
                val rawResponse: Response<ResponseBody> = call.execute()
                if (!emitter.isCancelled) {
                    emitter.onNext(rawResponse)
                }
            }catch (e:Exception){
                e.printStackTrace()
                if (!emitter.isCancelled) {
                    // tryOnError stops the error from reaching the global RxJava handler once
                    // downstream has gone.
                    emitter.tryOnError(e)
                }
                return@FlowableOnSubscribe
            }finally {
                // This also runs after the return in the catch, but after tryOnError the emitter
                // reports cancelled, so no completion follows an error.
                if (!emitter.isCancelled) {
                    emitter.onComplete()
                }
            }

        }, BackpressureStrategy.LATEST)
    }
}
