package com.cylerex.tengine.charge

import com.cylerex.tengine.request.RequestHelper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.reactivex.Flowable
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Google Cloud Translation (v2, REST), authenticated with the API key.
 */
class GoogleCloudTranslate constructor(
    private val key: String
) : TranslateFactory() {

    /**
     * Returns true: parses maps every entry of "data.translations", so several inputs give several
     * strings in request order.
     */
    override fun isSupportMultiTextTranslate(): Boolean = true

    /**
     * "auto" sends no source, so the service detects it; a language missing from langMap is not
     * sent.
     */
    override fun setFormData(from: String, to: String, text: String): TranslateFactory = apply {
        formData.clear()
        if (from != "auto") langMap[from]?.let { formData["source"] = it }
        langMap[to]?.let { formData["target"] = it }
        formData["q"] = text
        // "text" makes the service treat the input as plain text rather than HTML.
        formData["format"] = "text"
    }

    /**
     * The translations in request order; a non-2xx response or a body without
     * "data.translations" ends in an exception.
     */
    override fun parses(response: Response<ResponseBody>): List<String> {
        if (response.isSuccessful) {
            val text = response.body()!!.string()
            // A body that is not a JSON object, such as an array or a bare value, becomes null
            // here and ends at the throw below.
            val jsonObject = Gson().fromJson(text, JsonElement::class.java) as? JsonObject
            val resultArray = jsonObject?.getAsJsonObject("data")?.getAsJsonArray("translations")
            resultArray?.let { array ->
                return array.map { it.asJsonObject.get("translatedText").asString }
            }
            throw Exception("Google Trans error.$text")
        }
        throw Exception("Google Cloud Code=${response.code()}")
    }

    override fun setLangSupport(langMap: HashMap<String, String>) {
        // Every listed code maps to itself, including "auto", so isSupportLanguage("auto") is
        // true.
        LANGUAGES.split(' ').forEach { langMap[it] = it }
        // Set after the loop so these entries win; "zh" and "fil" are not in LANGUAGES and exist
        // only through these two lines.
        langMap["zh"] = "zh-CN"
        langMap["fil"] = "tl"
    }

    // Sends the form with the key in the query.
    override fun execute(): Flowable<Response<ResponseBody>> =
        RequestHelper.post(BASE_URL, "$PATHS?key=$key", params = formData)

    companion object {
        private const val BASE_URL = "https://translation.googleapis.com/"
        private const val PATHS = "language/translate/v2"
        private const val LANGUAGES = "auto af sq am ar hy az eu be bn bs bg ca ceb zh-CN zh-TW co hr cs" +
            " da nl en eo et fi fr fy gl ka de el gu ht ha haw he hi hmn hu is ig id ga it ja jv kn kk km" +
            " rw ko ku ky lo la lv lt lb mk mg ms ml mt mi mr mn my ne no ny or ps fa pl pt pa ro ru sm gd" +
            " sr st sn sd si sk sl so es su sw sv tl tg ta tt te th tr tk uk ur ug uz vi cy xh yi yo zu"
    }
}
