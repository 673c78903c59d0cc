package com.cylerex.tengine.store

import android.content.Context
import android.os.StatFs
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Skips storing silently when free internal space is below the threshold.
 */
suspend fun Context.storeTranslation(sourceLanguage: String?, targetLanguage: String, text: String, translation: String) = withContext(
    Dispatchers.IO) {
    if (isAvailableInternalMemory()) {
        val key = generateKey(sourceLanguage, targetLanguage, text)
        RoomHelper.instance(applicationContext).insertValue(key, translation)
    }
}

suspend fun Context.readTranslation(sourceLanguage: String?, targetLanguage: String, text: String): String? = withContext(Dispatchers.IO) {
    val key = generateKey(sourceLanguage, targetLanguage, text)
    RoomHelper.instance(applicationContext).queryValue(key)
}

/**
 * A null source language becomes the text "null" in the key. Reads and writes must both build keys
 * here, since the DEFAULT Base64 flags add line breaks.
 */
private fun generateKey(sourceLanguage: String?, targetLanguage: String, text: String): String {
    return Base64.encodeToString("$sourceLanguage-$targetLanguage-$text".toByteArray(), Base64.DEFAULT)
}

private fun Context.getAvailableInternalMemorySize(): Long {
    val path = filesDir
    val stat = StatFs(path.path)
    val blockSize = stat.blockSizeLong
    val availableBlocks = stat.availableBlocksLong
    // Free bytes equal available blocks times block size, counted on the filesystem that holds
    // filesDir.
    return availableBlocks * blockSize
}

// True when at least 5 MB of internal storage is free
fun Context.isAvailableInternalMemory(): Boolean {
    // 5 * 1024 * 1024 = 5,242,880 bytes; the L suffix makes the comparison use Long.
    return getAvailableInternalMemorySize() >= 5 * 1024 * 1024L
}
