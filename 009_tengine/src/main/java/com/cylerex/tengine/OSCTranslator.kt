/*
 * Translates a Trans by checking a local store first, then an offline engine if it is enabled,
 * then the server translator, and writes successful results back to the store. translate starts
 * from transByStore, whose result code picks the next flow inside a flatMap. A doOnNext after it
 * saves any code-0 result that has a non-empty translation. Offline results also raise local
 * broadcast events through sendTranslateEvent and appendEvent.
 */
package com.cylerex.tengine

import android.content.Context
import android.content.Intent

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

    fun translate(trans: Trans): Flowable<Trans> {
        // Built once and reused by both offline fallbacks and by the branch taken when offline
        // translation is disabled.
        val transByServerChargeFlow = transByServerChargeFlow(trans)
        // On an offline result with a non-zero code or an offline error, the server flow runs
        // instead, so offline never ends the chain with a failure by itself; an error of the server
        // flow is passed on, not sent to the server again.
        val offlineFlow = transByOffline(trans, isDownloadModelIfNeeded)
            .flatMap({ if (it.result?.code == 0) Flowable.just(it) else transByServerChargeFlow },
                { transByServerChargeFlow }, { Flowable.empty() })

        // transByStore sets result on the same Trans instance that the offline and server flows
        // were given, so on a miss they receive it carrying the store's code 4 result.
        return transByStore(trans)
            .flatMap {
                when {
                    // Code 0 from the store means a cache hit, which is emitted without any
                    // further translation.
                    it.result?.code == 0 -> Flowable.just(it)
                    isEnabledOfflineTranslate -> offlineFlow
                    else -> transByServerChargeFlow
                }
            }
            .doOnNext {
                val translation = it.result?.translation
                // A cache hit also passes this check and is written to the store again, while an
                // empty translation or a non-zero code is not saved.
                if (!translation.isNullOrEmpty() && it.result?.code == 0) {
                    saveTrans(it.from, it.to, it.text, translation!!)
                }
            }
    }

    private fun transByStore(trans: Trans): Flowable<Trans> =
        Flowable.fromCallable {
            val translation = readTranslation(trans.from, trans.to, trans.text)
            // A found translation gets code 0, and a miss gets code 4 with a null translation;
            // both are tagged with source "store".
            trans.result = if (translation != null) {
                Trans.Result(0, translation, isCached = true, source = "store")
            } else {
                Trans.Result(4, translation, isCached = false, source = "store")
            }
            trans
        }

    private fun saveTrans(from: String, to: String, text: String, translation: String) {
        storeTranslation(from, to, text, translation)
    }

    private fun transByServerChargeFlow(trans: Trans): Flowable<Trans> {
        val serverCharge = translateBySCTranslator(context, trans) {
            googleKey = this@OSCTranslator.googleKey
            microsoftKey = this@OSCTranslator.microsoftKey
            serverAppKey = this@OSCTranslator.serverAppKey
            serverAppSecret = this@OSCTranslator.serverAppSecret
            isEnabledOfflineTranslate(this@OSCTranslator.isEnabledOfflineTranslate)
            isDownloadModelIfNeeded(this@OSCTranslator.isDownloadModelIfNeeded)
        }
        return serverCharge
    }

    private fun transByOffline(trans: Trans, isDownloadModelIfNeeded: Boolean = true): Flowable<Trans> {
        val offlineTranslate = TranslateFlow()
            .startOfflineTranslate(trans, isDownloadModelIfNeeded)
        return offlineTranslate
            .doOnNext {
                // A null result counts as a failure, and errors from the offline flow raise no
                // event because doOnNext sees only emitted items.
                if (it.result?.code == 0) {
                    sendTranslateEvent("Trans_offline_translate_success", it)
                } else {
                    sendTranslateEvent("Trans_offline_translate_failure", it)
                }
            }
    }

    private fun sendTranslateEvent(eventId: String, trans: Trans) {
        // For example, from "en" and to "fr" give the parameter language=en-fr.
        appendEvent(eventId, hashMapOf("language" to "${trans.from}-${trans.to}"))
    }

    private fun appendEvent(eventId: String, params: HashMap<String, String>? = null) {
        // Failures while sending the broadcast are printed and dropped, so event reporting never
        // breaks the translation chain.
        kotlin.runCatching {
            val intent = Intent("ACTION_DATA_TRANS")
            intent.putExtra("EXTRA_EVENT_ID", eventId)
            intent.putExtra("EXTRA_EVENT_PARAMS", params)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }.onFailure {
            it.printStackTrace()
        }
    }

    private fun <T> transformer() = FlowableTransformer<T, T> {
        it.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

}
