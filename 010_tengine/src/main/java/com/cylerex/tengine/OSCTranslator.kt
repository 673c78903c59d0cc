/*
 * Translates a Trans by trying the local store first, then offline translation when it is enabled,
 * then the paid server translator. Each stage returns a Flowable of the same Trans, and flatMap
 * chains them so a later stage is used only when an earlier one emits an unsuccessful result.
 * Successful non-empty translations are written back to the store, and offline outcomes are
 * reported as local broadcast events.
 */
package com.cylerex.tengine

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.annotation.Keep
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.tengine.offline.TranslateFlow
import com.cylerex.tengine.offline.startOfflineTranslate
import com.cylerex.tengine.store.readTranslation
import com.cylerex.tengine.store.storeTranslation
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Holds the keys and the offline flags; the four keys are used only when they are forwarded to the
 * server translator.
 */
@Keep
internal class OSCTranslator constructor(
    private val context: Context,
    private val serverAppKey: String? = null,
    private val serverAppSecret: String? = null,
    private val googleKey: String? = null,
    private val microsoftKey: String? = null,
    private val isEnabledOfflineTranslate: Boolean,
    private val isDownloadModelIfNeeded: Boolean = true,
) {

    fun translate(trans: Trans) = run {

        // Built once per call, so the store-miss branch and both offline fallbacks return this
        // same server Flowable.
        val translateByServerCharge = transByServerChargeFlow(trans)

        // An unsuccessful offline result and an offline error both end in the server flow, so the
        // caller never sees the offline error itself; an error of the server flow is passed on, not
        // sent to the server again.
        val transByOfflineFlow = transByOffline(trans, isDownloadModelIfNeeded).flatMap({
            if (it.isSuccessed()) {
                Flowable.just(it)
            } else {
                translateByServerCharge
            }
        }, { translateByServerCharge }, { Flowable.empty() })

        transByStore(trans).flatMap {
            when {
                it.isSuccessed() -> {
                    Flowable.just(it)
                }
                // 离线翻译
                isEnabledOfflineTranslate -> {
                    transByOfflineFlow
                }
                else -> {
                    // 在线收费翻译
                    translateByServerCharge
                }
            }
        }.doOnNext {
            val translation = it.result?.translation;
            // An empty or null translation is never stored, even when the result counts as
            // successful.
            if (!TextUtils.isEmpty(translation) && it.isSuccessed()) {
                saveTrans(it.from, it.to, it.text, translation!!)
            }
        }
    }

    /**
     * Tags each offline result with a success or failure event before translate decides whether to
     * fall back to the server.
     */
    private fun transByOffline(
        trans: Trans,
        isDownloadModelIfNeeded: Boolean = true
    ) = TranslateFlow().startOfflineTranslate(trans, isDownloadModelIfNeeded).doOnNext {
        if (it.isSuccessed()) {
            sendTranslateEvent("Trans_offline_translate_success", it)
        } else {
            sendTranslateEvent("Trans_offline_translate_failure", it)
        }
    }


    /**
     * Copies every key and both offline flags into the server translator's builder, so it gets the
     * same configuration as this class.
     */
    private fun transByServerChargeFlow(trans: Trans) = context.translateBySCTranslator(trans) {
        googleKey = this@OSCTranslator.googleKey
        microsoftKey = this@OSCTranslator.microsoftKey
        serverAppKey = this@OSCTranslator.serverAppKey
        serverAppSecret = this@OSCTranslator.serverAppSecret
        isEnabledOfflineTranslate(this@OSCTranslator.isEnabledOfflineTranslate)
        isDownloadModelIfNeeded(this@OSCTranslator.isDownloadModelIfNeeded)
    }

    private fun transByStore(trans: Trans) = run {
        val sourceLanguage = trans.from
        val targetLanguage = trans.to
        val text = trans.text

        val context = context
        // The store read runs on the io scheduler; if the read throws, the error reaches
        // translate's flatMap as an error, not as a miss.
        Flowable.fromCallable {

            val translation = context.readTranslation(sourceLanguage, targetLanguage, text)
            if (translation != null) {
                // The passed Trans is changed in place and emitted again, so the caller's object
                // carries the store result; a hit gets code 0 and isCached true.
                trans.result = Trans.Result(
                    0,
                    translation,
                    isCached = true,
                    source = "store"
                )
            } else {
                // A miss gets code 4 with a null translation and isCached false.
                trans.result = Trans.Result(
                    4,
                    translation,
                    isCached = false,
                    source = "store"
                )
            }
            trans
        }.subscribeOn(Schedulers.io())
    }

    private fun saveTrans(sourceLanguage: String?, targetLanguage: String, text: String, translation: String) {
        storeTranslation(context, sourceLanguage, targetLanguage, text, translation)
    }


    private fun sendTranslateEvent(
        eventId: String,
        trans: Trans
    ) {
        // The language parameter joins the pair as from-to; for example, from en and to fr give
        // "en-fr".
        appendEvent(
            eventId,
            hashMapOf("language" to "${trans.from}-${trans.to}")
        )
    }


    @Suppress("FunctionName")
    private fun <T> transformer(): FlowableTransformer<T, T> {
        return FlowableTransformer {
            it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
    }

    private fun appendEvent(
        eventId: String?,
        params: HashMap<String, String>? = null
    ) {
        // Any broadcast failure is printed and caught, so event reporting never throws into the
        // doOnNext of the offline stream.
        try {
            Intent().also {
                it.action = "ACTION_DATA_TRANS"
                it.putExtra("EXTRA_EVENT_ID", eventId)
                it.putExtra("EXTRA_EVENT_PARAMS", params)
                LocalBroadcastManager.getInstance(context).sendBroadcast(it)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
