/*
 * Runs language identification on one text as a Flowable source. Each subscription gets the
 * identifier, starts identifyLanguage, hands its outcome to the two listeners built from this
 * object and the emitter, and registers a cancellable so disposal closes the identifier.
 */
package com.cylerex.tengine.offline

import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

internal class IdentifyLanguageSubscribe(val flow: TranslateFlow, val text: String): FlowableOnSubscribe<TranslateFlow.Result> {
    override fun subscribe(emitter: FlowableEmitter<TranslateFlow.Result>) {
        val onIdentifyLanguageSuccessListener = IdentifyLanguageSuccessListener(this, emitter)
        val onIdentifyLanguageFailureListener = IdentifyLanguageFailureListener(this, emitter)

        val languageIdentifier = FirebaseNaturalLanguage.getInstance().languageIdentification
        languageIdentifier.identifyLanguage(text)
            .addOnSuccessListener(onIdentifyLanguageSuccessListener)
            .addOnFailureListener(onIdentifyLanguageFailureListener)
        // Disposal still closes the identifier even while identification is pending.
        emitter.setCancellable(IdentifyLanguageCancellable(languageIdentifier))
    }
}
