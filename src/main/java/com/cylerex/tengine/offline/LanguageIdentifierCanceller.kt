/*
 * Closes the wrapped language identifier when the Rx emitter it is registered with gets cancelled.
 */
package com.cylerex.tengine.offline

import com.google.mlkit.nl.languageid.LanguageIdentifier
import io.reactivex.functions.Cancellable

/**
 * 取消时关闭语言识别器
 */
internal class LanguageIdentifierCanceller(private val languageIdentifier: LanguageIdentifier) :
    Cancellable {

    override fun cancel() {
        languageIdentifier.close()
    }
}
