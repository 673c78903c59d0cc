/*
 * Closes the language identifier when the RxJava stream that owns it is cancelled or disposed,
 * releasing it.
 */
package com.cylerex.tengine.offline

import com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentification
import io.reactivex.functions.Cancellable

internal class IdentifyLanguageCancellable(private val languageIdentifier: FirebaseLanguageIdentification) :
    Cancellable {
    override fun cancel() {
        languageIdentifier.close()
    }
}
