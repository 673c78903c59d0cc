package com.cylerex.tengine

import android.content.Context

/**
 * Sealed, so only subclasses in this module can extend it; the setters are protected, so values
 * change only through a subclass such as TranslatorBuilder.
 */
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

    /**
     * Whether it is necessary to download the model when the model does not exist
     *
     * default is FALSE
     */
    var isDownloadModelIfNeeded = false
        protected set

}
