/*
 * Reports a failed model download. It puts the download error code and the exception into the
 * subscriber's shared result, then emits that result and completes.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnFailureListener
import io.reactivex.FlowableEmitter

internal class DownloadFailureListener(private val outer: TranslateSubscriber,
                              private val emitter: FlowableEmitter<TranslateFlow.Result>):
    OnFailureListener {
    override fun onFailure(it: Exception) {
        outer.result.code = TranslateFlow.ERROR_DOWNLOAD_MODE
        outer.result.exception = it
        // Nothing is emitted once downstream has cancelled.
        if (!emitter.isCancelled) {
            emitter.onNext(outer.result)
            emitter.onComplete()
        }
    }

}
