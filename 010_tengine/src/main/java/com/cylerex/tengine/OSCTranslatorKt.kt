/*
 * Lets a Context start the store, offline and server translation chain, configured through a
 * TranslatorBuilder lambda.
 */
@file:JvmName("OSCTranslatorKt")

package com.cylerex.tengine

import android.content.Context
import io.reactivex.Flowable

private fun buildOSCTranslator(builder: TranslatorBuilder) = OSCTranslator(
    builder.context,
    builder.serverAppKey,
    builder.serverAppSecret,
    builder.googleKey,
    builder.microsoftKey,
    builder.isEnabledOfflineTranslate,
    builder.isDownloadModelIfNeeded,
)

fun Context.translateByOSCTranslator(
    trans: Trans, builder: TranslatorBuilder.() -> Unit = {}
): Flowable<Trans> = run {
    // Each call builds a fresh translator from applicationContext, and no translator is kept
    // between calls.
    val translator = buildOSCTranslator(TranslatorBuilder(applicationContext).also(builder))
    translator.translate(trans)
}
