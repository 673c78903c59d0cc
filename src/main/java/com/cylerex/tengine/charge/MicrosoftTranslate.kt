/*
 * Translates text through a remote translation service under the TranslateFactory contract.
 * setFormData first stores the mapped target code and the text in formData. execute then reads
 * those entries, posts a one-element JSON array with the key header and a "to" query parameter,
 * and returns the response as a Flowable. parses or parses2 turn that response into strings.
 * setLangSupport fills a given map from the caller's codes to the service's codes, such as "zh" to
 * "zh-Hans".
 */
package com.cylerex.tengine.charge

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.cylerex.tengine.request.RequestHelper
import io.reactivex.Flowable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response

class MicrosoftTranslate constructor(
    private val key: String
) : TranslateFactory() {

    /**
     * Fixed at true and returned as is by the override below.
     */
    private val isSupportMultiTextTranslate = true

    override fun isSupportMultiTextTranslate(): Boolean = isSupportMultiTextTranslate

    /**
     * The source language is ignored; the service detects it. A target missing from langMap leaves
     * no "to", so execute fails.
     */
    override fun setFormData(from: String, to: String, text: String): TranslateFactory = apply {
        // Clearing first keeps a "to" or "text" from an earlier request from being sent with the
        // new one.
        formData.clear()
        if (langMap.containsKey(to)) {
            formData["to"] = langMap[to]!!
        }
        formData["text"] = text
    }


    /**
     * The body is read once as a string and expected to be a top-level array whose first element
     * holds "translations". For example, [{"translations":[{"text":"Hallo"},{"text":"Hi"}]}]
     * yields ["Hallo", "Hi"] in array order. A non-array body or a missing "translations" throws
     * with the raw text, an empty top-level array throws an index error, and a non-2xx status
     * throws with the HTTP code.
     */
    override fun parses(response: Response<ResponseBody>): List<String> {
        if (response.isSuccessful) {
            val text = response.body()!!.string()
            println("text=$text")
            val jsonObject: JsonElement? = Gson().fromJson(text, JsonElement::class.java)
            val jsonArray = jsonObject as? JsonArray

            // Only the first element is read, matching the single Text entry that execute sends.
            val rootObject = jsonArray?.get(0)?.asJsonObject
            // translations
            val resultArray = rootObject?.getAsJsonArray("translations")
            resultArray?.let { array ->
                val detectedLanguageObj = rootObject.getAsJsonObject("detectedLanguage")
                val language = detectedLanguageObj?.getAsJsonPrimitive("language")?.asString

                return array.map {
                    it.asJsonObject.get("text").asString
                }
            }
            throw Exception("Microsoft Trans error.$text")
        }
        throw Exception("Microsoft Cloud Code=${response.code()}")
    }

    /**
     * 一般对应一个Text 有 多个翻译 这里只取一个
     */
    fun parses2(response: Response<ResponseBody>): Map<String, String> {
        if (response.isSuccessful) {
            val text = response.body()!!.string()
            println("text=$text")
            val jsonObject: JsonElement? = Gson().fromJson(text, JsonElement::class.java)
            val jsonArray = jsonObject as? JsonArray

            val rootObject = jsonArray?.get(0)?.asJsonObject
            // translations
            val resultArray = rootObject?.getAsJsonArray("translations")
            resultArray?.let { array ->
                val detectedLanguageObj = rootObject.getAsJsonObject("detectedLanguage")
                // A response without "detectedLanguage" gives the key "" in the returned map.
                val language = detectedLanguageObj?.getAsJsonPrimitive("language")?.asString ?: ""
                // An empty "translations" array makes first() throw NoSuchElementException.
                // Otherwise a body of
                // [{"detectedLanguage":{"language":"en"},"translations":[{"text":"Hallo"}]}]
                // returns {"en" to "Hallo"}.
                val tran = array.first().asJsonObject.get("text").asString
                return mapOf(
                    language to tran
                )
            }
            throw Exception("Microsoft Trans error.$text")
        }
        throw Exception("Microsoft Cloud Code=${response.code()}")
    }

    /**
     * Parses the text and re-serializes it with indentation, so malformed JSON throws from the
     * parser.
     */
    fun prettify(json_text: String): String {
        val parser = JsonParser()
        val json: JsonElement = parser.parse(json_text)
        val gson: Gson = GsonBuilder().setPrettyPrinting().create()
        return gson.toJson(json)
    }


    /**
     * Keys are the caller's codes and values are the service's codes. setFormData looks up the
     * target in langMap and sends the value as "to".
     */
    override fun setLangSupport(langMap: HashMap<String, String>) {
        langMap["auto"] = "auto-detect"
        langMap["nl"] = "af"
        langMap["ar"] = "ar"
        langMap["bg"] = "bg"
        langMap["bn"] = "bn-BD"
        langMap["fa"] = "bs-Latn"
        langMap["ca"] = "ca"
        langMap["cs"] = "cs"
        langMap["cy"] = "cy"
        langMap["da"] = "da"
        langMap["de"] = "de"
        langMap["el"] = "el"
        langMap["en"] = "en"
        langMap["es"] = "es"
        langMap["et"] = "et"
        langMap["fa"] = "fa"
        langMap["fi"] = "fi"
        langMap["tl"] = "fil"
        langMap["fr"] = "fr"
        langMap["he"] = "he"
        langMap["hi"] = "hi"
        langMap["hr"] = "hr"
        langMap["ht"] = "ht"
        langMap["hu"] = "hu"
        langMap["id"] = "id"
        langMap["is"] = "is"
        langMap["it"] = "it"
        langMap["ja"] = "ja"
        langMap["ko"] = "ko"
        langMap["lt"] = "lt"
        langMap["lv"] = "lv"
        langMap["mg"] = "mg"
        langMap["ms"] = "ms"
        langMap["mt"] = "mt"
        langMap["hmn"] = "mww"
        langMap["no"] = "nb"
        langMap["nl"] = "nl"
        langMap["pl"] = "pl"
        langMap["pt"] = "pt"
        langMap["ro"] = "ro"
        langMap["ru"] = "ru"
        langMap["sk"] = "sk"
        langMap["sl"] = "sl"
        langMap["sm"] = "sm"
        langMap["sr"] = "sr-Cyrl"
        langMap["st"] = "st"
        langMap["sv"] = "sv"
        langMap["sw"] = "sw"
        langMap["ta"] = "ta"
        langMap["te"] = "te"
        langMap["th"] = "th"
        langMap["tr"] = "tr"
        langMap["uk"] = "uk"
        langMap["ur"] = "ur"
        langMap["vi"] = "vi"
        langMap["zh"] = "zh-Hans"
        langMap["zh-TW"] = "zh-Hant"
    }

    // Sends the text as a JSON array body, authenticated with the subscription key header.
    override fun execute(): Flowable<Response<ResponseBody>> {
        val text = formData["text"]
        val mediaType = "application/json".toMediaTypeOrNull()

        // For the text "hello" the body becomes [{"Text":"hello"}].
        val jsonObject = JsonObject().apply {
            this.addProperty("Text", text)
        }
        val jsonArray = JsonArray().apply {
            this.add(jsonObject)
        }
        val content = jsonArray.toString()

        val body = RequestBody.create(mediaType, content)

        val header = hashMapOf(
            "Ocp-Apim-Subscription-Key" to key,
            "Content-type" to "application/json"
        )
        // The !! throws a NullPointerException if setFormData has not stored a mapped target.
        val params = mapOf("to" to formData["to"]!!)
        // The path already carries the API version query, so only "to" goes in params.
        return RequestHelper.postBody(BASE_URL, PATHS, header, body, params)
    }

    companion object {
        private const val BASE_URL = "https://api.cognitive.microsofttranslator.com/"
        private const val PATHS = "translate?api-version=3.0"
    }

}
