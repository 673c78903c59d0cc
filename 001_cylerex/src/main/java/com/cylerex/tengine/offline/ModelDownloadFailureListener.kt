/*
 * Turns a failed model check into an error on the Flowable, unless the subscriber has cancelled.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnFailureListener
import io.reactivex.FlowableEmitter

internal class ModelDownloadFailureListener(
    val owner: ModelDownloadSubscribe,
    private val emitter: FlowableEmitter<Boolean?>
) : OnFailureListener {
    override fun onFailure(it: Exception) {
        if (!emitter.isCancelled) {
            // tryOnError does not report to the global handler if the stream has already ended.
            emitter.tryOnError(it)
        }
    }
}
