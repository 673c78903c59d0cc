/*
 * Closes the translator when the translation flow is cancelled or terminates.
 */
package com.cylerex.tengine.offline

import com.google.mlkit.nl.translate.Translator
import io.reactivex.functions.Cancellable

/**
 * A [Cancellable] for closing the [Translator].
 */
internal class TranslateCancellable(private val translator: Translator):
    Cancellable{
    override fun cancel() {
        translator.close()
    }
}
