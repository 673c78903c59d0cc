/*
 * Used as an RxJava flatMap step after a translation attempt: a successful Trans is emitted again
 * unchanged, and a failed one is replaced by the first non-null fallback flow.
 */
package com.cylerex.tengine

import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher

class FreeFlowFlatMapper<T, R>(
    private val serverFlow: Flowable<Trans>?,
    private val serverFlowFlatMapper: Function<Trans, Publisher<Trans>>,
    private val transByGoogleFlow: Flowable<Trans>?,
    private val googleFlowFlatMapper: Function<Trans, Publisher<Trans>>,
    private val transByMicrosoftFlow: Flowable<Trans>?
) : Function<Trans, Publisher<Trans>> {
    override fun apply(it: Trans): Publisher<Trans> {
        // A null result also counts as failure, because only the SUCCESS code ends the chain here.
        return if (it.result?.code == Trans.SUCCESS) {
            Flowable.just(it)
        } else {
            // Try the server first, then Google, then Microsoft; otherwise pass the result through
            serverFlow?.flatMap(serverFlowFlatMapper)?:
            transByGoogleFlow?.flatMap(googleFlowFlatMapper) ?: transByMicrosoftFlow ?: Flowable.just(it)
        }
    }
}
