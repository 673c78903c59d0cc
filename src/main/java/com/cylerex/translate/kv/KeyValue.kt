package com.cylerex.translate.kv

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager

object KeyValue {
    /**
     * The running application's default preferences, or null where no application is running.
     */
    @Suppress("DEPRECATION")
    fun defaultSharedPrefer(): SharedPreferences? =
        currentApplication()?.let { PreferenceManager.getDefaultSharedPreferences(it) }
}

/**
 * The running application, found without a Context through the framework's ActivityThread; null
 * outside an application.
 */
internal fun currentApplication(): Application? = runCatching {
    // currentApplication is a static method, so it is invoked with null. Any failure, such as the
    // class being absent off Android, yields null.
    Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
}.getOrNull()
