/*
 * Base for results carrying an optional error message. The code constants run from 0 for success
 * to 1–4 for timeout, network, server and other failures.
 */
package com.cylerex.tengine

abstract class Result(
    code: Int = SUCCESS,
    open var errorMessage: String? = null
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
    }
}
