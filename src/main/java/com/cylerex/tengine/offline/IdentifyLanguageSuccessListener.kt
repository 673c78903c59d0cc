/*
 * Turns a language identification callback into exactly one Result on the emitter and then
 * completes it, so the backing Flowable emits a single item.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnSuccessListener

import io.reactivex.FlowableEmitter

internal class IdentifyLanguageSuccessListener(private val subscriber: IdentifyLanguageSubscriber,
                                      private val emitter: FlowableEmitter<TranslateFlow.Result>,
): OnSuccessListener<String> {
    override fun onSuccess(languageCode: String?) {
        // "und" is the undetermined tag, reported when no language is recognized. It becomes
        // ERROR_IDENTIFY_LANGUAGE, which AutoTranslateFlatMap later turns into
        // ERROR_NOT_SUPPORT_LANGUAGE. Any other value, including null, counts as success.
        val result = when (languageCode) {
            "und" -> TranslateFlow.Result(
                code = TranslateFlow.ERROR_IDENTIFY_LANGUAGE,
                sourceText = subscriber.text,
                identifyLanguageCode = languageCode,
            )
            else -> TranslateFlow.Result(
                code = TranslateFlow.SUCCESS_IDENTIFY_LANGUAGE,
                sourceText = subscriber.text,
                identifyLanguageCode = languageCode,
            )
        }
        emitter.onNext(result)
        emitter.onComplete()
    }
}
