/*
 * Runs the caller's block on a fresh builder, then builds the Translator; an empty block sets no
 * keys.
 */
package com.cylerex.tengine

import android.content.Context

inline fun initTranslator(context: Context, builder: TranslatorBuilder.() -> Unit = {}) : Translator {
    return TranslatorBuilder(context).apply(builder).build()
}
