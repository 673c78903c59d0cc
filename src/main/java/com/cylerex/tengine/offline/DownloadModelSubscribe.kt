/*
 * Starts an ML Kit translation model download each time the Flowable it backs is subscribed. The
 * download task's outcome goes to a success listener and a failure listener, and both share this
 * emitter. Each subscription issues a fresh download request with the chosen network conditions.
 */
package com.cylerex.tengine.offline

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel

import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

class DownloadModelSubscribe(
    private val flow: TranslateFlow,
    @TranslateLanguage.Language private val language: String,
    private val requireWifi: Boolean
) : FlowableOnSubscribe<Boolean> {
    override fun subscribe(emitter: FlowableEmitter<Boolean>) {
        val successListener = DownloadModelSuccessListener(this, emitter)
        val failureListener = DownloadModelFailureListener(this, emitter)
        val modelManager: RemoteModelManager = RemoteModelManager.getInstance()
        val remoteModel: TranslateRemoteModel = TranslateRemoteModel.Builder(language).build()
        // When requireWifi is false the default conditions are used, so the download is not
        // restricted to Wi-Fi.
        val downloadConditions: DownloadConditions = if (requireWifi) {
            DownloadConditions.Builder().requireWifi().build()
        } else {
            DownloadConditions.Builder().build()
        }
        modelManager.download(remoteModel, downloadConditions)
            .addOnSuccessListener(successListener).addOnFailureListener(failureListener)
    }
}
