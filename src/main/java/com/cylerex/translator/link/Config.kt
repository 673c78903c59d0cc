/*
 * Supplies translation keys and feature switches from remote config, falling back to bundled
 * string resources for the server key and secret. It also computes when offline translation
 * becomes available. The encode and decode pair reverses a string and applies Base64 twice, and
 * decode undoes encode's steps in reverse order.
 */
package com.cylerex.translator.link

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.cylerex.translate.config.getBooleanFromRemoteConfig
import com.cylerex.translate.config.getLongFromRemoteConfig
import com.cylerex.translate.config.getStringFromRemoteConfig
import com.cylerex.translate.config.silenceDate

fun Context.getServerAppKey(): String? {
    var value = getStringFromRemoteConfig(this, "server_subscription_key")
    // A null or empty remote value falls back to the decoded resource string, so the remote value
    // wins only when it has content.
    if (TextUtils.isEmpty(value)) {
        value = getString(R.string.s_ky).decode()
    }
    return value
}

fun Context.getServerAppSecret(): String? {
    var value = getStringFromRemoteConfig(this, "server_subscription_secret")
    if (TextUtils.isEmpty(value)) {
        value = getString(R.string.s_st).decode()
    }
    return value
}

fun Context.getGoogleKey(): String? {
    return getStringFromRemoteConfig(this, "google_subscription_key")
}

fun Context.getMicrosoftKey(): String? {
    return getStringFromRemoteConfig(this, "microsoft_subscription_key")
}

/**
 * 获取可使用离线翻译功能的时间
 */
fun Context.getOfflineTranslateLimitDate(): Long {
    // A missing config value gives 30 days, while zero or a negative count calls silenceDate()
    // with no argument.
    val days = getLongFromRemoteConfig(this, "silence_days")?.toInt() ?: 30
    if (days <= 0) return silenceDate()
    return silenceDate(days)
}

fun Context.isEnabledOfflineTranslate(): Boolean {
    val date = getOfflineTranslateLimitDate()
    val millis = System.currentTimeMillis()
    // Enabled once the current time reaches the limit, so a limit exactly equal to now already
    // counts as enabled.
    return millis >= date
}

fun Context.isEnabledYandex(): Boolean {
    return getBooleanFromRemoteConfig(this, "translator_yandex") ?: false
}

fun String.encode(): String {
    return this.reversed().encode64().encode64()
}

fun String.decode(): String {
    return this.decode64().decode64().reversed()
}

fun String.decode64(): String {
    val decode = Base64.decode(this, Base64.DEFAULT)
    // The String constructor and toByteArray both use the platform default charset.
    return String(decode)
}

fun String.encode64(): String {
    return Base64.encodeToString(toByteArray(), Base64.DEFAULT)
}
