package com.cylerex.translate.config

import android.content.Context
import com.cylerex.translate.kv.currentApplication
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import java.util.concurrent.TimeUnit

/**
 * Firebase Remote Config values; null where the key has no value.
 */
fun getStringFromRemoteConfig(context: Context, key: String): String? = remoteValue(key)?.asString()

fun getLongFromRemoteConfig(context: Context, key: String): Long? = remoteValue(key)?.asLong()

fun getBooleanFromRemoteConfig(context: Context, key: String): Boolean? = remoteValue(key)?.asBoolean()

/**
 * A STATIC source means neither a fetched nor a default value exists. Returning null there avoids
 * Firebase's "", 0 and false placeholders.
 */
private fun remoteValue(key: String): FirebaseRemoteConfigValue? = FirebaseRemoteConfig.getInstance()
    .getValue(key).takeIf { it.source != FirebaseRemoteConfig.VALUE_SOURCE_STATIC }

/**
 * The application's first install time plus the given days, in milliseconds.
 */
fun silenceDate(days: Int = 0): Long {
    // With no application, the install time counts as 0. The result is then just the days in ms,
    // e.g. days = 3 gives 259,200,000.
    val installTime = currentApplication()?.run { packageManager.getPackageInfo(packageName, 0).firstInstallTime }
    return (installTime ?: 0L) + TimeUnit.DAYS.toMillis(days.toLong())
}
