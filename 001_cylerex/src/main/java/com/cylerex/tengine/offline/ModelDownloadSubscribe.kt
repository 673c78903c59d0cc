/*
 * Checks on each subscription whether the translation model for one language code is already on
 * the device, and emits that answer once.
 */
package com.cylerex.tengine.offline

import com.google.firebase.ml.common.modeldownload.FirebaseModelManager
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateRemoteModel
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

internal class ModelDownloadSubscribe(val flow: TranslateFlow, val language: Int): FlowableOnSubscribe<Boolean?> {
    override fun subscribe(emitter: FlowableEmitter<Boolean?>) {
        val modelManager = FirebaseModelManager.getInstance()
        // The language code goes straight to the builder, so it must be a code the library
        // accepts.
        val remoteModel = FirebaseTranslateRemoteModel.Builder(language).build()

        val onModelDownloadSuccessListener = ModelDownloadSuccessListener(this, emitter)
        val onModelDownloadFailureListener = ModelDownloadFailureListener(this, emitter)
        // No cancellable is registered here, so after disposal the listeners just drop any late
        // result.
        modelManager.isModelDownloaded(remoteModel)
            .addOnSuccessListener(onModelDownloadSuccessListener)
            .addOnFailureListener(onModelDownloadFailureListener)
    }
}
