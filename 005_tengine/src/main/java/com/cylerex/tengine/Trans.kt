/*
 * Describes one translation request (an optional source language, a target language and the text)
 * and carries its outcome in a mutable result that is set after the request is created.
 */
package com.cylerex.tengine

import androidx.annotation.Keep

private const val TAG = "Trans"

@Keep
data class Trans(
    val from: String? = null,
    val to: String,
    val text: String
) {
    companion object {
        const val SUCCESS = 0
        const val FAILURE = -1
    }

    /**
     * Code defaults to -1, the same value as FAILURE, so a Result built without a code counts as
     * failed.
     */
    data class Result constructor(
        val code: Int = -1,
        val translation: String? = null,
        val errorMessage: String? = null,
        val detectLang: String? = null,
        var isCached: Boolean = false,
        val source: String? = null,
    ) {
        override fun toString(): String {
            return super.toString()
        }
    }

    var result: Result? = null
}

/**
 * A null receiver returns false, because null never equals SUCCESS.
 */
fun Trans.Result?.isSuccess(): Boolean {
    return this?.code == Trans.SUCCESS
}
