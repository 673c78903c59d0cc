/*
 * Creates a TranslatorBuilder from the application context, applies the caller's builder block,
 * then builds an SCTranslator and returns the Flowable from its translate call on the given Trans.
 */
@file:JvmName("SCTranslatorKt")

package com.cylerex.tengine

import android.content.Context
import androidx.annotation.Keep
import io.reactivex.Flowable

private fun TranslatorBuilder.buildSCTranslator(): SCTranslator {
    return SCTranslator(context, googleKey, microsoftKey, serverAppKey, serverAppSecret)
}

@Keep
fun Context.translateBySCTranslator(trans: Trans, builder: TranslatorBuilder.() -> Unit = {}): Flowable<Trans> {
    // The builder block runs before the translator is built, so the keys it sets reach the
    // SCTranslator constructor.
    return applicationContext
        .let { TranslatorBuilder(it) }
        .apply { builder() }
        .let { it.buildSCTranslator() }
        .let { it.translate(trans) }
}
