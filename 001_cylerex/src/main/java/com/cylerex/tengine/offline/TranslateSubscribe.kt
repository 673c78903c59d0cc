/*
 * Builds a translator for one source and target language code and wires up one translation for
 * each subscription. It ties the translator to the stream through a cancellable. It then creates a
 * translate step with its success and failure listeners, and a model-download step whose success
 * listener holds the translate step. Only the translate step is started.
 */
package com.cylerex.tengine.offline

import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

internal class TranslateSubscribe(
    val flow: TranslateFlow,
    val sourceLanguage: Int,
    val targetLanguage: Int,
    val result: TranslateFlow.Result, val text: String,
    val downloadModelRequireWifi: Boolean
) : FlowableOnSubscribe<TranslateFlow.Result> {
    override fun subscribe(emitter: FlowableEmitter<TranslateFlow.Result>) {
        val options =
            FirebaseTranslatorOptions.Builder().setSourceLanguage(sourceLanguage)
            .setTargetLanguage(targetLanguage)
            .build()

        val translator = FirebaseNaturalLanguage.getInstance().getTranslator(options)
        // The emitter calls this on dispose. It is set before any task starts, so every later
        // disposal reaches the translator.
        emitter.setCancellable(TranslateCancellable(translator))

        val onTranslateSuccessListener = TranslateSuccessListener(this, emitter)
        val onTranslateFailureListener = TranslateFailureListener(this, emitter)
        val translateTask = TranslateTask(
            this, translator, onTranslateSuccessListener, onTranslateFailureListener
        )
        // This listener is given the translate step, so a successful download can run the
        // translation afterwards.
        val onDownloadSuccessListener = DownloadSuccessListener(this, translateTask)
        val onDownloadFailureListener = DownloadFailureListener(this, emitter)
        val downloadModelTask = DownloadModelTask(
            this, translator, onDownloadSuccessListener, onDownloadFailureListener
        )

        translateTask.invoke()
    }
}
