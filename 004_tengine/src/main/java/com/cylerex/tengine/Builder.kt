package com.cylerex.tengine

import android.content.Context

/**
 * Holds the optional keys for each translation backend.
 */
abstract class Builder {
    protected var serverKey: String? = null
    protected var googleKey: String? = null
    protected var microsoftKey: String? = null
    protected var isEnabledOfflineTranslate: Boolean = false
    protected var isDownloadModelIfNeeded: Boolean = false

    /**
     * Protected constructor, so only subclasses such as TranslatorBuilder create instances.
     */
    protected constructor(context: Context)
}
