/*
 * Checks whether the translation model for one language is already downloaded and emits that
 * single Boolean, then completes. The check blocks on Tasks.await, so it must run off the main
 * thread. Any exception, including one thrown by that wait, is passed on as an error unless the
 * subscriber has cancelled.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * 检查模型是否已经下载
 */
internal class ModelDownloadedSubscriber<T>(private val language: String) :
    FlowableOnSubscribe<Boolean> {

    override fun subscribe(emitter: FlowableEmitter<Boolean>) {
        try {
            val modelManager = RemoteModelManager.getInstance()
            val model = TranslateRemoteModel.Builder(language).build()
            val result = Tasks.await(modelManager.isModelDownloaded(model))
            if (!emitter.isCancelled) {
                emitter.onNext(result)
                emitter.onComplete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (!emitter.isCancelled) {
                emitter.tryOnError(e)
                emitter.onComplete()
            }
        }
    }
}
