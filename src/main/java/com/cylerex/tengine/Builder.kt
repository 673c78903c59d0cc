/*
 * Holds translation configuration: server app key and secret, Google and Microsoft keys, and flags
 * for offline translation, model download and Yandex. The setters are protected, so only
 * subclasses assign them.
 */
package com.cylerex.tengine

import android.content.Context

sealed class Builder(context: Context) {
    var serverAppKey: String? = null
        protected set

    var serverAppSecret: String? = null
        protected set

    var googleKey: String? = null
        protected set

    var microsoftKey: String? = null
        protected set

    var isEnabledOfflineTranslate: Boolean = false
        protected set

    var isDownloadModelIfNeeded: Boolean = false
        protected set

    var isEnabledYandex: Boolean = false
        protected set
}
