/*
 * Turns the success of a model download task into an RxJava item: the emitter gets true and then
 * completes, unless the downstream has already cancelled.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnSuccessListener

import io.reactivex.FlowableEmitter

class DownloadModelSuccessListener(private val subscriber: DownloadModelSubscribe,
                                   private val emitter: FlowableEmitter<Boolean>
): OnSuccessListener<Void> {
    /**
     * The model is downloaded: emits true once, then completes.
     */
    override fun onSuccess(it: Void?) {
        // A success arriving after cancellation is dropped.
        if (!emitter.isCancelled) {
            emitter.onNext(true)
            emitter.onComplete()
        }
    }
}
