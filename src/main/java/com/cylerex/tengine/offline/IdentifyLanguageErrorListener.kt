/*
 * Turns a failed language identification into a result carrying the identification error code and
 * the exception. That result is emitted as the only item before completing.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnFailureListener
import io.reactivex.FlowableEmitter

internal class IdentifyLanguageErrorListener(private val subscriber: IdentifyLanguageSubscriber,
                                    private val emitter: FlowableEmitter<TranslateFlow.Result>):
    OnFailureListener {
    override fun onFailure(it: Exception) {
        val result = TranslateFlow.Result(
            TranslateFlow.ERROR_IDENTIFY_LANGUAGE,
            exception = it
        )
        // Nothing is emitted once downstream has cancelled.
        if (!emitter.isCancelled) {
            emitter.onNext(result)
            emitter.onComplete()
        }
    }
}
