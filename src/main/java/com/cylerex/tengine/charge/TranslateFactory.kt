package com.cylerex.tengine.charge

import io.reactivex.Flowable
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * One translation API: the languages it takes, the request it sends and how its answer is read.
 */
abstract class TranslateFactory {
    /**
     * The request's values, set by setFormData and sent by execute.
     */
    val formData = HashMap<String, String>()

    /**
     * This library's language code to the API's own.
     */
    val langMap = HashMap<String, String>()

    /**
     * Runs in the base constructor, before subclass properties are initialized, so setLangSupport
     * must not read subclass state.
     */
    init {
        setLangSupport(langMap)
    }

    fun isSupportLanguage(code: String): Boolean = langMap.containsKey(code)

    abstract fun isSupportMultiTextTranslate(): Boolean

    abstract fun setLangSupport(langMap: HashMap<String, String>)

    /**
     * Returns this so a call can be chained into execute(); the shown implementations clear
     * formData first instead of merging.
     */
    abstract fun setFormData(from: String, to: String, text: String): TranslateFactory

    abstract fun parses(response: Response<ResponseBody>): List<String>

    abstract fun execute(): Flowable<Response<ResponseBody>>
}
