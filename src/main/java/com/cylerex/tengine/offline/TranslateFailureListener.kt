/*
 * Logs a failed translation and stores the translate error code and the exception in the
 * subscriber's shared result. It then emits that result and completes.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnFailureListener
import io.reactivex.FlowableEmitter

internal class TranslateFailureListener(private val outer: TranslateSubscriber,
                               private val emitter: FlowableEmitter<TranslateFlow.Result>):
    OnFailureListener {
    override fun onFailure(it: Exception) {
        it.printStackTrace()
        outer.result.code = TranslateFlow.ERROR_TRANSLATE
        outer.result.exception = it
        // Skipped once downstream has cancelled.
        if (!emitter.isCancelled) {
            emitter.onNext(outer.result)
            emitter.onComplete()
        }
    }
}
