/*
 * Caches translations in the default shared preferences under a Base64 key built from both
 * languages and the text; reads and writes are both skipped during monkey tests.
 */
package com.cylerex.tengine.store

import android.app.ActivityManager
import android.util.Base64
import com.cylerex.translate.kv.KeyValue

fun storeTranslation(sourceLanguage: String?, targetLanguage: String, text: String, translation: String) {
    val key = generateKey(sourceLanguage, targetLanguage, text)
    // Nothing is persisted while a monkey test drives the app
    if (ActivityManager.isUserAMonkey()) return
    val prefer = KeyValue.defaultSharedPrefer()
    prefer?.edit()?.putString(key, translation)?.apply()
}

fun readTranslation(sourceLanguage: String?, targetLanguage: String, text: String): String? {
    val key = generateKey(sourceLanguage, targetLanguage, text)
    if (ActivityManager.isUserAMonkey()) return null
    val prefer = KeyValue.defaultSharedPrefer()
    // Returns null both on a cache miss and when no preferences are available.
    return prefer?.getString(key, null)
}

private fun generateKey(sourceLanguage: String?, targetLanguage: String, text: String): String {
    // A null source language appears as the literal text null, so the key for text Hi into en is
    // encoded from null-en-Hi.
    val key = "$sourceLanguage-$targetLanguage-$text".toByteArray(Charsets.UTF_8)
    return Base64.encodeToString(key, Base64.DEFAULT)
}
