/*
 * Handles a failed language-identification task. It builds a new result with the identification
 * error code and the exception but without the source text, and emits it once before completing.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnFailureListener
import io.reactivex.FlowableEmitter

/**
 * A task listener for identifying languages.
 */

internal class IdentifyLanguageFailureListener(private val subscriber: IdentifyLanguageSubscriber,
                                      private val emitter: FlowableEmitter<TranslateFlow.Result>):
    OnFailureListener {
    override fun onFailure(it: Exception) {
        val result = TranslateFlow.Result(
            TranslateFlow.ERROR_IDENTIFY_LANGUAGE,
            exception = it
        )
        // Skipped when downstream has already cancelled.
        if (!emitter.isCancelled) {
            emitter.onNext(result)
            emitter.onComplete()
        }
    }
}
