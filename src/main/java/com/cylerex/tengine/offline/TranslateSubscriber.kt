package com.cylerex.tengine.offline

import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * An [FlowableOnSubscribe] for translating texts by the on-device machine-learning model.
 *
 * @param flow the outer flow.
 * @param sourceLanguage the language code of the source language.
 * @param targetLanguage the language code of the target language.
 * @param result the translation result.
 * @param text the source text need to be translated.
 * @param downloadModelRequireWifi whether the model downloading requires Wifi.
 * @param downloadModelIfNeeded whether missing models are downloaded before translating.
 */
internal class TranslateSubscriber(private val flow: TranslateFlow,
                                   val sourceLanguage: String,
                                   val targetLanguage: String,
                                   val result: TranslateFlow.Result,
                                   val text: String, val downloadModelRequireWifi: Boolean,
                                   val downloadModelIfNeeded: Boolean):
    FlowableOnSubscribe<TranslateFlow.Result> {
    /**
     * One translator is built for this source and target pair on each subscription.
     */
    override fun subscribe(emitter: FlowableEmitter<TranslateFlow.Result>) {
        val options = TranslatorOptions.Builder()
            .setSourceLanguage(sourceLanguage)
            .setTargetLanguage(targetLanguage)
            .build()
        val translator = Translation.getClient(options)
        // The translator is closed when the stream is cancelled or terminates, so it must not be
        // reused after the emitter completes.
        emitter.setCancellable(TranslateCancellable(translator))
        // Each listener mutates the same result object held by this subscriber, so the emitted
        // instance is the one passed to the constructor.
        val translateSuccessListener = TranslateSuccessListener(this, emitter)
        val translateFailureListener = TranslateFailureListener(this, emitter)
        val translateTask = TranslateTask(this, translator, translateSuccessListener, translateFailureListener)
        val downloadSuccessListener = DownloadSuccessListener(this, translateTask)
        val downloadFailureListener = DownloadFailureListener(this, emitter)
        val downloadModelTask =
            DownloadModelTask(this, translator, downloadSuccessListener, downloadFailureListener)
        // With downloadModelIfNeeded the models are downloaded first and the translation runs once
        // they are there. Both are asynchronous, so subscribe returns before any result is emitted.
        if (downloadModelIfNeeded) downloadModelTask.invoke() else translateTask.invoke()
    }
}
