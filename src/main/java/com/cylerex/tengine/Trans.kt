/*
 * Represents one translation request: source language, target language and text, plus the Result
 * an engine attaches. Each request keeps a timestamped log buffer and a map of text pieces, which
 * postText uses to join translated pieces back into whole strings. The companion repeats the base
 * status codes and holds event names and Intent extra keys. Equality and hashing use only from, to
 * and text, so requests with equal fields match whatever result they carry.
 */
package com.cylerex.tengine

import android.content.Intent
import androidx.annotation.Keep
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Objects
import java.util.regex.Pattern

/**
 * The from field is mutable and defaults to auto; to and text are fixed at construction.
 */
@Keep
data class Trans(
    var from: String = "auto", val to: String, val text: String
) {
    companion object {
        const val SUCCESS: Int = 0

        /**
         * 网络超时
         */
        const val ERROR_NETWORK_TIMEOUT: Int = 1

        /**
         * 网络出错
         */
        const val ERROR_NETWORK: Int = 2

        /**
         * 服务器出错
         */
        const val ERROR_SERVER: Int = 3

        /**
         * 其他异常
         */
        const val ERROR_OTHER: Int = 4


        /**
         * Event names passed to appendEvent as the event id.
         */
        const val EVENT_ENTER = "Trans_enter"
        const val EVENT_EXIT_SUCCESS = "Trans_exit_success"
        const val EVENT_EXIT_FAILURE = "Trans_exit_failure"
        const val EVENT_EXIT_THROWABLE = "Trans_exit_throwable"
        const val EVENT_CACHE = "Trans_cache"
        const val EVENT_TRANS_ULTIMATE_SUCCESS = "Trans_ultimate_success"
        const val EVENT_TRANS_ULTIMATE_FAIL = "Trans_ultimate_fail"
        const val EVENT_ONLINE_TRANSLATE_START = "Trans_online_translate_start"

        /** 本地翻译成功*/
        const val EVENT_OFFLINE_TRANSLATE_SUCCESS = "Trans_offline_translate_success"
        const val EVENT_OFFLINE_TRANSLATE_FAILURE = "Trans_offline_translate_failure"
        const val EVENT_TRANS_SUCCESS_FROM_GOOGLE_FREE = "Trans_google_free_success"
        const val EVENT_TRANS_FAIL_FROM_GOOGLE_FREE = "Trans_google_free_fail"
        const val EVENT_TRANS_SUCCESS_FROM_GOOGLE_CHARGE = "Trans_google_charge_success"
        const val EVENT_TRANS_FAIL_FROM_GOOGLE_CHARGE = "Trans_google_charge_fail"
        const val EVENT_TRANS_SUCCESS_FROM_MICROSOFT_FREE = "Trans_microsoft_free_success"
        const val EVENT_TRANS_FAIL_FROM_MICROSOFT_FREE = "Trans_microsoft_free_fail"
        const val EVENT_TRANS_SUCCESS_FROM_MICROSOFT_CHARGE = "Trans_microsoft_charge_success"
        const val EVENT_TRANS_FAIL_FROM_MICROSOFT_CHARGE = "Trans_microsoft_charge_fail"
        const val EVENT_TRANS_SUCCESS_FROM_SERVER = "Trans_server_success"
        const val EVENT_TRANS_FAIL_FROM_SERVER = "Trans_server_fail"
        const val EVENT_TRANS_SUCCESS_FROM_YANDEX = "Trans_yandex_success"
        const val EVENT_TRANS_FAIL_FROM_YANDEX = "Trans_yandex_fail"
        /**
         * Intent action and extra keys used by appendEvent.
         */
        const val ACTION_DATA_TRANS = "ACTION_DATA_TRANS"
        const val EXTRA_EVENT_ID = "EXTRA_EVENT_ID"
        const val EXTRA_EVENT_PARAMS = "EXTRA_EVENT_PARAMS"
    }


    /**
     * Outcome of one translation attempt. code is one of the companion status codes, and source
     * defaults to UNKNOWN from the TranslateSource constants.
     */
    data class Result(
        /**
         * 错误码
         */
        val code: Int = SUCCESS,
        /**
         * 翻译结果
         */
        val translation: String? = null,
        /**
         * 错误文本
         */
        val errorMessage: String? = null,
        /**
         * 原文本的语言
         */
        val detectLang: String? = null,
        /**
         * 是否是缓存
         */
        var isCached: Boolean = false,
        /**
         * 来源 see [TranslateSource]
         */
        val source: String = UNKNOWN,
    ) {
        /**
         * Calls Any.toString, so the output is the identity string rather than the data class
         * field listing.
         */
        override fun toString(): String = super.toString()
    }

    /**
     * Set by the engine that answered.
     */
    var result: Result? = null

    /**
     * Starts at 0; it can only be changed from inside this class.
     */
    var id = 0
        private set

    /**
     * Accumulates entries from appendLog; read back through logs().
     */
    private val logs = StringBuilder()

    // start index in the translation list -> number of pieces
    private val catMap = hashMapOf<Int, Int>()

    /**
     * Lazy, so the formatter is built only on the first appendLog call.
     */
    private val simpleFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
    }

    /**
     * Each entry is a header line with the current time between triple asterisks, followed by the
     * message; both lines end in a newline.
     */
    fun appendLog(message: String) {
        logs.append("***").append(simpleFormat.format(Date())).append("***").append('\n')
            .append(message).append('\n')
    }

    fun logs(): String = logs.toString()


    /**
     * Puts the event id and optional params into an Intent for ACTION_DATA_TRANS under the EXTRA_
     * keys. Any exception is printed rather than thrown.
     */
    fun appendEvent(eventId: String, params: HashMap<String, String>? = null) {
        runCatching {
            val intent = Intent(ACTION_DATA_TRANS)
            intent.putExtra(EXTRA_EVENT_ID, eventId)
            intent.putExtra(EXTRA_EVENT_PARAMS, params)
        }.onFailure { it.printStackTrace() }
    }


    /**
     * Joins translated pieces using catMap entries of start index to count. For example, {0→2,
     * 2→1} over ["a","b","c"] gives ["ab","c"]. The output has one string per catMap entry, in the
     * map's iteration order.
     */
    internal fun postText(translationList: List<String>): List<String> {
        val list = arrayListOf<String>()

        catMap.forEach {
            val startIndex = it.key
            val endIndex = startIndex + it.value
            // A range that runs past the list yields an empty string, keeping the output aligned
            // with catMap.
            if (startIndex >= translationList.size || endIndex > translationList.size) {
                list.add("")
                return@forEach
            }
            // Any failure in slicing or joining also adds an empty string instead of dropping the
            // entry.
            runCatching {
                val subList = translationList.subList(startIndex, endIndex)
                val text = subList.joinToString("")

                list.add(text)
            }.onFailure {
                it.printStackTrace()
                list.add("")
            }
        }

        return list
    }

    /**
     * Removes form-feed, line-feed, carriage-return, tab and vertical-whitespace characters;
     * spaces are kept.
     */
    private fun filter(text: String): String {
        val p = Pattern.compile("[\\f\\n\\r\\t\\v]")
        val m = p.matcher(text)
        return m.replaceAll("")
    }

    /**
     * Joins pieces with a single newline between them and none at the end.
     */
    private fun join(list: List<String>): String {
        return list.joinToString("\n")
    }

    /**
     * Compares only from, to and text; result, id, logs and catMap are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Trans

        if (from != other.from) return false
        if (to != other.to) return false
        if (other.text != text) return false

        return true
    }

    /**
     * Hashes the same three fields that equals compares, keeping the two consistent.
     */
    override fun hashCode(): Int {
        return Objects.hash(from, to, text)
    }
}
