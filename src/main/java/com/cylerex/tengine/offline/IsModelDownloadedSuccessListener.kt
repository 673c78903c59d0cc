/*
 * Turns a task's Boolean answer, whether a model is already downloaded, into one RxJava item
 * followed by completion.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnSuccessListener
import io.reactivex.FlowableEmitter

internal class IsModelDownloadedSuccessListener(private val subscriber: IsModelDownloadedSubscriber,
                                                private val emitter: FlowableEmitter<Boolean>):
    OnSuccessListener<Boolean> {
    /**
     * Emits whether the model is downloaded, then completes.
     */
    override fun onSuccess(it: Boolean) {
        // Skipped once the downstream has cancelled, so a late task result is dropped.
        if (!emitter.isCancelled) {
            emitter.onNext(it)
            emitter.onComplete()
        }
    }
}
