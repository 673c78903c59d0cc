/*
 * Holds a translation engine's availability and the outcome of its last translation, with failures
 * recorded as integer codes taken from the companion constants.
 */
package com.cylerex.tengine.store

import java.util.Date

/**
 * Translation status of a translation engine
 */
data class TransStatus(
    val transName: String = "",
    val status: Int = TRANS_STATUS_AVAILABLE,
    val isTransSuccess: Boolean = true,
    val lastTimed: Date,
    val failedCause: Int = 0,
    val failedCauseMessage: String = "",
) {
    companion object {
        const val TRANS_STATUS_AVAILABLE = 100
        const val TRANS_STATUS_UNAVAILABLE = 101

        /**
         * Failure codes reuse 100 and 101 like the status codes, so a number only has meaning
         * alongside its field; failedCause defaults to 0, which is outside this set.
         */
        const val FAILED_CAUSE_NO_NETWORK = 100
        const val FAILED_CAUSE_NETWORK_TIMEOUT = 101
        const val FAILED_CAUSE_NETWORK_400 = 102
        const val FAILED_CAUSE_NETWORK_500 = 103
        const val FAILED_CAUSE_THROWABLE = 104

    }
}
