/*
 * Translates a Trans request by trying a local store of past translations first, then an on-device
 * translator when offline translation is enabled, then a server translator, and stops at the first
 * result whose code is SUCCESS. When the request has no source language, or "auto", ML Kit
 * language identification fills in trans.from before the store lookup. The same Trans object is
 * changed along the way: detection sets from and each stage sets result, so later stages read what
 * earlier ones wrote. Successful non-empty translations are written back to the store, and
 * progress is reported as local broadcasts through appendEvent.
 */
package com.cylerex.tengine

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log

import androidx.annotation.Keep
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.nl.languageid.LanguageIdentification

import com.cylerex.tengine.offline.LanguageIdentifierCanceller
import com.cylerex.tengine.offline.TranslateFlow
import com.cylerex.tengine.offline.startOfflineTranslate
import com.cylerex.tengine.store.readTranslation
import com.cylerex.tengine.store.storeTranslation

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

import org.reactivestreams.Publisher
import java.util.concurrent.Callable

/**
 * The keys are all optional and are only handed on to the server translator; the two flags steer
 * both the local fallback order and the server translator's own settings.
 */
@Keep
class OSCTranslator(
    private val context: Context,
    private val serverAppKey: String? = null,
    private val serverAppSecret: String? = null,
    private val googleKey: String? = null,
    private val microsoftKey: String? = null,
    private val isEnabledOfflineTranslate: Boolean,
    private val isDownloadModelIfNeeded: Boolean = true
) {
    public fun translate(
        trans: Trans
    ): Flowable<Trans> {
        // Built once and reused both as the fallback after an offline failure and as the direct
        // fallback after a store miss when offline translation is off.
        val transByServer = transByServerChargeFlow(trans)
        // An offline failure or error goes on to the server flow; an error of the server flow
        // itself is passed on, not sent to the server again.
        val offlineFlow = transByOffline(trans, isDownloadModelIfNeeded)
            .flatMap(Function {
                // When the offline flow completes, an empty flow is added, so only its items and
                // its error decide whether the server is asked.
                if (it.result?.code == Trans.SUCCESS) {
                    Flowable.just(it)
                } else {
                    transByServer
                }
            }, Function { transByServer }, Callable { Flowable.empty() })
        val storeFlowFlatMapper = Function<Trans, Publisher<Trans>> {
            if (it.result?.code == Trans.SUCCESS) {
                Flowable.just(it)
            } else {
                // A store miss arrives here with code ERROR_OTHER from transByStore, so it is sent
                // on to the next translator.
                if (isEnabledOfflineTranslate) {
                    offlineFlow
                } else {
                    transByServer
                }
            }
        }
        // Runs for every emitted Trans, store hits included, and saves only a non-empty
        // translation with code SUCCESS, so failed results never reach the store.
        val storeNext = Consumer<Trans> {
            val translation = it.result?.translation
            if (!TextUtils.isEmpty(translation)) {
                if (it.result?.code == Trans.SUCCESS) {
                    saveTrans(it.from, it.to, it.text, translation!!)
                }
            }
        }
        // Detects the source language of the text when none was given
        val languageId = Flowable.create<Trans>({ emitter ->
            val languageIdentifier = LanguageIdentification.getClient()
            emitter.setCancellable(LanguageIdentifierCanceller(languageIdentifier))
            languageIdentifier.identifyLanguage(trans.text)
                .addOnCompleteListener(OnCompleteListener {
                    // A failed task has no result; the failure listener below answers for it.
                    if (!it.isSuccessful) return@OnCompleteListener
                    val languageCode = it.result
                    if (!languageCode.isNullOrEmpty() && languageCode != "und") {
                        Log.d("cjslog", "dected:" + it.result)
                        // Strips a "-Latn" suffix, so "ja-Latn" becomes "ja" while "en" stays
                        // whole; for "und" or an empty code, from keeps its earlier value.
                        trans.from = languageCode.substringBefore("-Latn", languageCode)
                    }
                    appendEvent(
                        "language_check_before_trans",
                        hashMapOf("language_id" to trans.from)
                    )
                    Log.d("cjslog", "language id:" + trans.from)
                    emitter.onNext(trans)
                })
                .addOnFailureListener(OnFailureListener {
                    Log.d("cjslog", "dected failed")
                    // Failure still emits the same trans, so the lookup goes on with the source
                    // language it already had.
                    emitter.onNext(trans)
                })
        }, BackpressureStrategy.BUFFER)
        Log.d("cjslog", "trans request from:" + trans)
        // Any non-empty source other than "auto" skips detection; a request with from "en" goes
        // straight to the store.
        return if (!trans.from.isNullOrEmpty() && trans.from != "auto") {
            transByStore(trans)
                .flatMap(storeFlowFlatMapper)
                .doOnNext(storeNext)
        } else {
            // transByStore is called inside flatMap so that it reads from after detection has set
            // it.
            languageId.flatMap { transByStore(it) }
                .flatMap(storeFlowFlatMapper)
                .doOnNext(storeNext)
        }
    }

    private fun transByOffline(
        trans: Trans,
        isDownloadModelIfNeeded: Boolean = true
    ): Flowable<Trans> = TranslateFlow().startOfflineTranslate(trans, isDownloadModelIfNeeded)
        .doOnNext(Consumer {
            // Each offline item sends one success or failure event before the translate flow
            // decides on a server fallback.
            if (it.result?.code == Trans.SUCCESS) {
                sendTranslateEvent("Trans_offline_translate_success", it)
            } else {
                sendTranslateEvent("Trans_offline_translate_failure", it)
            }
        })

    private fun transByServerChargeFlow(trans: Trans): Flowable<Trans> =
        context.translateBySCTranslator(trans) {
            this.setGoogleKey(this@OSCTranslator.googleKey)
            this.setMicrosoftKey(this@OSCTranslator.microsoftKey)
            this.setServerAppKey(this@OSCTranslator.serverAppKey)
            this.setServerAppSecret(this@OSCTranslator.serverAppSecret)
            this.isEnabledOfflineTranslate(this@OSCTranslator.isEnabledOfflineTranslate)
            this.isDownloadModelIfNeeded(this@OSCTranslator.isDownloadModelIfNeeded)
        }

    private fun transByStore(trans: Trans): Flowable<Trans> {
        // from, to and text are read when the flow is built, not when it runs, so they must
        // already be final at this call.
        val from = trans.from
        val to = trans.to
        val text = trans.text
        return Flowable.fromCallable {
            val translation = readTranslation(from, to, text)
            // The result is written onto the passed trans itself, replacing any earlier result,
            // and the same object is emitted.
            trans.result = if (translation == null) {
                Trans.Result(
                    code = Trans.ERROR_OTHER,
                    translation = translation,
                    isCached = false,
                    source = "store"
                )
            } else {
                Trans.Result(
                    code = Trans.SUCCESS,
                    translation = translation,
                    isCached = true,
                    source = "store"
                )
            }
            trans
        }
    }

    private fun saveTrans(
        from: String?,
        to: String,
        text: String,
        translation: String
    ) {
        storeTranslation(from, to, text, translation)
    }

    private fun sendTranslateEvent(eventId: String, trans: Trans) {
        // The language parameter joins source and target, such as "en-fr"; a null from gives
        // "null-fr".
        appendEvent(eventId, hashMapOf("language" to "${trans.from}-${trans.to}"))
    }

    internal fun appendEvent(eventId: String, params: HashMap<String, String?>? = null) {
        try {
            val intent = Intent("ACTION_DATA_TRANS")
            intent.putExtra("EXTRA_EVENT_ID", eventId)
            intent.putExtra("EXTRA_EVENT_PARAMS", params)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Returns each upstream unchanged, so applying it leaves a flow as it was.
     */
    private fun <T> transformer(): FlowableTransformer<T, T> = FlowableTransformer { upstream -> upstream }

}
