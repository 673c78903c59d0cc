/*
 * Chainable setters fill in the options inherited from Builder, and each one returns this same
 * instance. A later call to the same setter overwrites the earlier value. Options that are never
 * set keep Builder's defaults: null for the keys and the secret, and false for both flags.
 */
package com.cylerex.tengine

import android.content.Context

/**
 * The context is kept as a public property and is also passed on to Builder's constructor.
 */
class TranslatorBuilder(val context: Context) : Builder(context) {

    fun setServerAppKey(serverAppKey: String?): TranslatorBuilder {
        this.serverAppKey = serverAppKey
        return this
    }

    fun setServerAppSecret(serverAppSecret: String?): TranslatorBuilder {
        this.serverAppSecret = serverAppSecret
        return this
    }

    fun setGoogleKey(googleKey: String?): TranslatorBuilder {
        this.googleKey = googleKey
        return this
    }

    fun isEnabledOfflineTranslate(isEnabledOfflineTranslate: Boolean): TranslatorBuilder {
        this.isEnabledOfflineTranslate = isEnabledOfflineTranslate
        return this
    }

    fun isDownloadModelIfNeeded(isDownloadModelIfNeeded: Boolean): TranslatorBuilder {
        this.isDownloadModelIfNeeded = isDownloadModelIfNeeded
        return this
    }

    fun setMicrosoftKey(microsoftKey: String?): TranslatorBuilder {
        this.microsoftKey = microsoftKey
        return this
    }
}
