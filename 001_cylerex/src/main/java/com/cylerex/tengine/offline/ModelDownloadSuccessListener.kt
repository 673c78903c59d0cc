/*
 * Emits the model-downloaded answer and then completes, making the check a one-item Flowable. It
 * sends nothing once the stream is cancelled.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnSuccessListener
import io.reactivex.FlowableEmitter

internal class ModelDownloadSuccessListener(
    val owner: ModelDownloadSubscribe,
    private val emitter: FlowableEmitter<Boolean?>
):OnSuccessListener<Boolean?> {
    override fun onSuccess(it: Boolean?) {
        if (!emitter.isCancelled) {
            emitter.onNext(it)
            emitter.onComplete()
        }
    }
}
