package com.cylerex.tengine

import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher

internal class StoreFlowFlatMapper<T, R>(val serverFlow: Flowable<Trans>?, val transByGoogleFlow: Flowable<Trans>?, val transByMicrosoftFlow: Flowable<Trans>?) : Function<Trans, Publisher<Trans>> {
    override fun apply(t: Trans): Publisher<Trans> {
        // A stored result with code 0 is used as is; otherwise the first available translator flow takes over
        return when {
            // A null result also fails this check, so a missing stored result falls through to the
            // translators.
            t.result?.code == Trans.SUCCESS -> Flowable.just(t)
            // The order fixes priority: server, then Google, then Microsoft. These flows never see
            // t, so each must already carry its own request.
            serverFlow != null -> serverFlow
            transByGoogleFlow != null -> transByGoogleFlow
            transByMicrosoftFlow != null -> transByMicrosoftFlow
            else -> Flowable.just(t)
        }
    }
}
