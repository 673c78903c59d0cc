/*
 * Connects callers to the translation engines. translate streams one Trans through
 * translateByOSCTranslator, using keys read from Config. multiTranslate runs a batch request and
 * stores either its result or an error Result on the MultiTextTrans it was given. DEBUG is a
 * mutable global flag that setDebug sets.
 */
package com.cylerex.translator.link

import android.content.Context
import androidx.annotation.Keep
import com.cylerex.tengine.Trans
import com.cylerex.tengine.translateByOSCTranslator
import com.cylerex.translate.MultiTextTranslator
import io.reactivex.Flowable

var DEBUG = false
fun setDebug(debug: Boolean) {
    DEBUG = debug
}

@Keep
fun Context.translate(trans: Trans): Flowable<Trans> {
    return translateByOSCTranslator(
        trans, builder = {
            setServerAppKey(this@translate.getServerAppKey())
            setServerAppSecret(this@translate.getServerAppSecret())
            setGoogleKey(this@translate.getGoogleKey())
            setMicrosoftKey(this@translate.getMicrosoftKey())
            isDownloadModelIfNeeded(false)
            isEnabledOfflineTranslate(true)
        })
}

@Keep
suspend fun Context.multiTranslate(multiTrans: MultiTextTrans): MultiTextTrans {
    val appKey = this.getServerAppKey()
    val appSecret = this.getServerAppSecret()
    if (appKey != null && appSecret != null) {
        val result = try {
            val (
                sourceTexts,
                sourceLang,
                targetLang,
                obj) = multiTrans
            // Nothing here switches dispatcher, so execute() runs in whatever coroutine context
            // the caller uses.
            MultiTextTranslator.Builder()
                .setAppKey(appKey)
                .setSecret(appSecret)
                .setSourceLanguage(sourceLang)
                .setTargetLanguage(targetLang)
                .setTexts(sourceTexts)
                .build().execute()
        } catch (e: Exception) {
            // Any exception becomes a Result with state -1 and the exception message, so callers
            // check state instead of catching.
            e.printStackTrace()
            MultiTextTranslator.Result(
                multiTrans.sourceLanguage,
                multiTrans.targetLanguage,
                multiTrans.sourceTexts,
                msg = e.message,
                state = -1
            )
        }
        // The result is written onto the caller's own object, which is then returned.
        multiTrans.result = result
    } else {
        multiTrans.result = MultiTextTranslator.Result(
            multiTrans.sourceLanguage,
            multiTrans.targetLanguage,
            multiTrans.sourceTexts,
            msg = "appKey is null or appSecret is null",
            state = -1
        )
    }
    return multiTrans
}
