package com.cylerex.tengine.offline

import com.google.mlkit.nl.languageid.LanguageIdentification
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * An [FlowableOnSubscribe] for identifying languages from texts.
 */
internal class IdentifyLanguageSubscriber(private val flow: TranslateFlow, val text: String):
    FlowableOnSubscribe<TranslateFlow.Result> {
    /**
     * Each subscription gets the language identification client and starts one identification of
     * text; the emitter is completed from the task listeners, which closes the client.
     */
    override fun subscribe(emitter: FlowableEmitter<TranslateFlow.Result>) {
        val languageIdentifier = LanguageIdentification.getClient()
        emitter.setCancellable(LanguageIdentifierCanceller(languageIdentifier))
        val resultListener = IdentifyLanguageResultListener(this, emitter)
        val failedResultListener = IdentifyLanguageErrorListener(this, emitter)
        // The listeners attached here emit the result asynchronously, after subscribe has
        // returned.
        languageIdentifier.identifyLanguage(text)
            .addOnSuccessListener(IdentifyLanguageSuccessListener(this, emitter))
            .addOnFailureListener(IdentifyLanguageFailureListener(this, emitter))
    }
}
