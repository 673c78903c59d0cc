/*
 * Chainable wrappers forward each key to the inherited setters, and build then passes the context
 * and the three stored keys to a new Translator.
 */
package com.cylerex.tengine

import android.content.Context

class TranslatorBuilder(private val context: Context) : Builder(context){
    /**
     * apply returns this builder, so calls can be chained.
     */
    fun setServerKey_2(serverKey:String) = apply {
        setServerKey(serverKey)
    }
    fun setGoogleKey_2(googleKey:String) = apply {
        setGoogleKey(googleKey)
    }
    fun setMicrosoftKey_2(microsoftKey:String)= apply {
        setMicrosoftKey(microsoftKey)
    }

    fun build():Translator{
        return Translator(
            context,
            serverKey,
            googleKey,
            microsoftKey
        )
    }
}
