/*
 * Continues the auto-translate chain once the text's language has been identified. It is the
 * flatMap step in autoTranslate, so the target model is already known to be present when it runs.
 * From the identification result it picks a source language. If the source model is also present
 * it hands off to translation, and otherwise it returns the same result marked as unsupported.
 */
package com.cylerex.tengine.offline

import com.google.mlkit.nl.translate.TranslateLanguage

import io.reactivex.Flowable
import io.reactivex.functions.Function

class AutoTranslateFlatMap(
    private val flow: TranslateFlow,
    private val targetLanguage: String,
    private val text: String,
    private val downloadModelIfNeeded: Boolean,
    private val downloadModelRequireWifi: Boolean,
) : Function<TranslateFlow.Result, Flowable<TranslateFlow.Result>> {
    override fun apply(result: TranslateFlow.Result): Flowable<TranslateFlow.Result> {
        val identifyLanguageCode = result.identifyLanguageCode
        // Map the identified language tag to a translate language, null if unsupported.
        val sourceLanguage = identifyLanguageCode?.takeIf {
                    result.code == TranslateFlow.SUCCESS_IDENTIFY_LANGUAGE
                }?.let {
                    TranslateLanguage.fromLanguageTag(it)
                }
        // The source language is null in two cases: when identification did not succeed (for
        // example the "und" case), and when fromLanguageTag cannot map the tag to a translate
        // language.
        return if (sourceLanguage != null) {
            // Translation waits in a lambda until the source model is confirmed present. Passing
            // result as flowResult makes translation reuse the Result object that already holds
            // the identification fields.
            val downloaded = {
                flow.translate(
                    sourceLanguage = sourceLanguage,
                    targetLanguage = targetLanguage,
                    text = text,
                    downloadModelIfNeeded = downloadModelIfNeeded,
                    downloadModelRequireWifi = downloadModelRequireWifi,
                    flowResult = result,
                )
            }
            flow.isModelDownloaded(sourceLanguage, downloadModelIfNeeded, downloadModelRequireWifi, downloaded)
        } else {
            // This changes the incoming Result in place, so its sourceText and
            // identifyLanguageCode still reach the caller.
            result.code = TranslateFlow.ERROR_NOT_SUPPORT_LANGUAGE
            Flowable.just(result)
        }
    }
}
