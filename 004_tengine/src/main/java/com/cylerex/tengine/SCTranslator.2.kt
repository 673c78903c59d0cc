/*
 * Translates a Trans by trying a chain of sources in order: the local store, then a self-hosted
 * server, then Google Cloud, then Microsoft. Each network source is present only when its key was
 * given, and the server also needs its secret. Every stage writes its outcome into trans.result on
 * the same Trans instance and emits that instance, with code 0 for success and 4 for failure, so
 * the next stage decides by reading the code. Network calls run on the io scheduler and deliver on
 * the Android main thread, successful non-empty results are written back to the store, and each
 * provider call reports a named event by local broadcast.
 */
package com.cylerex.tengine

import android.content.Context
import android.content.Intent
import android.text.TextUtils

import androidx.annotation.Keep
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cylerex.tengine.charge.GoogleCloudTranslate
import com.cylerex.tengine.charge.MicrosoftTranslate
import com.cylerex.tengine.store.readTranslation
import com.cylerex.tengine.store.storeTranslation
import com.cylerex.translate.HiTranslator

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import org.reactivestreams.Publisher

/**
 * A null key or secret leaves that provider out of the chain entirely; the Context is used for the
 * store and for local broadcasts.
 */
@Keep
class SCTranslator(
        private val context: Context,
        private val googleKey: String? = null,
        private val microsoftKey: String? = null,
        private val serverAppKey: String? = null,
        private val serverAppSecret: String? = null
) {

    /**
     * Nothing runs until the returned Flowable is subscribed; the provider flows are built from
     * last to first so each earlier one can fall back to those built before it. For example, with
     * only googleKey and microsoftKey set, a store miss subscribes the Google flow, and a Google
     * exception resumes with the Microsoft flow.
     */
    @Keep
    fun translate(trans: Trans): Flowable<Trans> {
        // Last resort for a Microsoft exception: emits the same Trans marked with code 4 instead
        // of an error, so the chain ends with a result rather than onError.
        val flowError: Flowable<Trans> = Flowable.create({
            trans.result = Trans.Result(code = 4)
            if (!it.isCancelled) {
                it.onNext(trans)
                it.onComplete()
            }
        }, BackpressureStrategy.LATEST)

        /**
         * 微软翻译
         */
        val transByMicrosoftFlow: Flowable<Trans>? = microsoftKey?.let { transByMicrosoft(trans, it).onErrorResumeNext(flowError) }

        /**
         * google翻译
         */
        val transByGoogleFlow: Flowable<Trans>? = googleKey?.let { key -> transByGoogle(trans, key).let { flow -> transByMicrosoftFlow?.let { flow.onErrorResumeNext(it) } ?: flow } }

        // 谷歌翻译失败后，再使用微软翻译补偿
        val googleFlowFlatMapper: Function<Trans, Publisher<Trans>> = Function {
            // Used only on the server fallback path: a code-4 Google result gets one more try with
            // Microsoft if that key exists, otherwise it is emitted unchanged.
            when {
                // 上一步翻译成功
                it.result?.code == 0 -> Flowable.just(it)
                // 再次使用微软翻译进行翻译
                else -> transByMicrosoftFlow ?: Flowable.just(it)
            }
        }

        // 自建翻译服务器翻译失败后，再使用google和微软翻译补位
        val serverFlowFlatMapper: Function<Trans, Publisher<Trans>> = Function {
            // A failed server result falls through to Google, whose outcome then goes through
            // googleFlowFlatMapper, or straight to Microsoft when there is no Google key; with
            // neither key, the failed result is emitted as is.
            when {
                // 服务器翻译成功
                it.result?.code == 0 -> Flowable.just(it)
                // 再次使用谷歌翻译进行翻译
                else -> transByGoogleFlow?.flatMap(googleFlowFlatMapper) ?: transByMicrosoftFlow ?: Flowable.just(it)
            }
        }

        /**
         * 服务器翻译
         */
        val transByServerFlow: Flowable<Trans>? = if (serverAppKey != null && serverAppSecret != null) transByServerFlow(trans, serverAppKey, serverAppSecret).let { flow -> (transByGoogleFlow ?: transByMicrosoftFlow)?.let { flow.onErrorResumeNext(it) } ?: flow }.flatMap(serverFlowFlatMapper) else null

        // The store lookup drives the rest: a hit skips all network calls, and a miss starts the
        // first configured provider in server, Google, Microsoft order.
        val storeFlowFlatMapper: Function<Trans, Publisher<Trans>> = Function {
            when {
                // 存储中翻译成功
                it.result?.code == 0 -> Flowable.just(it)
                // 再次使用服务器、google或microsoft进行翻译
                else -> transByServerFlow ?: transByGoogleFlow ?: transByMicrosoftFlow ?: Flowable.just(it)
            }
        }
        // Runs for every emitted result, including store hits, which are saved again; it runs on
        // the io thread for a store hit and on the main thread for network results because of
        // transformer(). Failure codes and empty translations are never stored, so the "not
        // support language" text from transByMicrosoft is not cached.
        val storeNext: Consumer<Trans> = Consumer {
            val translation = it.result?.translation
            if (!TextUtils.isEmpty(translation)) {
                if (it.result?.code == 0) {
                    saveTrans(it.from, it.to, it.text, translation!!)
                }
            }
        }

        return transByStore(trans).flatMap(storeFlowFlatMapper).doOnNext(storeNext)
    }

    /**
     * Blocking call that returns the server result directly; it has to run off the main thread,
     * which transByServerFlow arranges by subscribing on io.
     */
    private fun transByServer(fromLanguage: String, toLanguage: String, query: String, serverAppKey: String, serverAppSecret: String): HiTranslator.Result {
        return HiTranslator.Builder(context).setSourceLanguage(fromLanguage).setTargetLanguage(toLanguage).setText(query).setAppKey(serverAppKey).setSecret(serverAppSecret).build().execute()
    }

    /**
     * The request is only sent on subscription; map turns the HTTP response into a Result, and
     * because compose(transformer()) comes after map, the parsing and event sending also run on
     * the io thread.
     */
    private fun transByGoogle(trans: Trans, googleKey: String): Flowable<Trans> {
        val googleCloudTranslate = GoogleCloudTranslate(googleKey)
        googleCloudTranslate.setFormData(trans.from, trans.to, trans.text)
        return googleCloudTranslate.execute()
                .map {
                    val result = if (it.isSuccessful) {
                        // Only the first parsed entry is used as the translation.
                        val entry = googleCloudTranslate.parses(it).get(0) as String
                        sendTranslateEvent("Trans_google_charge_success", trans)
                        Trans.Result(
                                code = 0,
                                translation = entry,
                                sourceLanguage = trans.from,
                                channel = "google")
                    } else {
                        // A non-successful response becomes a code-4 result carrying the error
                        // body text rather than an error signal, so the onErrorResumeNext
                        // fallbacks only cover thrown exceptions such as network failures.
                        sendTranslateEvent("Trans_google_charge_fail", trans)
                        Trans.Result(
                                code = 4,
                                channel = "google",
                                valueMessage = it.errorBody()?.string())
                    }
                    trans.result = result
                    trans
                }.compose(transformer())
    }

    /**
     * A target language the client reports as unsupported gets an immediate code-4 result with no
     * network call; otherwise this works like transByGoogle, except the source language comes from
     * the response rather than from trans.from.
     */
    private fun transByMicrosoft(trans: Trans, microsoftKey: String): Flowable<Trans> {
        val microsoftTranslate = MicrosoftTranslate(microsoftKey)
        return if (!microsoftTranslate.isSupportLanguage(trans.to)) {
            val result = Trans.Result(
                    code = 4,
                    translation = "not support language")

            trans.result = result
            return Flowable.just(trans)
        } else {
            microsoftTranslate.setFormData(trans.from, trans.to, trans.text)
            return microsoftTranslate.execute().map {
                val result = if (it.isSuccessful) {
                    // The first map entry pairs the detected source language (key) with the
                    // translation (value).
                    val entry = microsoftTranslate.parses2(it).entries.first()
                    val sourceLanguage: String = entry.key
                    val translation: String? = entry.value
                    sendTranslateEvent("Trans_microsoft_charge_success", trans)
                    Trans.Result(
                            code = 0,
                            translation = translation,
                            sourceLanguage = sourceLanguage,
                            channel = "microsoft")

                } else {
                    sendTranslateEvent("Trans_microsoft_charge_fail", trans)
                    Trans.Result(
                            code = 4,
                            channel = "microsoft",
                            valueMessage = it.errorBody()?.string())
                }
                trans.result = result
                trans
            }.compose(transformer())
        }
    }

    /**
     * Wraps the blocking server call in a Flowable that emits one result and completes; exceptions
     * become errors that errorFlow turns back into a code-4 result, so this flow does not end in
     * onError.
     */
    private fun transByServerFlow(trans: Trans, serverAppKey: String, serverAppSecret: String): Flowable<Trans> {
        val serverSubscribe: FlowableOnSubscribe<Trans> = FlowableOnSubscribe {
            try {
                // Both language codes are mapped through the server's own table; if either is
                // missing the call is skipped, and the code-4 "not support language" message names
                // only the target language.
                val supportLanguageMap = HiTranslator.getSupportLanguageMap()
                val finalFrom: String? = supportLanguageMap.get(trans.from)
                val finalTo: String? = supportLanguageMap.get(trans.to)
                if (finalFrom != null && finalTo != null) {
                    val startTime = System.currentTimeMillis()
                    val result = transByServer(finalFrom, finalTo, trans.text, serverAppKey, serverAppSecret)
                    val endTime = System.currentTimeMillis()
                    // Elapsed time in seconds, e.g. 1500 ms gives 1.5; a value of 0 leaves the
                    // duration out of the event.
                    val takeTime = (endTime - startTime) / 1000f
                    val transResult: Trans.Result =
                            if (result.isSuccess) {
                                sendTranslateEvent("Trans_server_success", trans, takeTime)
                                Trans.Result(
                                        code = 0,
                                        isCache = result.isCache,
                                        translation = result.translation,
                                        channel = "server")
                            } else {
                                sendTranslateEvent("Trans_server_fail", trans)
                                Trans.Result(
                                        code = 4,
                                        valueMessage = result.valueMessage,
                                        channel = "server")
                            }
                    trans.result = transResult
                } else {
                    val transResult = Trans.Result(
                            code = 4,
                            valueMessage = "not support language ${trans.to}",
                            channel = "server")
                    trans.result = transResult
                }
                // The cancellation checks avoid emitting to a subscriber that has gone away; the
                // finally block still calls onComplete after tryOnError, which the emitter ignores
                // once it has terminated.
                if (!it.isCancelled) {
                    it.onNext(trans)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (!it.isCancelled) {
                    it.tryOnError(e)
                }
            } finally {
                if (!it.isCancelled) {
                    it.onComplete()
                }
            }
        }

        // Any error reaching this point becomes a code-4 result with the exception message and no
        // channel.
        val errorFlow: Function<Throwable, Publisher<Trans>> = Function {
            val transResult = Trans.Result(
                    code = 4,
                    valueMessage = it.message)
            trans.result = transResult
            Flowable.just(trans)
        }
        return Flowable.create(serverSubscribe, BackpressureStrategy.LATEST).compose(transformer()).onErrorResumeNext(errorFlow)
    }

    /**
     * Reads the cached translation on the io thread; a null read is a miss reported as code 4, not
     * as an empty Flowable, so storeFlowFlatMapper always receives one item.
     */
    private fun transByStore(trans: Trans): Flowable<Trans> {
        val finalFrom: String = trans.from
        val finalTo: String = trans.to
        val query: String = trans.text
        return Flowable.fromCallable {
            val readTranslation = readTranslation(context, finalFrom, finalTo, query)
            val result =
                    if (readTranslation != null) {

                        Trans.Result(
                                code = 0,
                                isCache = true,
                                translation = readTranslation,
                                channel = "store")
                    } else {
                        Trans.Result(
                                code = 4,
                                isCache = false,
                                channel = "store")
                    }
            trans.result = result
            trans
        }.subscribeOn(Schedulers.io())
    }

    private fun saveTrans(from: String, to: String, query: String, translation: String) {
        storeTranslation(context, from, to, query, translation)
    }

    /**
     * Events carry "language" as from-to, e.g. "en-zh", plus "duration" only when takeTime is
     * positive.
     */
    private fun sendTranslateEvent(eventId: String, trans: Trans, takeTime: Float = 0f) {
        val language = trans.from + "-" + trans.to
        val params: HashMap<String, String> =
                if (takeTime > 0) hashMapOf("language" to language, "duration" to takeTime.toString())
                else hashMapOf("language" to language)
        appendEvent(eventId, params)
    }

    /**
     * Sends the event as an app-local broadcast with action ACTION_DATA_TRANS, which only
     * receivers registered with LocalBroadcastManager get; any failure while sending is only
     * printed, so event reporting cannot break a translation.
     */
    private fun appendEvent(eventId: String, eventParams: HashMap<String, String>? = null) {
        try {
            Intent("ACTION_DATA_TRANS").let {
                it.putExtra("EXTRA_EVENT_ID", eventId)
                it.putExtra("EXTRA_EVENT_PARAMS", eventParams)
                LocalBroadcastManager.getInstance(context).sendBroadcast(it)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Moves subscription work to the io scheduler and delivery to the Android main thread; applied
     * to every network flow but not to transByStore.
     */
    private fun <T> transformer(): FlowableTransformer<T, T> {
        return FlowableTransformer {
            it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
    }
}
