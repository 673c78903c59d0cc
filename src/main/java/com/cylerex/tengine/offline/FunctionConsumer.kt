package com.cylerex.tengine.offline

import io.reactivex.functions.Consumer

/**
 * A [Consumer] that delegates to a function.
 */
internal class FunctionConsumer(private val function: (Any?) -> Unit):
    Consumer<Any?> {

    /**
     * The value is forwarded unchanged and may be null.
     */
    override fun accept(value: Any?) {
        function.invoke(value)
    }
}
