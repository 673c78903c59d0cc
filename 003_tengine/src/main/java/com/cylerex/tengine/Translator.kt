/*
 * Translates a Trans request by chaining RxJava Flowables from several sources: a local store
 * lookup first, then an optional offline model, then free web translators, and finally keyed paid
 * services. Each source writes trans.result with code 0 on success or 4 on failure. Later stages
 * check that code, or catch the error, to decide whether to fall through to the next source. Every
 * stage mutates the same Trans instance that was passed to translate. Successful non-empty results
 * are written back to the store, and some outcomes are broadcast locally as events.
 */
package com.cylerex.tengine

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.annotation.Keep
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.tengine.charge.GoogleCloudTranslate
import com.cylerex.tengine.charge.MicrosoftTranslate
import com.cylerex.tengine.free.BingTranslate
import com.cylerex.tengine.free.GoogleTranslate
import com.cylerex.tengine.free.YandexTranslate
import com.cylerex.tengine.offline.TranslateFlow
import com.cylerex.tengine.store.migrationTranslationDataForSharedPrefer
import com.cylerex.tengine.store.readTranslation
import com.cylerex.tengine.store.storeTranslation
import com.cylerex.translate.HiTranslator
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * A null serverKey, googleKey or microsoftKey removes that paid tier from the chain entirely. The
 * two boolean flags decide whether the offline and Yandex stages are used.
 */
@Keep
class Translator(private val context: Context,
                 private val serverKey: String? = null,
                 private val googleKey: String? = null,
                 private val microsoftKey: String? = null,
                 private val isEnabledOfflineTranslate: Boolean,
                 private val downloadModelIfNeeded: Boolean = true,
                 private val isEnabledYandex: Boolean = true) {

    init {
        // Runs the store migration once per construction, before any translate call can read from
        // the store.
        migrationTranslationDataForSharedPrefer(context)
    }

    /**
     * Builds a new chain on every call, so the flows capture this call's trans. onErrorResumeNext
     * only reacts to thrown errors, not to results with code 4; those are routed through the
     * flat-mapper objects built below.
     */
    fun translate(trans: Trans): Flowable<Trans> {
        //兜底能力,付费翻译能力
        var transByServerFlow = serverKey?.let { transByServerFlow(context, trans, it) }//首选
        val transByMicrosoft = microsoftKey?.let { transByMicrosoft(trans, it) }//备用
        var transByGoogle = googleKey?.let { transByGoogle(trans, it) }
        // Google's own fallback comes first, so the server falls back to Google and then Microsoft.
        transByGoogle = transByGoogle?.run {
            if (transByMicrosoft != null) {
                onErrorResumeNext(transByMicrosoft)
            } else this
        }
        transByServerFlow = transByServerFlow?.run {
            if (transByGoogle != null) {
                onErrorResumeNext(transByGoogle)
            } else if (transByMicrosoft != null) {
                onErrorResumeNext(transByMicrosoft)
            } else this
        }
        // The flat mappers receive the already-chained fallback flows, so each one can hand off to
        // the next paid tier.
        val googleFlowFlatMapper = TranslateGoogleFlowFlatMapper(transByMicrosoft)
        val serverFlowFlatMapper = TranslateServerFlowFlatMapper(transByGoogle, googleFlowFlatMapper, transByMicrosoft)
        //免费翻译能力
        val freeFlow = transByFree(trans, isEnabledYandex)
                .flatMap(TranslateFreeFlowFlatMapper(transByServerFlow, serverFlowFlatMapper, transByGoogle, googleFlowFlatMapper, transByMicrosoft))
                .compose(transformer<Trans>())
                .run {
                    // Only the first non-null paid flow is needed here, because transByServerFlow
                    // already falls back to Google and then Microsoft. If all three keys are null,
                    // errors reach the subscriber.
                    if (transByServerFlow != null) {
                        onErrorResumeNext(transByServerFlow)
                    } else if (transByGoogle != null) {
                        onErrorResumeNext(transByGoogle)
                    } else if (transByMicrosoft != null) {
                        onErrorResumeNext(transByMicrosoft)
                    } else this
                }
        //离线翻译能力
        val offlineFlow = transByOffline(trans, downloadModelIfNeeded)
                .flatMap(TranslateOfflineFlowFlatMapper(freeFlow))
                .onErrorResumeNext(freeFlow)
                .compose(transformer<Trans>())
        //优先使用缓存翻译，缓存未命中后使用免费翻译，最后使用收费翻译能力兜底
        return transByStore(trans)
                .flatMap { transTemp ->
                    if (transTemp.result?.code == 0) {
                        // Code 0 from transByStore means a cache hit, so no network or offline
                        // work is subscribed.
                        Flowable.just(transTemp)
                    } else {
                        if (isEnabledOfflineTranslate) {
                            // If offline translation fails with an error, it resumes with
                            // freeFlow.
                            offlineFlow
                        } else {
                            freeFlow
                        }
                    }
                }
                .doOnNext { transTemp ->
                    val translation = transTemp.result?.translation
                    // TextUtils.isEmpty returns true for null, so the translation!! below only
                    // runs on a non-null value. A store hit passes this check too and is written
                    // again.
                    if (!TextUtils.isEmpty(translation)) {
                        transTemp.result?.let { if (it.code == 0) saveTrans(transTemp.from, transTemp.to, transTemp.text, translation!!) }
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }


    private fun transByOffline(trans: Trans, downloadModelIfNeeded: Boolean = true): Flowable<Trans> {
        // Reports success or failure as a broadcast event based on the result code, then passes
        // the item through unchanged.
        return TranslateFlow().startOfflineTranslate(trans, downloadModelIfNeeded).doOnNext { transTemp ->
            if (transTemp.result?.code == 0) {
                sendTranslateEvent("Trans_offline_translate_success", transTemp)
            } else {
                sendTranslateEvent("Trans_offline_translate_failure", transTemp)
            }
        }
    }


    /**
     * Makes a blocking call; it is only invoked inside transByServerFlow, whose subscription runs
     * on the io scheduler.
     */
    private fun transByServer(context: Context, from: String, to: String, text: String, key: String): HiTranslator.Result {
        return HiTranslator.Builder(context)
                .setSourceLanguage(from)
                .setTargetLanguage(to)
                .setText(text)
                .setKey(key)
                .build()
                .execute()
    }

    private fun transByGoogle(trans: Trans, key: String): Flowable<Trans> {
        val translate = GoogleCloudTranslate(key)
        translate.setFormData(trans.from, trans.to, trans.text)
        return translate.execute()
                .map(TransByGoogleMapper(this, translate, trans))
                .compose(transformer<Trans>())
    }

    private fun transByMicrosoft(trans: Trans, key: String): Flowable<Trans> {
        val translate = MicrosoftTranslate(key)
        translate.setFormData(trans.from, trans.to, trans.text)
        // Both languages must be supported. Otherwise a code 4 result is emitted immediately, with
        // no request, and the server or free chain sees it as a failed result rather than an
        // error.
        return if (translate.isSupportLanguage(trans.to) && translate.isSupportLanguage(trans.from)) {
            translate.execute()
                    .map(TransByMicrosoftMapper(this@Translator, translate, trans))
                    .compose(transformer<Trans>())
        } else {
            trans.result = Trans.Result(code = 4, valueMessage = "not support language", origin = "microsoft")
            return Flowable.just(trans)
        }
    }

    private fun transByServerFlow(context: Context, trans: Trans, serverKey: String): Flowable<Trans> {
        // Wraps the blocking server call. The isCancelled checks stop emissions after downstream
        // has cancelled, and a single item is emitted per subscription.
        return Flowable.create(FlowableOnSubscribe<Trans> { emitter ->
            try {
                val result: HiTranslator.Result = transByServer(context, trans.from, trans.to, trans.text, serverKey)
                // Maps the server outcome to code 0, carrying its isCache flag, or to code 4,
                // carrying its message.
                trans.result = if (result.isSuccess) {
                    sendTranslateEvent("Trans_server_success", trans)
                    Trans.Result(code = 0, translation = result.translation, isCache = result.isCache, origin = "server")
                } else {
                    sendTranslateEvent("Trans_server_fail", trans)
                    Trans.Result(code = 4, origin = "server", valueMessage = result.valueMessage)
                }
                if (!emitter.isCancelled) emitter.onNext(trans)
            } catch (e: Exception) {
                e.printStackTrace()
                if (!emitter.isCancelled) emitter.tryOnError(e)
            } finally {
                if (!emitter.isCancelled) emitter.onComplete()
            }
        }, BackpressureStrategy.LATEST).compose(transformer<Trans>())
    }

    /**
     * Tries Google, then Bing, then Yandex. Each tier moves on when its result code is not 0 or it
     * throws, and any tier whose languages are unsupported is skipped. When Yandex is off or
     * unsupported, the last tier is Flowable.just(trans), which re-emits trans with whatever
     * result an earlier stage last wrote. For example, if Google sets code 4 and Bing is
     * unsupported, that Google code 4 result is emitted.
     */
    private fun transByFree(trans: Trans, enabledYandex: Boolean = false): Flowable<Trans> {
        val from = trans.from
        val to = trans.to
        val text = trans.text
        val google = GoogleTranslate(context)
        val microsoft = BingTranslate()
        val yandex = YandexTranslate()
        // Flowable.just captures the trans reference, not its result, so the code seen downstream
        // is the one set last before emission.
        val yandexFlow = if (enabledYandex && yandex.isSupportLanguage(from) && yandex.isSupportLanguage(to)) toFlow(yandex, trans) else Flowable.just(trans)
        val microsoftFlow = if (microsoft.isSupportLanguage(from) && microsoft.isSupportLanguage(to))
            toFlow(microsoft, trans).flatMap { transTemp -> if (transTemp.result?.code == 0) Flowable.just(transTemp) else yandexFlow }.onErrorResumeNext(yandexFlow)
        else yandexFlow
        return if (google.isSupportLanguage(from) && google.isSupportLanguage(to)) {
            toFlow(google, trans).flatMap { transTemp -> if (transTemp.result?.code == 0) Flowable.just(transTemp) else microsoftFlow }.onErrorResumeNext(microsoftFlow)
        } else {
            microsoftFlow
        }
    }

    private fun toFlow(factory: TranslateFactory, trans: Trans): Flowable<Trans> {
        // The else branch labels Yandex and any other factory type.
        val origin = when (factory) {
            is GoogleTranslate -> "google_free"
            is BingTranslate -> "microsoft_free"
            else -> "yandex"
        }
        factory.setFormData(trans.from, trans.to, trans.text)
        return factory.execute().map { response: Response<ResponseBody> ->
            trans.result =
                    if (response.isSuccessful) {
                        // Joins the parsed segments with no separator, so ["Hello ", "world"]
                        // becomes "Hello world".
                        val translations: List<String> = factory.parses(response)
                        val translation: String = translations.joinToString("")
                        Trans.Result(code = 0, translation = translation, origin = origin)
                    } else {
                        // On an unsuccessful HTTP response, the error body text becomes
                        // valueMessage.
                        Trans.Result(code = 4, origin = origin, valueMessage = response.errorBody()?.string())
                    }
            trans
        }
    }

    private fun transByStore(trans: Trans): Flowable<Trans> {
        val from = trans.from
        val to = trans.to
        val text = trans.text
        // fromCallable defers the store read until subscription, which happens on the io scheduler
        // set in translate.
        return Flowable.fromCallable {
            val translation: String? = readTranslation(from, to, text)
            if (translation != null) {
                trans.result = Trans.Result(code = 0, translation = translation, isCache = true, origin = "store")
            } else {
                // A miss yields code 4 with a null translation, which tells translate to go to the
                // offline or free flow.
                trans.result = Trans.Result(code = 4, translation = translation, origin = "store")
            }
            trans
        }
    }

    private fun saveTrans(from: String, to: String, text: String, translation: String) {
        storeTranslation(from, to, text, translation)
    }

    internal fun sendTranslateEvent(eventId: String, trans: Trans) {
        // The "language" parameter is the pair joined with a hyphen, for example "en" and "zh"
        // become "en-zh".
        appendEvent(eventId, hashMapOf("language" to trans.from + "-" + trans.to))
    }

    private fun appendEvent(eventId: String?, params: HashMap<String, String>? = null) {
        // Broadcast failures are only printed, so event delivery never interrupts a translation.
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
     * Sub-flows get the same io and main-thread scheduling that translate applies to the whole
     * chain.
     */
    private fun <T> transformer(): FlowableTransformer<T, T> {
        return FlowableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
    }
}
