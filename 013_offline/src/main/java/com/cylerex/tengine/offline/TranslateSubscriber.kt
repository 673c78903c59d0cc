/*
 * Performs one ML Kit translation from sourceLanguage to targetLanguage and reports through the
 * Result object passed in. A successful translation sets code 201 with the text. An empty
 * translation or an exception sets code 200 with an exception. In either case the Result is
 * emitted and the stream completes, unless the subscriber has cancelled. subscribe creates the
 * translator and then either translates at once or first requests the model download, with
 * translation continuing from the download success listener. Tasks.await blocks the current thread
 * and throws on the Android main thread, so subscription must happen off it.
 */
package com.cylerex.tengine.offline

import android.text.TextUtils
import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * 翻译
 */
internal class TranslateSubscriber<T>(
    private val flow: TranslateFlow,
    private val sourceLanguage: String,
    private val targetLanguage: String,
    private val text: String,
    private val result: TranslateFlow.Result,
    private val downloadModelRequireWifi: Boolean,
    private val downloadModelIfNeeded: Boolean
) : FlowableOnSubscribe<TranslateFlow.Result> {

    override fun subscribe(emitter: FlowableEmitter<TranslateFlow.Result>) {
        try {
            val options = TranslatorOptions.Builder()
                .setSourceLanguage(sourceLanguage)
                .setTargetLanguage(targetLanguage)
                .build()
            val translator = Translation.getClient(options)
            // Disposing the subscription invokes TranslatorCanceller with this translator.
            emitter.setCancellable(TranslatorCanceller(translator))

            // This is a local function so the download success listener can run it later through a
            // function reference.
            fun translate() {
                try {
                    // This waits for the translation task to finish. The translator is closed once
                    // the result is returned.
                    val translateResult = Tasks.await(translator.translate(text))
                    translator.close()
                    if (!emitter.isCancelled) {
                        // A null or empty translation counts as a failure, not a success.
                        if (TextUtils.isEmpty(translateResult)) {
                            result.code = 200
                            result.exception =
                                Exception("translate failure .translation is empty")
                        } else {
                            result.code = 201
                            result.translation = translateResult
                        }
                        emitter.onNext(result)
                        emitter.onComplete()
                    }
                } catch (e: RuntimeExecutionException) {
                    if (!emitter.isCancelled) {
                        result.code = 200
                        result.exception = e
                        emitter.onNext(result)
                        emitter.onComplete()
                    }
                    e.printStackTrace()
                } catch (e: Exception) {
                    if (!emitter.isCancelled) {
                        result.code = 200
                        result.exception = e
                        emitter.onNext(result)
                        emitter.onComplete()
                    }
                    e.printStackTrace()
                }
            }

            val onSuccessListener = DownloadSuccessListener(this, ::translate)
            // The failure listener gets the emitter itself, while success only continues into
            // translate.
            val onFailureListener = DownloadFailureListener(this, emitter)

            fun downloadModelIfNeeded() {
                // Wi-Fi is required only when downloadModelRequireWifi is set. Otherwise the model
                // download uses the default conditions.
                val task = if (downloadModelRequireWifi) {
                    val conditions = DownloadConditions.Builder().requireWifi().build()
                    translator.downloadModelIfNeeded(conditions)
                } else {
                    translator.downloadModelIfNeeded()
                }
                task.addOnSuccessListener(onSuccessListener)
                    .addOnFailureListener(onFailureListener)
            }

            // Without downloadModelIfNeeded, a missing model surfaces as a translation failure
            // with code 200.
            if (downloadModelIfNeeded) {
                downloadModelIfNeeded()
            } else {
                translate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (!emitter.isCancelled) {
                result.code = 200
                result.exception = e
                emitter.onNext(result)
                emitter.onComplete()
            }
        }
    }
}
