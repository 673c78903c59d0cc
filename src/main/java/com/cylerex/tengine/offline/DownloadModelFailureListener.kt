/*
 * Turns a failed ML Kit model download task into an error on the RxJava emitter, and only does so
 * while the downstream has not cancelled.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnFailureListener

import io.reactivex.FlowableEmitter

class DownloadModelFailureListener(private val subscriber: DownloadModelSubscribe,
                              private val emitter: FlowableEmitter<Boolean>
): OnFailureListener {
    override fun onFailure(exception: Exception) {
        if (!emitter.isCancelled) {
            emitter.tryOnError(exception)
            emitter.onComplete()
        }
    }
}
