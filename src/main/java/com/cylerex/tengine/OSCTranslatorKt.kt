/*
 * Offers a Context extension that fills a TranslatorBuilder from the application context and the
 * caller's settings, copies them into an OSCTranslator and returns its translate flow.
 */
@file:JvmName("OSCTranslatorKt")

package com.cylerex.tengine

import android.content.Context

import io.reactivex.Flowable

private fun TranslatorBuilder.buildOSCTranslator() = OSCTranslator(
    context,
    serverAppKey,
    serverAppSecret,
    googleKey,
    microsoftKey,
    isEnabledOfflineTranslate,
    isDownloadModelIfNeeded
)

fun Context.translateByOSCTranslator(
    trans: Trans,
    builder: TranslatorBuilder.() -> Unit = {}
): Flowable<Trans> {
    return TranslatorBuilder(applicationContext)
        .apply(builder)
        .buildOSCTranslator()
        .translate(trans)
}
