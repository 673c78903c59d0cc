/*
 * Translates a Trans by trying sources in a fixed order: a local store lookup, then a client built
 * with the server key, then Google Cloud, then Microsoft. It moves to the next source when a stage
 * emits a result whose code is not 0, or when a stage fails with an error. Every stage writes its
 * outcome into the same Trans object's result and re-emits that object, so downstream code sees
 * the latest attempt. Network stages run on the io scheduler and deliver on the Android main
 * thread, and each attempt sends a success or fail event through a local broadcast. A successful,
 * non-empty translation is written back to the store.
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
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.reactivestreams.Publisher
import retrofit2.Response

/**
 * A key left null removes that source from the chain; the flows are rebuilt on every call to
 * translate, not shared between calls.
 */
@Keep
class Translator internal constructor(
    private val context: Context,
    private val serverKey: String? = null,
    private val googleKey: String? = null,
    private val microsoftKey: String? = null
) {
    /**
     * Translate [trans] and return [Flowable<Trans>]
     */
    @Keep
    fun translate(trans: Trans): Flowable<Trans> {
        // result code 0 means success, 4 means failure
        val errorFlow = Flowable.create({ emitter: FlowableEmitter<Trans> ->
            trans.result = Trans.Result(
                4
            )
            // The code-4 result is set only when this flow is subscribed, which happens only after
            // the Microsoft request has failed with an error.
            if (!emitter.isCancelled) {
                emitter.onNext(trans)
                emitter.onComplete()
            }
        }, BackpressureStrategy.LATEST)

        // Microsoft is the last source, so an error from it becomes the code-4 errorFlow result
        // instead of reaching the subscriber; null when there is no Microsoft key.
        val transByMicrosoftFlow = microsoftKey?.let {
            transByMicrosoft(trans, it).onErrorResumeNext(errorFlow)
        }
        val transByGoogleFlow = googleKey?.let {
            transByGoogle(trans, it).let { googleFlow ->
                transByMicrosoftFlow?.let {
                    // Here Google falls back to Microsoft only on a thrown error; a code-4 result
                    // from Google is sent on by googleFlowFlatMapper instead.
                    googleFlow.onErrorResumeNext(it)
                } ?: googleFlow
            }
        }


        val googleFlowFlatMapper = Function<Trans, Publisher<Trans>> { t ->
            if (t.result?.code == 0) {
                Flowable.just(t)
            } else {
                transByMicrosoftFlow ?: Flowable.just(t)
            }
        }
        // With only server and Microsoft keys, a server result of code 4 goes straight to the
        // Microsoft flow; with neither a Google nor a Microsoft key, the failed result is emitted
        // unchanged.
        val serverFlowFlatMapper = Function<Trans, Publisher<Trans>> { t ->
            if (t.result?.code == 0) {
                Flowable.just(t)
            } else {
                transByGoogleFlow?.flatMap(googleFlowFlatMapper)?:transByMicrosoftFlow?: Flowable.just(t)
            }
        }
        // Null when there is no server key; otherwise server errors resume with Google if present,
        // else Microsoft, and failed results are routed by serverFlowFlatMapper.
        val serverFlow = serverKey?.let {
            transByServerFlow(context, trans, it).let { serverFlow ->
                transByGoogleFlow?.let {
                    serverFlow.onErrorResumeNext(it)
                }?: transByMicrosoftFlow?.let {
                    serverFlow.onErrorResumeNext(it)
                }?: serverFlow
            }.flatMap(serverFlowFlatMapper)
        }
        // A store hit ends the chain here, and a miss continues with serverFlow.
        val storeFlowFlatMapper = Function<Trans, Publisher<Trans>?> { t ->
            if (t.result?.code == 0) {
                Flowable.just(t)
            } else {
                serverFlow
            }
        }
        // The store read is not composed with transformer, so it runs on the thread that
        // subscribes.
        return transByStore(trans)
            .flatMap(storeFlowFlatMapper)
            .doOnNext { t ->
                t.result?.translation.let {
                    // Every code-0 result with non-empty text is written back under its from, to
                    // and original text, including one that came from the store.
                    if (!TextUtils.isEmpty(it)
                        && t.result?.code == 0
                    ) {
                        saveTrans(t.from, t.to, t.text, it!!)
                    }
                }
            }
    }

    /**
     * A blocking call, since execute runs in place; it is reached only through transByServerFlow,
     * which moves the work to the io scheduler.
     */
    private fun transByServer(
        context: Context,
        sourceLanguage: String,
        targetLanguage: String,
        text: String,
        serverKey: String
    ): HiTranslator.Result =
        HiTranslator.Builder(context)
            .setSourceLanguage(sourceLanguage)
            .setTargetLanguage(targetLanguage)
            .setText(text)
            .setKey(serverKey)
            .build()
            .execute()

    private fun transByGoogle(
        trans: Trans,
        googleKey: String
    ): Flowable<Trans> {
        val gt = GoogleCloudTranslate(googleKey)
        // Request parameters are set before execute is called, and the mapper below mutates the
        // same trans passed in.
        gt.setFormData(trans.from, trans.to, trans.text)
        val mapper = Function { response: Response<ResponseBody> ->
            val code: Int
            var translation: String? = null
            var errMessage: String? = null
            var translateTo: String? = null
            if (response.isSuccessful) {
                // Only the first entry of the parsed map is used: its key becomes translateTo and
                // its value the translation. An empty map makes first() throw, which turns into a
                // stream error rather than a code-4 result.
                val map = gt.parses2(response)
                map.entries.first().let {
                    translateTo = it.key
                    translation = it.value
                }
                sendTranslateEvent("Trans_google_charge_success", trans)
                code = 0
            } else {
                sendTranslateEvent("Trans_google_charge_fail", trans)
                // The error body is read once here and kept as errMessage for the caller.
                errMessage = response.errorBody()?.string()
                code = 4
            }
            val result = Trans.Result(
                code = code,
                translation = translation,
                errMessage = errMessage,
                translateTo = translateTo,
                tag = "google"
            )
            trans.result = result
            trans
        }
        return gt.execute().map(mapper).compose(transformer())
    }

    private fun transByMicrosoft(
        trans: Trans,
        microsoftKey: String
    ): Flowable<Trans> {
        val mt = MicrosoftTranslate(microsoftKey)
        // An unsupported target language returns code 4 without any request; this Flowable.just is
        // not composed with transformer, so it emits on the subscribing thread.
        if (!mt.isSupportLanguage(trans.to)) {
            val result = Trans.Result(4, "not support language")
            trans.result = result
            return Flowable.just(trans)
        }
        mt.setFormData(trans.from, trans.to, trans.text)
        val mapper = Function { response: Response<ResponseBody> ->
            val code: Int
            var translation: String? = null
            var errMessage: String? = null
            var translateTo: String? = null
            if (response.isSuccessful) {
                // Same first-entry rule as the Google mapper: an empty parsed map throws inside
                // map and ends this flow with an error.
                val map = mt.parses2(response)
                map.entries.first().let {
                    translateTo = it.key
                    translation = it.value
                }
                sendTranslateEvent("Trans_microsoft_charge_success", trans)
                code = 0
            } else {
                sendTranslateEvent("Trans_microsoft_charge_fail", trans)
                errMessage = response.errorBody()?.string()
                code = 4
            }
            val result = Trans.Result(
                code = code,
                translation = translation,
                errMessage = errMessage,
                translateTo = translateTo,
                tag = "microsoft"
            )
            trans.result = result
            trans
        }
        return mt.execute().map(mapper).compose(transformer())
    }

    /**
     * Wraps the synchronous server call in a Flowable so it runs on the io scheduler and can join
     * the fallback chain.
     */
    private fun transByServerFlow(
        context: Context,
        trans: Trans,
        serverKey: String
    ) = Flowable.create(
        FlowableOnSubscribe<Trans> { emitter ->
            try {
                val result =
                    transByServer(context, trans.from, trans.to, trans.text, serverKey)

                // A success keeps the server's isCache flag; a failure carries result.valueMessage
                // as the error text.
                val transResult = if (result.isSuccess) {
                    sendTranslateEvent("Trans_server_success", trans)
                    Trans.Result(
                        0,
                        result.translation,
                        tag = "server",
                        isCache = result.isCache
                    )
                } else {
                    sendTranslateEvent("Trans_server_fail", trans)
                    Trans.Result(
                        4,
                        errMessage = result.valueMessage,
                        tag = "server"
                    )
                }

                trans.result = transResult
                if (!emitter.isCancelled) {
                    emitter.onNext(trans)
                }
            } catch (e: Exception) {
                // tryOnError is used so an error raised after cancellation is not thrown as
                // undeliverable. The finally block still calls onComplete, which the emitter
                // ignores once it has terminated.
                if (!emitter.isCancelled) {
                    emitter.tryOnError(e)
                }
            } finally {
                if (!emitter.isCancelled) {
                    emitter.onComplete()
                }
            }
        },
        BackpressureStrategy.LATEST
    ).compose(transformer()).onErrorResumeNext(Function {
        // Any exception, including one from transByServer, becomes a code-4 result with the
        // exception message and no tag.
        trans.result = Trans.Result(
            4,
            errMessage = it.message
        )
        Flowable.just(trans)
    })

    private fun transByStore(trans: Trans): Flowable<Trans> {
        val sourceLanguage = trans.from
        val targetLanguage = trans.to
        val text = trans.text
        // fromCallable defers the store read until subscription, so a miss is reported as a code-4
        // result with tag "store" rather than as an error.
        return Flowable.fromCallable {
            val translation =
                readTranslation(
                    sourceLanguage = sourceLanguage,
                    targetLanguage = targetLanguage,
                    text = text
                )

            // A non-null stored value counts as a hit even if it is empty.
            trans.result = if (translation != null) {
                Trans.Result(0, translation, isCache = true, tag = "store")
            } else {
                Trans.Result(4, isCache = false, tag = "store")
            }
            trans
        }
    }

    private fun saveTrans(from: String, to: String, text: String, translation: String) {
        storeTranslation(sourceLanguage = from, targetLanguage = to, text = text, translation = translation)
    }

    //data transmit
    internal fun sendTranslateEvent(eventId: String, trans: Trans) {
        // Params carry only the language pair; for example, from "en" to "fr" gives language
        // "en-fr".
        appendEvent(eventId, hashMapOf("language" to "${trans.from}-${trans.to}"))
    }

    private fun appendEvent(eventId: String, params: HashMap<String, String>? = null) {
        try {
            // Listeners receive events only through LocalBroadcastManager, so they must be in the
            // same process and register for this action.
            val intent = Intent("ACTION_DATA_TRANS")
            intent.putExtra("EXTRA_EVENT_ID", eventId)
            intent.putExtra("EXTRA_EVENT_PARAMS", params)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    //Utils
    private fun <T> transformer() = FlowableTransformer<T, T> { upstream ->
        upstream
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

}
