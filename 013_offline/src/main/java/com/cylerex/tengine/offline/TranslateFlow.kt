package com.cylerex.tengine.offline

import android.text.TextUtils
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class TranslateFlow{
    companion object{
        const val TAG = "TranslateFlow"
        /**
         * Codes group by hundred: 1xx identification, 2xx translation, 3xx model and language
         * support; odd last digits mean success.
         */
        const val ERROR_IDENTIFY_LANGUAGE = 100
        const val SUCCESS_IDENTIFY_LANGUAGE = 101
        const val ERROR_TRANSLATE = 200
        const val SUCCESS_TRANSLATE = 201
        const val ERROR_DOWNLOAD_MODE = 300
        const val SUCCESS_DOWNLOAD_MODE = 301
        const val ERROR_NOT_MODE =  302
        const val ERROR_NOT_SUPPORT_LANGUAGE = 303
    }

    data class Result(
        var code:Int,
        var sourceText:String?=null,
        var translation:String?=null,
        var exception:Exception?=null,
        var identifyLanguageCode:String?=null,
        var sourceLanguage:String?=null,
        var targetLanguage:String?=null)

    /**
     * translation text.
     * @param text Text to be translated.
     * @param sourceLanguage Source language.
     * @param targetLanguage Target language.
     * @param downloadModelIfNeeded Download models automatically.
     * @param downloadModelRequireWifi Only download the model in a WIFI environment.
     */
    fun translate(
        @TranslateLanguage.Language sourceLanguage:String,
        @TranslateLanguage.Language targetLanguage:String,
        text:String,
        downloadModelIfNeeded:Boolean=false,
        downloadModelRequireWifi:Boolean=true,
        flowResult:Result?=null):Flowable<Result>{
        /**
         * When flowResult is given it is mutated in place, so a caller's Result object is updated
         * by the translation.
         */
        val result = flowResult ?: Result(
            SUCCESS_TRANSLATE, text,sourceLanguage = sourceLanguage, targetLanguage = targetLanguage)
        return if (supportLanguage(sourceLanguage,targetLanguage)){
            Flowable.create(
                TranslateOnSubscribe(
                    sourceLanguage,
                    targetLanguage,
                    text,
                    result,
                    downloadModelRequireWifi,
                    downloadModelIfNeeded),
                BackpressureStrategy.LATEST
            ).subscribeOn(Schedulers.single())
        }else{
            // An unsupported pair yields a single ERROR_NOT_SUPPORT_LANGUAGE item instead of an
            // onError signal; callers must check code.
            result.code = ERROR_NOT_SUPPORT_LANGUAGE
            result.exception = Exception("not support language from offline translate."+
                    "sourceLanguage=$sourceLanguage targetLanguage=$targetLanguage")
            Flowable.just(result)
        }
    }

    /**
     * Automatically identify the source language and translate to target language.
     * @param text Text to be translated.
     * @param targetLanguage Target language.
     * @param downloadModelIfNeeded Download models automatically.
     * @param downloadModelRequireWifi Only download the model in a WIFI environment.
     */
    fun autoTranslate(
        targetLanguage:String,
        text:String,
        downloadModelIfNeeded:Boolean=false,
        downloadModelRequireWifi:Boolean=true):Flowable<Result>{
        // The target is validated before any model check, so an unsupported target never triggers
        // a download.
        return if (TranslateLanguage.fromLanguageTag(targetLanguage) != null) {
            isModelDownloaded(targetLanguage,downloadModelIfNeeded,downloadModelRequireWifi) {
                identifyLanguage(text).flatMap { result->
                    // Reduce the identified tag to its language part before mapping it
                    val sourceLanguage = result.identifyLanguageCode?.let {
                        // A tag such as "zh-Hant" becomes "zh" here, because fromLanguageTag may
                        // not accept the full tag.
                        val localeLanguage = Locale.forLanguageTag(it).language ?: it
                        TranslateLanguage.fromLanguageTag(localeLanguage)
                    }
                    val targetLang = TranslateLanguage.fromLanguageTag(targetLanguage)
                    if (result.code == SUCCESS_IDENTIFY_LANGUAGE
                        && sourceLanguage != null
                        && targetLang != null
                        && !TextUtils.isEmpty(text.trim())){
                        // The target model is checked first in the outer call, then the identified
                        // source model here; either missing ends with ERROR_NOT_MODE.
                        isModelDownloaded(sourceLanguage,downloadModelIfNeeded,downloadModelRequireWifi) {
                            // The identification result is passed on and reused, so its
                            // identifyLanguageCode and sourceText survive into the translation
                            // result.
                            translate(sourceLanguage, targetLang,text,downloadModelIfNeeded,downloadModelRequireWifi,result)
                        }
                    }else{
                        // The identification exception, if any, is kept, but no new exception is
                        // attached.
                        result.code = ERROR_NOT_SUPPORT_LANGUAGE
                        Flowable.just(result)
                    }
                }
            }
        }else{
            val result = Result(
                ERROR_NOT_SUPPORT_LANGUAGE,
                text,
                targetLanguage = targetLanguage)
            result.exception = Exception("not support language from offline translate. "+
                    "targetLanguage=$targetLanguage")
            Flowable.just(result)
        }
    }

    /**
     * Check whether to support the language.
     */
    private fun supportLanguage(sourceLanguage:String,targetLanguage:String) =
        TranslateLanguage.fromLanguageTag(sourceLanguage) != null
                && TranslateLanguage.fromLanguageTag(targetLanguage) != null

    /**
     * @param text The text you want to identify the language.
     * @return [Result] The result contains the [code] or [exception].
     * */
    private fun identifyLanguage(text:String): Flowable<Result> {
        return Flowable.create({ emitter ->
            try {
                val languageIdentifier = LanguageIdentification.getClient()
                // Registered before the await, so a cancel or a failure closes the identifier too.
                emitter.setCancellable(IdentifyLanguageCancellable(languageIdentifier))
                // Tasks.await blocks the subscribing thread, which is why the flowable is
                // subscribed on Schedulers.single() rather than the caller's thread.
                val languageCode = Tasks.await(languageIdentifier.identifyLanguage(text))
                languageIdentifier.close()
                // ML Kit reports "und" when no language can be identified; that and null both
                // become ERROR_IDENTIFY_LANGUAGE so autoTranslate falls through to
                // ERROR_NOT_SUPPORT_LANGUAGE.
                val result = if (languageCode == null || languageCode == "und"){
                    Result(ERROR_IDENTIFY_LANGUAGE,text,identifyLanguageCode = languageCode)
                }else{
                    Result(SUCCESS_IDENTIFY_LANGUAGE,text,identifyLanguageCode = languageCode)
                }
                if (!emitter.isCancelled) {
                    emitter.onNext(result)
                    emitter.onComplete()
                }
            }catch (e:Exception){
                e.printStackTrace()
                // Failures are emitted as an ERROR_IDENTIFY_LANGUAGE item with the exception
                // attached, not as onError, so the flatMap in autoTranslate still runs.
                if (!emitter.isCancelled) {
                    val result = Result(
                        ERROR_IDENTIFY_LANGUAGE,
                        exception = e
                    )
                    emitter.onNext(result)
                    emitter.onComplete()
                }
            }
        }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.single())
    }

    /**
     * Check whether the model has been downloaded.
     * @param language The language of the translation model to download.
     * @param downloadModelIfNeeded If true, download the translation model automatically.
     * @param downloadModelRequireWifi If true, the model will only be downloaded in a WIFI environment.
     * @param downloaded If the model has been downloaded, this function runs instantly.
     */
    private fun isModelDownloaded(
        language:String,
        downloadModelIfNeeded:Boolean,
        downloadModelRequireWifi:Boolean,
        downloaded:()->Flowable<Result>):Flowable<Result>{
        return isModelDownloaded(language).flatMap {isModelDownloaded->
            if (isModelDownloaded) {
                downloaded.invoke()
            }else {
                if (downloadModelIfNeeded) {
                    // The download runs as a detached subscription on the io scheduler; the caller
                    // still gets ERROR_NOT_MODE at once and must retry after the model arrives.
                    downloadModel(language,downloadModelRequireWifi)
                        .subscribeOn(Schedulers.io())
                        .subscribe(Consumer { }, Consumer{
                            it.printStackTrace()
                        })
                }
                // Only the code is set here, so the result carries no source text or languages.
                Flowable.just(Result(ERROR_NOT_MODE))
            }
        }
    }

    /**
     * Check whether the model has been downloaded.
     */
    fun isModelDownloaded(language:String):Flowable<Boolean> {
        return Flowable.create(
            ModelDownloadedOnSubscribe(language),
            BackpressureStrategy.LATEST
        ).subscribeOn(Schedulers.single())
    }

    /**
     * Download model from online.
     * @param language The language of the translation model to download.
     * @param requireWifi If true, the model will only be downloaded in a WIFI environment.
     */
    fun downloadModel(
        language:String,
        requireWifi:Boolean = true
    ):Flowable<Boolean> {
        return Flowable.create(
            ModelDownloadOnSubscribe(language,requireWifi),
            BackpressureStrategy.BUFFER
        ).subscribeOn(Schedulers.single())
    }

    fun log(tag:String = TAG,message:String){
        Log.d(tag, message)
    }

}
