/*
 * Gathers the keys and the offline settings for a Translator through chained setters, keeps them
 * in properties inherited from Builder, and passes their current values to the Translator
 * constructor in build, so every setter call must come before build.
 */
package com.cylerex.tengine

import android.content.Context

class TranslatorBuilder(private val context: Context)  : Builder(context) {
    /**
     * Each setter returns this same builder through apply, so calls can chain in any order.
     */
    fun setServerKey_2(serverKey: String): TranslatorBuilder {
        return apply { this.serverKey = serverKey }
    }
    fun setGoogleKey_2(googleKey: String): TranslatorBuilder {
        return apply { this.googleKey = googleKey }
    }
    fun setMicrosoftKey_2(microsoftKey: String): TranslatorBuilder {
        return apply { this.microsoftKey = microsoftKey }
    }
    fun isEnabledOfflineTranslate(isEnabledOfflineTranslate: Boolean): TranslatorBuilder {
        return apply { this.isEnabledOfflineTranslate = isEnabledOfflineTranslate }
    }
    fun isDownloadModelIfNeeded(isDownloadModelIfNeeded: Boolean): TranslatorBuilder {
        return apply { this.isDownloadModelIfNeeded = isDownloadModelIfNeeded }
    }
    fun build() = Translator(
        context = context,
        serverKey = serverKey,
        googleKey = googleKey,
        microsoftKey = microsoftKey,
        isEnabledOfflineTranslate = isEnabledOfflineTranslate,
        downloadModelIfNeeded = isDownloadModelIfNeeded
    )
}
