/*
 * Translates a Trans request by checking a local store first and then, on a miss, each remote
 * provider that has credentials: a HiTranslator server, Google Cloud Translate and Microsoft
 * Translate. translate builds one Flowable chain in which each stage writes its outcome into the
 * same Trans object's result and re-emits it. The next stage is chosen by checking whether that
 * result code is SUCCESS. Provider requests are subscribed on the io scheduler and delivered on
 * the Android main thread, and provider responses post analytics events as local broadcasts. A
 * successful, non-empty translation that reaches the end of the chain is written back to the
 * store.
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

/**
 * Credentials are optional: a null googleKey or microsoftKey drops that provider from the chain,
 * and the server stage is used only when both serverAppKey and serverAppSecret are non-null. The
 * context is used only to get the LocalBroadcastManager for events.
 */
@Keep
class SCTranslator(
        private val context: Context,
        private val googleKey: String? = null,
        private val microsoftKey: String? = null,
        private val serverAppKey: String? = null,
        private val serverAppSecret: String? = null) {

    /**
     * The store read has no scheduler of its own, so it runs on whichever thread subscribes; later
     * provider stages switch to io and then back to the main thread. The emitted value is the same
     * trans object passed in, with its result replaced by each stage in turn.
     */
    @Keep
    fun translate(trans: Trans): Flowable<Trans> {

        // Fallback used when the Microsoft flow errors: it marks the request ERROR_OTHER and emits
        // it once, so a failure ends as a result value rather than as onError.
        val emptyFlow = Flowable.create(FlowableOnSubscribe<Trans> { e ->
            trans.result = Trans.Result(Trans.ERROR_OTHER)
            if (!e.isCancelled) {
                e.onNext(trans)
                e.onComplete()
            }
        }, BackpressureStrategy.LATEST)

        // Built once here and reused by every later stage that falls back to Microsoft.
        val microsoft = microsoftKey?.run {
            transByMicrosoft(trans, this).onErrorResumeNext(emptyFlow)
        }

        // A Google error, such as an exception while parsing the response, switches to the
        // Microsoft flow when one exists; without it, the error propagates.
        val google = googleKey?.run {
            transByGoogle(trans, this).let { flow ->
                microsoft?.let { flow.onErrorResumeNext(it) } ?: flow
            }
        }


        // Runs after Google has emitted: a non-success result, such as an HTTP error body, is
        // retried with Microsoft; otherwise the Google result passes through.
        val googleFlowMapper = Function<Trans, Flowable<Trans>> { t: Trans ->
            when {
                t.result?.code == Trans.SUCCESS -> Flowable.just(t)
                microsoft != null -> microsoft
                else -> Flowable.just(t)
            }
        }

        val serverFlowMapper = Function<Trans, Flowable<Trans>> { t: Trans ->
            when {
                t.result?.code == Trans.SUCCESS -> Flowable.just(t)
                google != null -> google.flatMap(googleFlowMapper)
                microsoft != null -> microsoft
                else -> Flowable.just(t)
            }
        }
        // transByServerFlow already turns exceptions into an ERROR_OTHER result, so the flatMap
        // below is what passes a failed server attempt on to Google and then Microsoft.
        val server = if (serverAppKey != null && serverAppSecret != null) {
            transByServerFlow(trans, serverAppKey, serverAppSecret).apply {
                when {
                    google != null -> onErrorResumeNext(google)
                    microsoft != null -> onErrorResumeNext(microsoft)
                    else -> {
                    }
                }
            }.flatMap(serverFlowMapper)
        } else {
            null
        }

        // Fallback order after a store miss: server, google, microsoft
        val storeFlowMapper = Function<Trans, Flowable<Trans>> { t: Trans ->
            when {
                t.result?.code == Trans.SUCCESS -> Flowable.just(t)
                server != null -> server
                google != null -> google.flatMap(googleFlowMapper)
                microsoft != null -> microsoft
                else -> Flowable.just(t)
            }
        }

        // Persists only SUCCESS results with a non-empty translation, so no failure from any
        // provider is stored. A store hit also arrives here and is written back with the same
        // values.
        val doOnNext = Consumer<Trans> {
            it.result?.also { result ->
                result.translation?.run {
                    if (!TextUtils.isEmpty(this) && result.code == Trans.SUCCESS) {
                        saveTrans(it.from, it.to, it.text, this)
                    }
                }
            }
        }

        return transByStore(trans).flatMap(storeFlowMapper).doOnNext(doOnNext)
    }

    private fun transByServer(sourceLanguage: String, targetLanguage: String, text: String, serverAppKey: String, serverAppSecret: String): HiTranslator.Result {
        return HiTranslator.Builder()
                .setSourceLanguage(sourceLanguage)
                .setTargetLanguage(targetLanguage)
                .setText(text)
                .setAppKey(serverAppKey)
                .setSecret(serverAppSecret)
                .build().execute()
    }

    /**
     * The result reuses trans.from rather than reading a detected language from the response. Only
     * the first parsed string is used; an empty list throws inside map, and that error reaches the
     * Microsoft fallback set up in translate.
     */
    private fun transByGoogle(trans: Trans, googleKey: String): Flowable<Trans> {
        val google = GoogleCloudTranslate(googleKey)
        google.setFormData(trans.from, trans.to, trans.text)
        val execute = google.execute()
        return execute.map(Function {
            val result: Trans.Result
            if (it.isSuccessful) {
                val strings: List<String> = google.parses(it)
                val translation = strings[0]
                sendTranslateEvent("Trans_google_charge_success", trans)
                result = Trans.Result(Trans.SUCCESS, translation, null, trans.from, source = "google")
            } else {
                sendTranslateEvent("Trans_google_charge_fail", trans)
                // The error body may be absent, so the message can be null.
                val errMsg = it.errorBody()?.string()
                result = Trans.Result(Trans.ERROR_OTHER, null, errMsg, source = "google")
            }
            trans.result = result
            return@Function trans
        }).compose(transformer())
    }

    private fun transByMicrosoft(trans: Trans, microsoftKey: String): Flowable<Trans> {
        val microsoft = MicrosoftTranslate(microsoftKey)
        // An unsupported target returns at once, with no request, no event and no io/main
        // scheduler switch.
        if (!microsoft.isSupportLanguage(trans.to)) {
            trans.result = Trans.Result(Trans.ERROR_OTHER, "not support language")
            return Flowable.just(trans)
        }

        microsoft.setFormData(trans.from, trans.to, trans.text)
        val execute = microsoft.execute()
        return execute.map(Function {
            val result: Trans.Result
            if (it.isSuccessful) {
                val map = microsoft.parses2(it)
                // The first map entry holds the detected source language as its key and the
                // translation as its value. An empty map makes first() throw, and emptyFlow in
                // translate catches that error.
                val entry = map.entries.first()
                val from = entry.key
                val translation = entry.value
                sendTranslateEvent("Trans_microsoft_charge_success", trans)
                result = Trans.Result(Trans.SUCCESS, translation, null, from, source = "microsoft")
            } else {
                sendTranslateEvent("Trans_microsoft_charge_fail", trans)
                val errMsg = it.errorBody()?.string()
                result = Trans.Result(Trans.ERROR_OTHER, null, errMsg, source = "microsoft")
            }
            trans.result = result
            return@Function trans
        }).compose(transformer())
    }

    private fun transByServerFlow(trans: Trans, serverAppKey: String, serverAppSecret: String): Flowable<Trans> {
        val serverFlowable = Flowable.create(FlowableOnSubscribe<Trans> { e ->
            try {
                // Both language codes must map to server codes; if either is missing, no request
                // is made and the result carries an unsupported-language message.
                val supportLanguageMap = HiTranslator.supportLanguageMap
                val sourceLanguage = supportLanguageMap[trans.from]
                val targetLanguage = supportLanguageMap[trans.to]
                if (sourceLanguage != null && targetLanguage != null) {
                    val startTime = System.currentTimeMillis()
                    val result = transByServer(sourceLanguage, targetLanguage, trans.text, serverAppKey, serverAppSecret)
                    val endTime = System.currentTimeMillis()
                    // Elapsed time in seconds, e.g. 1500 ms gives 1.5; only the success event
                    // reports it.
                    val duration = (endTime - startTime)/1000f
                    val ret: Trans.Result = if (result.isSuccess) {
                        sendTranslateEvent("Trans_server_success", trans, duration)
                        Trans.Result(Trans.SUCCESS, result.translation, isCached = result.isCache, source = "server")
                    } else {
                        sendTranslateEvent("Trans_server_fail", trans)
                        Trans.Result(Trans.ERROR_OTHER, null, result.valueMessage, source = "server")
                    }
                    trans.result = ret
                } else {
                    trans.result = Trans.Result(Trans.ERROR_OTHER, null, "not support language ${trans.to}", source = "server")
                }
                if (!e.isCancelled) {
                    e.onNext(trans)
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
                if (!e.isCancelled) {
                    e.tryOnError(exception)
                }
            } finally {
                // Also runs after tryOnError, but an RxJava create emitter ignores signals after a
                // terminal one, so it has no effect then.
                if (!e.isCancelled) {
                    e.onComplete()
                }
            }
        }, BackpressureStrategy.LATEST)
        return serverFlowable.compose(transformer())
                .onErrorResumeNext(Function {
                    trans.result = Trans.Result(Trans.ERROR_OTHER, null, it.message)
                    return@Function Flowable.just(trans)
                })
    }

    private fun transByStore(trans: Trans): Flowable<Trans> {
        val sourceLanguage = trans.from
        val targetLanguage = trans.to
        val text = trans.text
        // fromCallable defers the read until subscription. A miss yields ERROR_OTHER with isCached
        // false, which sends translate on to the remote stages.
        return Flowable.fromCallable<Trans> {
            val translation = readTranslation(sourceLanguage, targetLanguage, text)
            val result = if (translation != null) {
                Trans.Result(Trans.SUCCESS, translation, isCached = true, source = "store")
            } else {
                Trans.Result(Trans.ERROR_OTHER, isCached = false, source = "store")
            }
            trans.result = result
            return@fromCallable trans
        }
    }

    private fun saveTrans(sourceLanguage: String, targetLanguage: String, text: String, translation: String) {
        storeTranslation(sourceLanguage, targetLanguage, text, translation)
    }

    private fun sendTranslateEvent(eventId: String, trans: Trans, duration: Float = 0f) {
        val language = "${trans.from}-${trans.to}"
        // Only the server success event passes a duration; at the default of zero the duration key
        // is left out. For example, from en to fr gives the language value "en-fr".
        val params = if (duration > 0) hashMapOf(Pair("language", language), Pair("duration", "${duration}")) else hashMapOf(Pair("language", language))
        appendEvent(eventId, params)
    }

    private fun appendEvent(eventId: String, params: HashMap<String, String>? = null) {
        try {
            // Exceptions from broadcasting are printed and swallowed, so a broadcast failure does
            // not reach the translation chain.
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent("ACTION_DATA_TRANS").apply {
                        putExtra("EXTRA_EVENT_ID", eventId)
                        putExtra("EXTRA_EVENT_PARAMS", params)
                    })
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    /**
     * Subscribes upstream on the io scheduler and delivers on the Android main thread, so the
     * doOnNext in translate and all subscribers receive provider results on the main thread.
     */
    private fun <T> transformer() = FlowableTransformer<T, T> {
        upstream -> upstream.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

}
