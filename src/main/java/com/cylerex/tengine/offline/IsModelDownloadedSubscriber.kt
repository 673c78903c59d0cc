/*
 * For each subscription, asks the remote model manager whether the translation model for the given
 * language code is on the device. The answer is passed on through the attached listeners.
 */
package com.cylerex.tengine.offline

import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * An [FlowableOnSubscribe] for checking the specific language model is downloaded or not.
 */
internal class IsModelDownloadedSubscriber(private val flow: TranslateFlow, val language: String):
    FlowableOnSubscribe<Boolean> {
    override fun subscribe(emitter: FlowableEmitter<Boolean>) {
        val modelManager = RemoteModelManager.getInstance()
        val model = TranslateRemoteModel.Builder(language).build()
        // Failures reach the flow as errors through the failure listener.
        modelManager.isModelDownloaded(model)
            .addOnSuccessListener(IsModelDownloadedSuccessListener(this, emitter))
            .addOnFailureListener(IsModelDownloadedFailureListener(this, emitter))
    }
}
