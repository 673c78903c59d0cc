/*
 * Turns the identified language code into one emitted result that carries the subscriber's text
 * and the code, then completes the flow.
 */
package com.cylerex.tengine.offline

import com.google.android.gms.tasks.OnSuccessListener
import io.reactivex.FlowableEmitter

internal class IdentifyLanguageResultListener(private val subscriber: IdentifyLanguageSubscriber,
                                     private val emitter: FlowableEmitter<TranslateFlow.Result>):
    OnSuccessListener<String> {
    override fun onSuccess(languageCode: String?) {
        val result: TranslateFlow.Result
        // Only "und", the undetermined-language code, is treated as an error. Any other code, null
        // included, counts as success, and both kinds of result keep the text and the code.
        if (languageCode != "und") {
            result = TranslateFlow.Result(
                TranslateFlow.SUCCESS_IDENTIFY_LANGUAGE,
                subscriber.text,
                identifyLanguageCode = languageCode)
        } else {
            result = TranslateFlow.Result(
                TranslateFlow.ERROR_IDENTIFY_LANGUAGE,
                subscriber.text,
                identifyLanguageCode = languageCode)
        }
        if (!emitter.isCancelled) {
            emitter.onNext(result)
            emitter.onComplete()
        }
    }
}
