/*
 * Fluent configuration for a translator: each setter stores one key or flag on a property that is
 * not declared here, so it comes from Builder, and returns this same builder via apply, so calls
 * chain in any order.
 */
package com.cylerex.tengine

import android.content.Context

class TranslatorBuilder(val context: Context) : Builder(context) {

    /**
     * Null is accepted and stored as is, nothing is checked here, and calling a setter again
     * simply overwrites the earlier value.
     */
    fun setServerAppKey(serverAppKey: String?) = apply {
        this.serverAppKey = serverAppKey
    }

    fun setServerAppSecret(serverAppSecret: String?) = apply {
        this.serverAppSecret = serverAppSecret
    }

    fun setGoogleKey(googleKey: String?) = apply {
        this.googleKey = googleKey
    }

    fun setMicrosoftKey(microsoftKey: String?) = apply {
        this.microsoftKey = microsoftKey
    }

    fun isEnabledOfflineTranslate(isEnabledOfflineTranslate: Boolean) = apply {
        this.isEnabledOfflineTranslate = isEnabledOfflineTranslate
    }

    fun isDownloadModelIfNeeded(isDownloadModelIfNeeded: Boolean) = apply {
        this.isDownloadModelIfNeeded = isDownloadModelIfNeeded
    }

    fun isEnabledYandex(isEnabledYandex: Boolean) = apply {
        this.isEnabledYandex = isEnabledYandex
    }
}
