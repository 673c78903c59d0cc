package com.cylerex.tengine

import android.content.Context

/**
 * Holds the optional keys for each translation backend.
 */
abstract class Builder {
    protected var serverKey: String? = null
    protected var googleKey: String? = null
    protected var microsoftKey: String? = null

    /**
     * Private constructor, so only code inside Builder can create instances.
     */
    private constructor(context: Context)
}
