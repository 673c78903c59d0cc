/*
 * Passes a failed model-status check to the Boolean flow as an error, not as an item.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnFailureListener
import io.reactivex.FlowableEmitter

internal class IsModelDownloadedFailureListener(private val subscriber: IsModelDownloadedSubscriber,
                                               private val emitter: FlowableEmitter<Boolean>):
    OnFailureListener {
    override fun onFailure(it: Exception) {
        if (!emitter.isCancelled) {
            // tryOnError discards the error if the flow has already terminated.
            emitter.tryOnError(it)
        }
    }
}
