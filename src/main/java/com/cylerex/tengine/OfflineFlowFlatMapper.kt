/*
 * Used as a flatMap step after offline translation: a successful Trans is emitted again unchanged,
 * and otherwise the given free online flow takes over.
 */
package com.cylerex.tengine

import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher

class OfflineFlowFlatMapper<T, R>(
    private val freeFlow: Flowable<Trans>?,
) : Function<Trans, Publisher<Trans>> {
    override fun apply(it: Trans): Publisher<Trans>? {
        return if (it.result?.code == Trans.SUCCESS) {
            Flowable.just(it)
        } else {
            // Offline translation failed, continue with the free online flow
            freeFlow
        }
    }
}
