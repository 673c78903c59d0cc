/*
 * Holds a batch translation request plus an opaque obj; multiTranslate fills result in place and
 * returns this same instance.
 */
package com.cylerex.translator.link

import androidx.annotation.Keep
import com.cylerex.translate.MultiTextTranslator

@Keep
data class MultiTextTrans(val sourceTexts: ArrayList<String>,
                          val sourceLanguage: String,
                          val targetLanguage: String,
                          val obj: Any? = null) {
    var result: MultiTextTranslator.Result? = null
}
