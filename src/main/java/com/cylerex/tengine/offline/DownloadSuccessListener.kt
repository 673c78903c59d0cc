/*
 * When a model download succeeds, sets the shared result's code to the download-success value and
 * then runs the translation step.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task

internal class DownloadSuccessListener(
    val owner: TranslateSubscriber,
    private val translateTask: () -> Task<String>
) : OnSuccessListener<Void> {
    override fun onSuccess(it: Void?) {
        owner.result.code = TranslateFlow.SUCCESS_DOWNLOAD_MODE
        translateTask()
    }
}
