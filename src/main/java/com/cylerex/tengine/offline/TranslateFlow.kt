/*
 * Exposes on-device translation with ML Kit as RxJava Flowables. Language identification, model
 * presence checks, model download and translation are each wrapped with Flowable.create around a
 * subscriber object. autoTranslate chains these steps: a target-model check, then identification,
 * then AutoTranslateFlatMap's source-model check, and finally translate. Results travel as Result
 * objects tagged with the integer codes below rather than as stream errors.
 */
package com.cylerex.tengine.offline

import android.util.Log

import com.google.mlkit.nl.translate.TranslateLanguage

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class TranslateFlow {

     /**
      * Result is mutable so one instance can be updated as it passes through the stages. Fields
      * that a stage does not fill stay null.
      */
     data class Result(var code: Int,
                            var sourceText: String? = null,
                            var translation: String? = null,
                            var exception: Exception? = null,
                            var identifyLanguageCode: String? = null,
                            var sourceLanguage: String? = null,
                            var targetLanguage: String? = null
     )

    fun translate(
        @TranslateLanguage.Language sourceLanguage: String,
        @TranslateLanguage.Language targetLanguage: String,
        text: String,
        downloadModelIfNeeded: Boolean = false,
        downloadModelRequireWifi: Boolean = true,
        flowResult: Result? =  null,
    ): Flowable<Result> {
        /**
         * When flowResult comes from auto-translate it is reused unchanged, so its code and
         * identification fields are kept here rather than replaced by these arguments.
         */
        val result = flowResult ?: Result(
            code = SUCCESS_TRANSLATE,
            sourceText = text,
            translation = null,
            sourceLanguage = sourceLanguage,
            targetLanguage = targetLanguage
        )
        val subscribe = TranslateSubscriber(
            flow = this,
            sourceLanguage = sourceLanguage,
            targetLanguage = targetLanguage,
            result = result,
            text = text,
            downloadModelRequireWifi = downloadModelRequireWifi,
            downloadModelIfNeeded = downloadModelIfNeeded,
        )

        /**
         * Under backpressure, LATEST keeps only the newest undelivered item.
         */
        return Flowable.create(subscribe, BackpressureStrategy.LATEST)
    }

    fun autoTranslate(
        @TranslateLanguage.Language targetLanguage: String,
        text: String,
        downloadModelIfNeeded: Boolean = false,
        downloadModelRequireWifi: Boolean = true
    ): Flowable<Result> {
        val flatMap = AutoTranslateFlatMap(
            flow = this,
            targetLanguage = targetLanguage,
            text = text,
            downloadModelIfNeeded = downloadModelIfNeeded,
            downloadModelRequireWifi = downloadModelRequireWifi
        )
        // Identification is deferred until the target model is known to be present, so no
        // identification runs when that model is missing.
        val downloaded = { identifyLanguage(text).flatMap(flatMap) }
        return isModelDownloaded(targetLanguage, downloadModelIfNeeded, downloadModelRequireWifi, downloaded)
    }

    private fun identifyLanguage(text: String): Flowable<Result> {
        val subscribe = IdentifyLanguageSubscriber(this, text)
        return Flowable.create(subscribe, BackpressureStrategy.LATEST)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    internal fun isModelDownloaded(@TranslateLanguage.Language language: String, downloadModelIfNeeded: Boolean, downloadModelRequireWifi: Boolean = true, downloaded: () -> Flowable<Result>): Flowable<Result> {
        return isModelDownloaded(language).flatMap {
            if (it) {
                downloaded()
            } else {
                // The download is started on the io scheduler and is not awaited. The caller still
                // gets ERROR_NOT_MODE at once and must call again later to translate. For example,
                // autoTranslate("en", text, true) with the en model missing emits Result(code =
                // 302) and starts downloading en in the background.
                if (downloadModelIfNeeded) {
                    downloadModel(language, downloadModelRequireWifi)
                        .subscribeOn(Schedulers.io())
                        .subscribe(DownloadModelConsumer, Consumer { t -> t.printStackTrace() })
                }
                // This Result carries no text or languages, only the code.
                Flowable.just(Result(code = ERROR_NOT_MODE))
            }
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun isModelDownloaded(@TranslateLanguage.Language language: String): Flowable<Boolean> {
        val subscribe = IsModelDownloadedSubscriber(this, language)
        return Flowable.create(subscribe, BackpressureStrategy.LATEST)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun downloadModel(@TranslateLanguage.Language language: String, requireWifi: Boolean = true): Flowable<Boolean> {
        val subscribe = DownloadModelSubscribe(this, language, requireWifi)
        // BUFFER keeps every emitted value if the consumer falls behind.
        return Flowable.create(subscribe, BackpressureStrategy.BUFFER)
    }

    @Suppress("SameParameterValue")
    fun log(tag: String = TAG, message: String) {
        Log.d(tag, message)
    }

    /**
     * Codes are grouped by hundreds: 1xx for identification, 2xx for translation, and 3xx for
     * model download and language support. Within 1xx and 2xx the odd value means success.
     */
    companion object {
        const val TAG = "TranslateFlow"

        // Identify language
        const val ERROR_IDENTIFY_LANGUAGE = 100
        const val SUCCESS_IDENTIFY_LANGUAGE = 101

        // Translate
        const val ERROR_TRANSLATE = 200
        const val SUCCESS_TRANSLATE = 201

        // Model download
        const val ERROR_DOWNLOAD_MODE = 300
        const val SUCCESS_DOWNLOAD_MODE = 301
        const val ERROR_NOT_MODE = 302
        const val ERROR_NOT_SUPPORT_LANGUAGE = 303
    }
}
