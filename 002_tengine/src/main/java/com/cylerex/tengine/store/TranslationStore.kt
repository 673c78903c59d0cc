package com.cylerex.tengine.store

import android.app.ActivityManager
import android.util.Base64

import cafe.adriel.pufferdb.android.AndroidPufferDB
import cafe.adriel.pufferdb.core.Puffer
import cafe.adriel.pufferdb.core.PufferDB

private const val TRANSLATOR_DATA = "translate_data.db"

/**
 * The database file is opened lazily on the first store or read, not when the app starts. Any
 * failure to open therefore surfaces at that first call.
 */
private val pufferDbDelegate = lazy {
    PufferDB.with(AndroidPufferDB.getInternalFile(TRANSLATOR_DATA)) }
private val pufferDB: Puffer by pufferDbDelegate

/**
 * Stores translation.
 * @param sourceLanguage The code of source language.
 * @param targetLanguage The code of target language.
 * @param text The origin text to be translated.
 * @param translation The already translated text.
 */
fun storeTranslation(
    sourceLanguage: String?,
    targetLanguage: String,
    text: String,
    translation: String
){
    // Calls are skipped while an automated monkey run is active, so that test input never fills
    // the on-disk cache.
    if (ActivityManager.isUserAMonkey()) return
    val key = generateKey(sourceLanguage, targetLanguage, text)
    // An existing entry is never overwritten. The first translation stored for a key stays even if
    // a later call passes a different text.
    if (!pufferDB.contains(key)) {
        pufferDB.put(key, translation)
    }
}

/**
 * Reads translation if it has been translated before.
 * @param sourceLanguage The code of source language.
 * @param targetLanguage The code of target language.
 * @param text The original text to be translated.
 * @return The translated text. It is null if the text hasn't been translated.
 */
fun readTranslation(
    sourceLanguage: String?,
    targetLanguage: String,
    text: String
): String? {
    if (ActivityManager.isUserAMonkey()) return null
    val key = generateKey(sourceLanguage, targetLanguage, text)

    // A missing key yields null instead of calling get. An absent entry is thus reported as "not
    // translated" and does not throw.
    return if (pufferDB.contains(key)) {
        pufferDB.get<String>(key)
    }else {
        null
    }
}

private fun generateKey(
    sourceLanguage: String?,
    targetLanguage: String,
    text: String
): String {
    // A null source language is written as "null" in the key. So "null-en-hi" and an explicit
    // "null" source share one entry, while "auto" gets a separate entry.
    val key = "$sourceLanguage-$targetLanguage-$text"
    // Base64 hides the '-' separators and any odd characters in the text. DEFAULT appends line
    // breaks, so the same flag must be used for both storing and reading.
    return Base64.encodeToString(key.toByteArray(), Base64.DEFAULT)
}
