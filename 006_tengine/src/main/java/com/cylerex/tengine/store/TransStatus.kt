/*
 * Holds one transaction's status record; status and failedCause take the integer codes defined
 * below.
 */
package com.cylerex.tengine.store

import java.util.Date

/**
 * To store trans status
 */
data class TransStatus(
    val transName: String = "",
    val status: Int = TRANS_STATUS_AVAILABLE,
    val isTransSuccess: Boolean = true,
    val lastTimed: Date,
    val failedCause: Int = 0,
    val failedCauseMessage: String=""
) {
    /**
     * Status codes and failure-cause codes both use 100 and 101, so only the field tells them
     * apart; the default failedCause, 0, matches no code.
     */
    companion object {

        const val TRANS_STATUS_AVAILABLE = 100

        const val TRANS_STATUS_UNAVAILABLE = 101

        const val FAILED_CAUSE_NO_NETWORK = 100

        const val FAILED_CAUSE_NETWORK_TIMEOUT = 101

        const val FAILED_CAUSE_NETWORK_400 = 102

        const val FAILED_CAUSE_NETWORK_500 = 103

        const val FAILED_CAUSE_THROWABLE = 104

    }
}
