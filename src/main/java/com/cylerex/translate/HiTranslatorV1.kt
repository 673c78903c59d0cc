/*
 * Translates one piece of text through a JSON-over-HTTP service and keeps a local cache of the
 * results. Builder gathers the languages, text and key and rejects missing required values.
 * execute() looks in the cache first. On a miss, connect() posts a JSON body, reads the reply and
 * has parserJson() turn it into a Result. Any non-empty translation is then stored for later
 * calls.
 */
package com.cylerex.translate

import android.content.Context
import android.text.TextUtils
import com.cylerex.tengine.store.readTranslation
import com.cylerex.tengine.store.storeTranslation
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from Builder.build(), which has already
 * checked the required fields.
 */
class HiTranslatorV1 private constructor(
    private val context: Context,
    private val sourceLanguage: String?,
    private val targetLanguage: String,
    private val text: String,
    private val key: String
) {

    /**
     * isSuccess is computed once from valueCode. For example, 1000 gives true, while a reply
     * without "code" keeps the default 0 and gives false.
     */
    data class Result(
        val sourceLanguage: String?,
        val targetLanguage: String,
        val text: String,
        val translation: String?,
        val valueCode: Int = 0,
        val valueMessage: String? = null,
        val isCache: Boolean = false,
        val isSuccess: Boolean = valueCode == 1000
    )

    class Builder(private val context: Context) {
        private var sourceLanguage: String? = null
        private var targetLanguage: String? = null
        private var text: String? = null
        private var key: String? = null

        fun setSourceLanguage(sourceLanguage: String): Builder {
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

        fun setKey(key: String): Builder {
            this.key = key
            return this
        }

        /**
         * A missing target language, text or key throws NullPointerException here. sourceLanguage
         * may stay null, in which case the request leaves out "from".
         */
        fun build(): HiTranslatorV1 {
            return HiTranslatorV1(
                context,
                sourceLanguage,
                targetLanguage ?: throw NullPointerException("targetLanguage can`t null."),
                text ?: throw NullPointerException("text can`t null."),
                key ?: throw NullPointerException("key can`t null.")
            )
        }
    }

    companion object {
        private const val BASE_URL = "https://api.translator.example/v1/translate"
        private const val REQUEST_METHOD = "POST"
        private const val CONTENT_TYPE = "application/json"
        /**
         * These values are in milliseconds, so 6 * 1000 gives 6000 ms for both the connect and
         * read timeouts.
         */
        private const val CONNECT_TIME_OUT = 6 * 1000
        private const val READ_TIME_OUT = 6 * 1000
        private const val PREFER_TRANSLATOR = "prefer_translator_data"
    }

    /**
     * A cache miss blocks on network I/O, so on Android this must run off the main thread. Cache
     * hits return code 1000 with isCache set, so they count as successes.
     */
    fun execute(): Result {
        val translation = readTranslation(sourceLanguage, targetLanguage, text)
        if (!TextUtils.isEmpty(translation)) {
            return Result(sourceLanguage, targetLanguage, text, translation, 1000, isCache = true)
        }
        val result = connect()
        // Only the translation being non-empty is checked before storing; the response code is
        // not.
        if (!TextUtils.isEmpty(result.translation)) {
            storeTranslation(sourceLanguage, targetLanguage, text, result.translation!!)
        }
        return result
    }

    private fun connect(): Result {
        val url = URL(BASE_URL)
        val urlConnection = url.openConnection() as HttpURLConnection
        urlConnection.requestMethod = REQUEST_METHOD
        urlConnection.setRequestProperty("content-type", CONTENT_TYPE)
        urlConnection.connectTimeout = CONNECT_TIME_OUT
        urlConnection.readTimeout = READ_TIME_OUT
        urlConnection.defaultUseCaches = true
        urlConnection.doOutput = true
        // Opening the output stream starts the request, so the properties above must be set before
        // this line.
        val outputStream = urlConnection.outputStream
        //输出流
        writeOutputStream(outputStream)
        outputStream.close()
        //输入流
        try {
            // HttpURLConnection throws IOException here for error HTTP statuses, and that
            // exception leaves execute(). The finally block still disconnects.
            val inputStream = urlConnection.inputStream
            return inputStream.use { readInputStream(it) }
        } finally {
            urlConnection.disconnect()
        }
    }

    private fun writeOutputStream(outputStream: OutputStream) {
        val jsonObj = JSONObject()
        jsonObj.put("to", targetLanguage)
        jsonObj.put("text", text)
        jsonObj.put("k", key)
        sourceLanguage?.let {
            jsonObj.put("from", it)
        }
        val jsonString: String = jsonObj.toString()
        // Kotlin's toByteArray() encodes as UTF-8.
        val data = jsonString.toByteArray()
        outputStream.write(data)
        outputStream.flush()
    }

    private fun readInputStream(inputStream: InputStream): Result {
        val bytes = inputStream.readBytes()
        // This decodes with the platform default charset, which is UTF-8 on Android.
        val jsonString = String(bytes)
        return parserJson(jsonString)
    }

    private fun parserJson(jsonString: String): Result {
        val jsonObject = JSONObject(jsonString)
        val keyCode = "code"
        val keyMessage = "message"
        val keyResult = "result"
        val keyText = "text"
        var valueCode = 0
        var valueMessage: String? = null
        var valueText: String? = null
        // Each key is optional and keeps its default when absent. For example,
        // {"code":1000,"result":{"text":"Hola"}} gives translation "Hola" with isSuccess true. A
        // "result" object without "text" throws JSONException.
        if (jsonObject.has(keyCode)) {
            valueCode = jsonObject.getInt(keyCode)
        }
        if (jsonObject.has(keyMessage)) {
            valueMessage = jsonObject.getString(keyMessage)
        }
        if (jsonObject.has(keyResult)) {
            val valueResult = jsonObject.getJSONObject(keyResult)
            valueText = valueResult.getString(keyText)
        }
        return Result(sourceLanguage, targetLanguage, text, valueText, valueCode, valueMessage)
    }

    private fun zip() {
    }


}
