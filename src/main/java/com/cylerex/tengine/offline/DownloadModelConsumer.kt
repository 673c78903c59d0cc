/*
 * Accepts and ignores every Boolean, as a Consumer with no action.
 */
package com.cylerex.tengine.offline

import io.reactivex.functions.Consumer

internal object DownloadModelConsumer : Consumer<Boolean> {
    override fun accept(it: Boolean?) {}
}
