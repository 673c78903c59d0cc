/*
 * Puts the success code and the translated text into the subscriber's shared result, then emits it
 * as the only item and completes.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnSuccessListener
import io.reactivex.FlowableEmitter

internal class TranslateSuccessListener(private val outer: TranslateSubscriber,
                               private val emitter: FlowableEmitter<TranslateFlow.Result>):
    OnSuccessListener<String> {
    override fun onSuccess(it: String?) {
        outer.result.code = TranslateFlow.SUCCESS_TRANSLATE
        // A null translation is stored as it is.
        outer.result.translation = it
        if (!emitter.isCancelled) {
            emitter.onNext(outer.result)
            emitter.onComplete()
        }
    }
}
