/*
 * Caches translations in the key-value database under a key derived from the language pair and the
 * source text. Writes run in an IO coroutine, and the function returns that coroutine's Job. Reads
 * run on the caller's thread.
 */
package com.cylerex.tengine.store

import android.content.Context
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun Context.storeTranslation(
    sourceLanguage: String?,
    targetLanguage: String,
    text: String,
    translation: String
) =
    GlobalScope.launch(Dispatchers.IO) {
        val key = generateKey(sourceLanguage, targetLanguage, text)
        RoomHelper
            .instance(applicationContext)
            .insertValue(key, translation)
    }

fun Context.readTranslation(
    sourceLanguage: String?,
    targetLanguage: String,
    text: String
): String? {
    val key = generateKey(sourceLanguage, targetLanguage, text)
    return RoomHelper.instance(applicationContext).queryValue(key)
}

private fun generateKey(
    sourceLanguage: String?,
    targetLanguage: String,
    text: String
): String {
    // A null source language appears in the key as the literal text "null".
    val uniqueKey = "${sourceLanguage}-${targetLanguage}-${text}"
    // Identical inputs always produce the same key. Base64 encoding with the default flag also
    // inserts line breaks into the keys of long texts.
    return Base64.encodeToString(uniqueKey.toByteArray(), Base64.DEFAULT)
}
