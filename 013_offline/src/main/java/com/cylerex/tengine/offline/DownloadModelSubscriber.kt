/*
 * Starts an ML Kit download of the translation model for one language and reports to the
 * subscriber of a Boolean Flowable. subscribe wraps the emitter in success and failure listener
 * objects, attaches them to the download task and returns without waiting, so any later signal
 * comes through those listeners. An exception thrown while setting up the download goes straight
 * to the emitter.
 */
package com.cylerex.tengine.offline

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * 下载翻译模型
 */
internal class DownloadModelSubscriber<T>(
    private val flow: TranslateFlow,
    private val language: String,
    private val requireWifi: Boolean
) : FlowableOnSubscribe<Boolean> {

    override fun subscribe(emitter: FlowableEmitter<Boolean>) {
        try {
            val onSuccessListener = DownloadModelSuccessListener(this, emitter)
            val onFailureListener = DownloadModelFailureListener(this, emitter)
            val manager = RemoteModelManager.getInstance()
            val remoteModel = TranslateRemoteModel.Builder(language).build()
            // With requireWifi the download is allowed only on Wi-Fi; otherwise the conditions
            // carry no restriction.
            val conditions = if (requireWifi) {
                DownloadConditions.Builder()
                    .requireWifi()
                    .build()
            } else {
                DownloadConditions.Builder().build()
            }
            manager.download(remoteModel, conditions)
                .addOnSuccessListener(onSuccessListener)
                .addOnFailureListener(onFailureListener)
        } catch (e: Exception) {
            e.printStackTrace()
            // Once the subscriber has cancelled, nothing is signalled.
            if (!emitter.isCancelled) {
                emitter.tryOnError(e)
                emitter.onComplete()
            }
        }
    }
}
