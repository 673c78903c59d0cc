/*
 * Runs an offline translation for a Trans request and writes the outcome back onto that same
 * Trans. The target language is checked first against ML Kit's supported list. Then a fixed-source
 * or auto-detecting translation on TranslateFlow is chosen, and each TranslateFlow.Result is
 * mapped onto trans.result. Result code 201 becomes success code 0. Codes 101 and 301 leave
 * trans.result unchanged, and every other code becomes failure code 4.
 */
package com.cylerex.tengine.offline

import com.google.mlkit.nl.translate.TranslateLanguage
import com.cylerex.tengine.Trans
import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

/**
 * 启动脱机翻译
 *
 * 缺少模型时，通过 [downloadModelIfNeeded] 可以自动下载相关翻译模型。
 */
fun TranslateFlow.startOfflineTranslate(
    trans: Trans,
    downloadModelIfNeeded: Boolean = false
): Flowable<Trans> {
    val supportLanguageList = TranslateLanguage.getAllLanguages()
    val to = trans.to
    if (!supportLanguageList.contains(to)) {
        trans.result = Trans.Result(
            code = 4,
            type = "offline"
        )
        return Flowable.just(trans)
    }
    val text = trans.text
    val func = Function<TranslateFlow.Result, Trans> { result ->
        when (result.code) {
            100 -> {
                trans.result = Trans.Result(
                    code = 4,
                    message = result.exception?.localizedMessage,
                    type = "offline"
                )
            }
            // These codes keep whatever trans.result already held, so the emitted Trans may carry
            // an earlier result.
            101, 301 -> {}
            200 -> {
                trans.result = Trans.Result(
                    code = 4,
                    message = result.exception?.localizedMessage,
                    type = "offline"
                )
            }
            // This is the only success branch. The reported language comes from
            // identifyLanguageCode.
            201 -> {
                trans.result = Trans.Result(
                    code = 0,
                    translation = result.translation,
                    language = result.identifyLanguageCode,
                    type = "offline"
                )
            }
            300 -> {
                trans.result = Trans.Result(
                    code = 4,
                    message = result.exception?.localizedMessage,
                    type = "offline"
                )
            }
            303 -> {
                trans.result = Trans.Result(
                    code = 4,
                    message = result.exception?.localizedMessage,
                    type = "offline"
                )
            }
            else -> {
                trans.result = Trans.Result(
                    code = 4,
                    message = result.exception?.localizedMessage,
                    type = "offline"
                )
            }
        }
        // The same trans instance is mutated and returned for every emission.
        trans
    }
    val source = trans.from
    // The source language is used only when it is non-null and supported. For example, a null from
    // falls through to autoTranslate.
    return if (null != source && supportLanguageList.contains(source)) {
        translate(source, to, text, downloadModelIfNeeded, true)
            .map(func)
    } else {
        // Only the auto-detect path is moved to Schedulers.single(). The fixed-source path runs on
        // whatever scheduler the caller subscribes on.
        autoTranslate(to, text, downloadModelIfNeeded, true)
            .map(func)
            .subscribeOn(Schedulers.single())
    }
}
