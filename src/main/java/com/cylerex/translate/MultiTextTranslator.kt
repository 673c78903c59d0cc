/*
 * Sends several texts in one signed request through a suspending Retrofit call. Builder collects
 * languages, texts and credentials and build checks them. execute adds a seconds timestamp, a
 * random four-letter nonce and an MD5 signature over key, target, time, secret and nonce, then
 * posts. The reply is turned into a Result that keeps the inputs beside the translations and the
 * server code. The Retrofit service and the random source sit in the companion, so every instance
 * shares them.
 */
package com.cylerex.translate

import androidx.annotation.Keep
import okhttp3.OkHttpClient
import org.apache.commons.codec.digest.DigestUtils
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

/**
 * Translates several texts in one request to the server HiTranslator uses, signed the same way.
 */
@Keep
class MultiTextTranslator private constructor(
    private val sourceLanguage: String?,//null:自动识别语言
    private val targetLanguage: String,
    private val texts: ArrayList<String>,
    private val appKey: String,
    private val secret: String
) {
    /**
     * The reply's nested result; texts stays null when the server sends none.
     */
    data class Texts(
        var texts: List<String>? = null
    )

    /**
     * All fields have defaults, so Gson leaves a missing code as 0 and missing message or result
     * as null.
     */
    data class TransResult(
        var code: Int = 0,
        var message: String? = null,
        var result: Texts? = null
    )

    /**
     * translations are in the order of texts; state is the server's code, 1000 on success.
     */
    data class Result(
        val sourceLanguage: String?,
        val targetLanguage: String,
        val texts: List<String>,
        val translations: List<String> = emptyList(),
        val msg: String? = null,
        val state: Int = 0,
        val isSuccess: Boolean = (state == 1000)
    )

    /**
     * Suspends until the reply arrives; a non-2xx reply or a network error is thrown by the
     * Retrofit call instead of becoming a Result.
     */
    suspend fun execute(): Result {
        // Seconds, signed as appKey&to&timestamp&secret&nonce.
        val timestamp = System.currentTimeMillis() / 1000
        /**
         * Four lowercase letters from the shared SecureRandom, for example qkex, so two requests
         * in the same second still sign differently.
         */
        val nonce = (1..4).map { ('a'..'z').random(random) }.joinToString("")
        /**
         * Example: key k, target de, time 100, secret s, nonce abcd hash k&de&100&s&abcd; the
         * source language and the texts are not part of the signature.
         */
        val sig = DigestUtils.md5Hex("$appKey&$targetLanguage&$timestamp&$secret&$nonce")
        val transRequest = HashMap<String, Any>().apply {
            put("texts", texts)
            put("timestamp", timestamp)
            put("sig", sig)
            sourceLanguage?.let { put("from", it) }
            put("to", targetLanguage)
            put("app_key", appKey)
            put("nonce", nonce)
        }
        val result = apiService.translate(transRequest)
        /**
         * A missing result or texts gives an empty translations list, while isSuccess still
         * follows only the code.
         */
        return Result(
            sourceLanguage,
            targetLanguage,
            texts,
            result.result?.texts ?: emptyList(),
            result.message,
            result.code
        )
    }

    @Keep
    interface ApiService {
        @POST("/v2/translate/texts")
        suspend fun translate(@Body transRequest: Map<String, @JvmSuppressWildcards Any>): TransResult
    }

    companion object {
        private const val BASE_URL = "https://lang-service.example"
        /**
         * One SecureRandom for all instances, used only for the nonce.
         */
        private val random = SecureRandom().asKotlinRandom()

        /**
         * Built on the first execute and reused by every instance.
         */
        private val apiService: ApiService by lazy {
            Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient())
                .build()
                .create(ApiService::class.java)
        }
    }

    /**
     * Mutable collector; each setter returns the same Builder so calls chain, and build can run
     * more than once.
     */
    class Builder {
        private var sourceLanguage: String? = null
        private var targetLanguage: String? = null
        /**
         * Kept by reference and passed on as is, so changing the list before execute changes what
         * is sent.
         */
        private var texts: ArrayList<String>? = null
        private var appKey: String? = null
        private var secret: String? = null

        fun setSourceLanguage(sourceLanguage: String?): Builder = apply { this.sourceLanguage = sourceLanguage }

        fun setTargetLanguage(targetLanguage: String): Builder = apply { this.targetLanguage = targetLanguage }

        fun setTexts(texts: ArrayList<String>): Builder = apply { this.texts = texts }

        fun setAppKey(appKey: String): Builder = apply { this.appKey = appKey }

        fun setSecret(secret: String): Builder = apply { this.secret = secret }

        /**
         * Every value except sourceLanguage is required; a missing one throws.
         */
        fun build(): MultiTextTranslator = MultiTextTranslator(
            sourceLanguage,
            targetLanguage ?: throw NullPointerException("targetLanguage can`t null."),
            texts ?: throw NullPointerException("texts can`t null."),
            appKey ?: throw NullPointerException("key can`t null."),
            secret ?: throw NullPointerException("secret can`t null.")
        )
    }
}
