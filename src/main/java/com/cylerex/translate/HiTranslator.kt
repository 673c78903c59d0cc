/*
 * Translates one text into a target language through an HTTP JSON service, answering from a local
 * translation store before going to the network. Builder gathers the required values and creates
 * the translator. On a store miss, execute() signs the request with a seconds timestamp, a random
 * nonce and an MD5 signature, posts it through a lazily built Retrofit service, maps the reply to
 * Result and stores any non-empty translation. connect() sends the same signed fields over
 * HttpURLConnection and parses the reply with org.json instead. The OkHttp disk cache is held in
 * the companion object, so every instance shares it.
 */
package com.cylerex.translate

import android.text.TextUtils
import android.util.Log
import androidx.annotation.Keep
import com.cylerex.tengine.store.readTranslation
import com.cylerex.tengine.store.storeTranslation
import com.cylerex.translate.kv.currentApplication
import com.cylerex.translator.link.DEBUG
import kotlinx.coroutines.runBlocking
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.apache.commons.codec.binary.Hex
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * One instance holds the values for translating one text, and the private constructor means it can
 * only be made through Builder. A null sourceLanguage leaves the "from" field out of both request
 * paths.
 */
@Keep
class HiTranslator private constructor(
    private val sourceLanguage: String?,//null:自动识别语言
    private val targetLanguage: String,
    private val text: String,
    private val appKey: String,
    private val secret: String
) {
    /**
     * Gson fills this from the reply's "result" object; text stays null when the reply has no
     * translation.
     */
    data class ResultV2 (
        var text: String ?= null
    )

    /**
     * Body of the /v2/translate reply. execute() copies code and message into Result.valueCode and
     * valueMessage; result is null when the reply lacks that object.
     */
    data class TransResult (
        var code: Int = 0,
        var message: String = "",
        var result: ResultV2 ?= null
    )

    /**
     * Built on first use, which is the first execute() call that misses the store, and then reused
     * by this instance only. Both branches use the same base URL, Gson converter and shared cache.
     */
    private val apiService: ApiService by lazy {
        /**
         * The debug client adds full HTTP logging and installs an explicit socket factory built
         * from the platform's default trust manager.
         */
        if (DEBUG) {
            // platform default certificate validation
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the system's default trust store.
            trustManagerFactory.init(null as KeyStore?)
            // Only the first trust manager is used; the cast throws ClassCastException if it is
            // not an X509TrustManager.
            val trustManager = trustManagerFactory.trustManagers[0] as X509TrustManager
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            val socketFactory = sslContext.socketFactory
            // Level.BODY writes request and response headers and bodies, including every signed
            // field, to logcat through HttpLogger.
            val logInterceptor = HttpLoggingInterceptor(HttpLogger())
            logInterceptor.level = HttpLoggingInterceptor.Level.BODY

            Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(
                    OkHttpClient.Builder()
                        .cache(provideCache())
                        .addNetworkInterceptor(logInterceptor)
                        .sslSocketFactory(socketFactory, trustManager)
                        .build()
                )
                .build()
                .create(ApiService::class.java)
        } else {
            // The release client has no logging and keeps OkHttp's default TLS setup.
            Retrofit
                .Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(
                    OkHttpClient.Builder()
                        .cache(provideCache())
                        .build()
                )
                .build()
                .create(ApiService::class.java)
        }
    }

    /**
     * A 10 MiB OkHttp response cache (10 * 1024 * 1024 bytes) in the application's cache
     * directory, one for all instances; none outside an application.
     */
    private fun provideCache(): Cache? = cache

    /**
     * Forwards each OkHttp log line to Log.d under the tag "okhttp".
     */
    class HttpLogger : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            Log.d("okhttp", message)
        }
    }

    /**
     * isSuccess is computed from valueCode unless a caller passes it. For example, code 1000 gives
     * true, while code 0 (the default, also used when parserJson finds no code) gives false.
     */
    data class Result(
        val sourceLanguage: String?,
        val targetLanguage: String,
        val text: String,
        val translation: String?,
        val valueCode: Int = 0,
        val valueMessage: String ?= null,
        val isCache: Boolean = false,
        val isSuccess: Boolean = (valueCode == 1000)
    )

    /**
     * Blocks the calling thread until the store lookup and, on a miss, the network reply finish.
     * Network and HTTP errors raised by Retrofit propagate out of runBlocking, so no Result is
     * returned for them.
     */
    fun execute(): Result {
        var translateResult = readTranslation(sourceLanguage, targetLanguage, text)
        /**
         * TextUtils.isEmpty is true for both null and "", so either value counts as a miss.
         */
        if (!TextUtils.isEmpty(translateResult)) {
            // A store hit is reported with code 1000, so isSuccess is true, and with isCache true
            // and a null message.
            return Result(
                sourceLanguage,
                targetLanguage,
                text,
                translateResult,
                1000,
                isCache = true
            )
        }

        /**
         * The timestamp is in whole seconds; for example, 1700000000123 ms becomes 1700000000.
         */
        val timestamp = System.currentTimeMillis()/1000
        val nonce = generateNonce()
        /**
         * The same timestamp and nonce must also go into the body, since the signature is computed
         * over them.
         */
        val sig = generateSign(appKey, targetLanguage, timestamp, secret, nonce)
        val result = runBlocking {
            // Gson serializes this map as the JSON request object, with timestamp as a number.
            // "from" is added only when a source language was given.
            val transRequest = HashMap<String, Any>().apply {
                put("text", text)
                put("timestamp", timestamp)
                put("sig", sig)
                sourceLanguage?.let{
                    put("from", it)
                }
                put("to", targetLanguage)
                put("app_key", appKey)
                put("nonce", nonce)
            }

            // This is a suspend call, and runBlocking waits for it and returns its TransResult.
            apiService.translate(transRequest)
        }

        /**
         * valueMessage gets TransResult's default "" when the reply had no message.
         */
        val valueResult = Result(
            sourceLanguage,
            targetLanguage,
            text,
            result.result?.text,
            result.code,
            result.message
        )
        /**
         * Only non-empty translations are stored, so a failed reply leaves the store unchanged and
         * the next call goes to the network again. Because isEmpty has already ruled out null, the
         * !! that follows cannot throw.
         */
        if (!TextUtils.isEmpty(valueResult.translation)) {
            storeTranslation(sourceLanguage, targetLanguage, text, valueResult.translation!!)
        }
        return valueResult
    }

    /**
     * Sends the same signed fields with a 6 s connect timeout and an 8 s read timeout. It posts to
     * BASE_URL itself, with no path appended.
     */
    private fun connect(): Result {
        val url = URL(BASE_URL)
        val openConnection = url.openConnection() as HttpURLConnection
        openConnection.requestMethod = REQUEST_METHOD
        openConnection.setRequestProperty("content-type", CONTENT_TYPE)
        openConnection.connectTimeout = CONNECT_TIME_OUT
        openConnection.readTimeout = READ_TIME_OUT
        openConnection.defaultUseCaches = true
        // doOutput must be true before outputStream is requested, or no request body can be
        // written.
        openConnection.doOutput = true
        val outputStream = openConnection.outputStream
        writeOutputStream(outputStream)
        outputStream.close()

        // Getting the input stream reads the response; for an error status, HttpURLConnection
        // throws an IOException here.
        val inputStream = openConnection.inputStream
        val result = readInputStream(inputStream)

        inputStream.close()
        openConnection.disconnect()
        return result
    }

    /**
     * Each call makes a fresh timestamp and nonce, so the body and signature always match each
     * other.
     */
    private fun writeOutputStream(outputStream: OutputStream) {
        val timestamp = System.currentTimeMillis()/1000
        val nonce = generateNonce()
        val sig = generateSign(appKey, targetLanguage, timestamp, secret, nonce)
        val jsonObj = JSONObject().apply {
            put("app_key", appKey)
            put("to", targetLanguage)
            put("text", text)
            put("timestamp", timestamp)
            put("nonce", nonce)
            put("sig", sig)
            sourceLanguage?.let{
                put("from", it)
            }
        }
        val json = jsonObj.toString()
        // Kotlin's toByteArray() encodes as UTF-8, which matches the JSON content type set on the
        // connection.
        outputStream.write(json.toByteArray())
        outputStream.flush()
    }

    /**
     * Returns four letters, each drawn independently from a to z, giving 26^4 = 456,976 possible
     * nonces.
     */
    private fun generateNonce(): String {
        val charArray = arrayOf(
            'a',
            'b',
            'c',
            'd',
            'e',
            'f',
            'g',
            'h',
            'i',
            'j',
            'k',
            'l',
            'm',
            'n',
            'o',
            'p',
            'q',
            'r',
            's',
            't',
            'u',
            'v',
            'w',
            'x',
            'y',
            'z'
        )
        val random = SecureRandom()
        return String(charArrayOf(
            charArray[random.nextInt(charArray.size)],
            charArray[random.nextInt(charArray.size)],
            charArray[random.nextInt(charArray.size)],
            charArray[random.nextInt(charArray.size)]
        ))
    }

    private fun generateSign (
        appKey: String,
        targetLanguage: String,
        timestamp: Long,
        secret: String,
        nonce: String
    ): String{
        // Signature input is appKey&to&timestamp&secret&nonce in that fixed order, hex MD5 of the
        // joined string; the text and source language are not signed. Example:
        // "k&en&1700000000&s&abcd".
        return StringBuilder(appKey).append('&').append(targetLanguage).append('&').append(timestamp)
            .append('&').append(secret)
            .append('&').append(nonce).toString().md5()
    }

    /**
     * Hashes the UTF-8 bytes and returns 32 lowercase hex characters, since encodeHex uses
     * lowercase by default.
     */
    private fun String.md5(): String {
        val md5 = MessageDigest.getInstance("MD5").digest(toByteArray())
        return String(Hex.encodeHex(md5))
    }

    private fun readInputStream(inputStream: InputStream): Result {
        val result = String(inputStream.readBytes(), Charsets.UTF_8)
        return parserJson(result)
    }

    /**
     * A missing code gives 0, so isSuccess is false, and a missing message gives null. Input that
     * is not JSON, or a "result" object without "text", makes JSONObject throw a JSONException.
     */
    private fun parserJson(json: String): Result {
        val jsonObject = JSONObject(json)
        var valueCode = 0
        var valueMessage: String? = null
        var valueText: String? = null
        if (jsonObject.has("code")) {
            valueCode = jsonObject.getInt("code")
        }
        if (jsonObject.has("message")) {
            valueMessage = jsonObject.getString("message")
        }
        if (jsonObject.has("result")) {
            val valueResult = jsonObject.getJSONObject("result")
            valueText = valueResult.getString("text")
        }
        // The Result reuses this instance's request values alongside the parsed reply.
        return Result(sourceLanguage, targetLanguage, text, valueText, valueCode, valueMessage)
    }

    @Keep
    interface ApiService {
        /**
         * The leading slash makes the path resolve from the root of BASE_URL.
         */
        @POST("/v2/translate")
        suspend fun translate(@Body transRequest: Map<String, @JvmSuppressWildcards Any>): TransResult
    }

    companion object {
        private const val BASE_URL = "https://lang-service.example"

        /**
         * The cache is created once, in the "translate" folder under the application cache
         * directory, and stays null when currentApplication() returns null.
         */
        private val cache: Cache? by lazy {
            currentApplication()?.let { Cache(File(it.cacheDir, "translate"), 10 * 1024 * 1024L) }
        }

        private const val CONNECT_TIME_OUT = 6000
        private const val READ_TIME_OUT = 8000
        private const val REQUEST_METHOD = "POST"
        private const val CONTENT_TYPE = "application/json"

        /**
         * Maps the language codes a caller may use to the codes sent to the service, with "auto"
         * standing for detection. It is a mutable HashMap filled once when the companion object
         * loads.
         */
        val supportLanguageMap = HashMap<String, String>().apply {
            put("auto", "auto")// 自动识别语言
            put("af", "af")//阿非利堪斯语
            put("sq", "sq")//阿尔巴尼亚语
            put("am", "am")//阿姆哈拉语
            put("ar", "ar")//阿拉伯语
            put("hy", "hy")//亚美尼亚语
            put("az", "az")//阿塞拜疆语
            put("eu", "eu")//巴斯克语
            put("be", "be")//白俄罗斯语
            put("bn", "bn")//孟加拉语
            put("bs", "bs")//波斯尼亚语
            put("bg", "bg")//保加利亚语
            put("ca", "ca")//加泰罗尼亚语
            put("ceb", "ceb")//宿务语
            put("zh", "zh")//中文
            put("zh-TW", "zh-TW")//中文
            put("co", "co")//科西嘉岛语
            put("hr", "hr")//克罗地亚语
            put("cs", "cs")//捷克语
            put("da", "da")//丹麦语
            put("nl", "nl")//荷兰语
            put("en", "en") // English
            put("eo", "eo")//世界语
            put("et", "et")//爱沙尼亚语
            put("fi", "fi")//芬兰语
            put("fr", "fr")//法语
            put("fy", "fy")//弗里西语
            put("gl", "gl")//加利西亚语
            put("ka", "ka")//格鲁吉亚语
            put("de", "de")//德语
            put("el", "el")//希腊语
            put("gu", "gu")//古吉拉特语
            put("ht", "ht")//海地克里奥尔语
            put("ha", "ha")//豪撒语
            put("haw", "haw")//夏威夷语
            put("he", "he")//希伯来语
            put("hi", "hi")//印地语
            put("hmn", "hmn")//苗族
            put("hu", "hu")//匈牙利语
            put("is", "is")//冰岛语
            put("ig", "ig")//伊博语
            put("id", "id")//印度尼西亚语
            put("ga", "ga")//爱尔兰语
            put("it", "it")//意大利语
            put("ja", "ja")//日语
            put("jv", "jv")//爪哇
            put("kn", "kn")//卡纳达语
            put("kk", "kk")//哈萨克语
            put("km", "km")//高棉语
            put("rw", "rw")//卢旺达语
            put("ko", "ko")//韩语
            put("ku", "ku")//库尔德语
            put("ky", "ky")//吉尔吉斯语
            put("lo", "lo")//老挝语
            put("la", "la")//拉丁语
            put("lv", "lv")//拉脱维亚语
            put("lt", "lt")//立陶宛语
            put("lb", "lb")//卢森堡语
            put("mk", "mk")//马其顿语
            put("mg", "mg")//马尔加什语
            put("ms", "ms")//马来语
            put("ml", "ml")//马来亚拉姆语
            put("mt", "mt")//马耳他语
            put("mi", "mi")//毛利语
            put("mr", "mr")//马拉地语
            put("mn", "mn")//蒙古语
            put("my", "my")//缅甸语
            put("ne", "ne")//尼泊尔语
            put("no", "no")//挪威语
            put("ny", "ny")//齐切瓦语
            put("or", "or")//奥里亚语
            put("ps", "ps")//普什图语
            put("fa", "fa")//波斯语
            put("pl", "pl")//波兰语
            put("pt", "pt")//葡萄牙语
            put("pa", "pa")//旁遮普语
            put("ro", "ro")//罗马尼亚语
            put("ru", "ru")//俄语
            put("sm", "sm")//萨摩亚语
            put("gd", "gd")//苏格兰盖尔语
            put("sr", "sr")//塞尔维亚语
            put("st", "st")//塞索托语
            put("sn", "sn")//绍纳语
            put("sd", "sd")//信德语
            put("si", "si")//僧伽罗语
            put("sk", "sk")//斯洛伐克语
            put("sl", "sl")//斯洛文尼亚语
            put("so", "so")//索马里语
            put("es", "es")//西班牙语
            put("su", "su")//巽他语
            put("sw", "sw")//斯瓦希里语
            put("sv", "sv")//瑞典语
            put("tl", "tl")//塔加路语/菲律宾语
            // "fil" is the only key whose value differs from the key; it is sent to the service as
            // "tl".
            put("fil", "tl")//塔加路语/菲律宾语
            put("tg", "tg")//塔吉克斯坦语
            put("ta", "ta")//泰米尔语
            put("tt", "tt")//鞑靼语
            put("te", "te")//泰卢固语
            put("th", "th")//泰语
            put("tr", "tr")//土耳其语
            put("tk", "tk")//土库曼语
            put("uk", "uk")//乌克兰语
            put("ur", "ur")//乌尔都语
            put("ug", "ug")//维吾尔语
            put("uz", "uz")//乌兹别克语
            put("vi", "vi")//越南语
            put("cy", "cy")//威尔士语
            put("xh", "xh")//科萨语
            put("yi", "yi")//意第绪语
            put("yo", "yo")//约鲁巴语
            put("zu", "zu")//祖鲁语
        }
    }

    /**
     * Setters return this so calls can be chained. build() checks that every required value is
     * present, but empty strings pass.
     */
    class Builder {
        // optional values
        private var sourceLanguage: String? = null
        // required values
        private var targetLanguage: String? = null
        private var text: String? = null
        private var appKey: String? = null
        private var secret: String? = null

        /**
         * Passing null restores automatic detection, which means the "from" field is left out.
         */
        fun setSourceLanguage(sourceLanguage: String?): Builder {
            this.sourceLanguage = sourceLanguage
            return this
        }

        fun setTargetLanguage(targetLanguage: String): Builder {
            this.targetLanguage = targetLanguage
            return this
        }

        fun setText(text: String): Builder {
            this.text = text
            return this
        }

        fun setAppKey(appKey: String): Builder {
            this.appKey = appKey
            return this
        }

        fun setSecret(secret: String): Builder {
            this.secret = secret
            return this
        }

        fun build(): HiTranslator {
            // The checks run in the order targetLanguage, text, appKey, secret, and the first
            // missing value throws a NullPointerException that names it.
            val targetLanguage = targetLanguage ?: throw NullPointerException("targetLanguage can`t null.")
            val text = text ?: throw NullPointerException("text can`t null.")
            val key = appKey ?: throw NullPointerException("key can`t null.")
            val secret = secret ?: throw NullPointerException("secret can`t null.")
            return HiTranslator(sourceLanguage, targetLanguage, text, key, secret)
        }
    }
}
