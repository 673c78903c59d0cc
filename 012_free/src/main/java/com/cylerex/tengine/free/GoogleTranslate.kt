/*
 * Translates text through the Google translate web endpoint. A caller fills `langMap` with
 * `setLangSupport`, then calls `setFormData` to write the query fields into the inherited
 * `formData` map, then `execute` to send the GET request, and finally `parses` to turn the JSON
 * reply into a list of translated strings. `setFormData` must run before `execute`, because
 * `execute` only sends whatever `formData` holds at that moment. The `tk` field comes from a
 * JavaScript function named "token", which a Rhino script engine evaluates from the script that
 * `googleTk` returns.
 */
package com.cylerex.tengine.free

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.cylerex.tengine.request.RequestHelper
import com.cylerex.tengine.tools.googleTk
import io.reactivex.Flowable
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.util.Locale
import javax.script.Invocable
import javax.script.ScriptEngineManager
import okhttp3.ResponseBody
import retrofit2.Response

class GoogleTranslate(private val context: Context) : TranslateFactory() {
    /**
     * Reported through `isSupportMultiTextTranslate`, so callers can send this engine several text
     * segments at once.
     */
    private val supportMultiText = true

    override fun isSupportMultiTextTranslate() = supportMultiText

    /**
     * Maps each code to itself, so the lookups in `setFormData` pass the chosen code through
     * unchanged. "auto" is registered alongside the language codes.
     */
    override fun setLangSupport(langMap: HashMap<String, String>) {
        langMap["auto"] = "auto"
        langMap["af"] = "af"
        langMap["sq"] = "sq"
        langMap["am"] = "am"
        langMap["ar"] = "ar"
        langMap["hy"] = "hy"
        langMap["az"] = "az"
        langMap["eu"] = "eu"
        langMap["be"] = "be"
        langMap["bn"] = "bn"
        langMap["bs"] = "bs"
        langMap["bg"] = "bg"
        langMap["ca"] = "ca"
        langMap["ceb"] = "ceb"
        langMap["zh-CN"] = "zh-CN"
        langMap["zh-TW"] = "zh-TW"
        langMap["co"] = "co"
        langMap["hr"] = "hr"
        langMap["cs"] = "cs"
        langMap["da"] = "da"
        langMap["nl"] = "nl"
        langMap["en"] = "en"
        langMap["eo"] = "eo"
        langMap["et"] = "et"
        langMap["fi"] = "fi"
        langMap["fr"] = "fr"
        langMap["fy"] = "fy"
        langMap["gl"] = "gl"
        langMap["ka"] = "ka"
        langMap["de"] = "de"
        langMap["el"] = "el"
        langMap["gu"] = "gu"
        langMap["ht"] = "ht"
        langMap["ha"] = "ha"
        langMap["haw"] = "haw"
        langMap["he"] = "he"
        langMap["hi"] = "hi"
        langMap["hmn"] = "hmn"
        langMap["hu"] = "hu"
        langMap["is"] = "is"
        langMap["ig"] = "ig"
        langMap["id"] = "id"
        langMap["ga"] = "ga"
        langMap["it"] = "it"
        langMap["ja"] = "ja"
        langMap["jv"] = "jv"
        langMap["kn"] = "kn"
        langMap["kk"] = "kk"
        langMap["km"] = "km"
        langMap["rw"] = "rw"
        langMap["ko"] = "ko"
        langMap["ku"] = "ku"
        langMap["ky"] = "ky"
        langMap["lo"] = "lo"
        langMap["la"] = "la"
        langMap["lv"] = "lv"
        langMap["lt"] = "lt"
        langMap["lb"] = "lb"
        langMap["mk"] = "mk"
        langMap["mg"] = "mg"
        langMap["ms"] = "ms"
        langMap["ml"] = "ml"
        langMap["mt"] = "mt"
        langMap["mi"] = "mi"
        langMap["mr"] = "mr"
        langMap["mn"] = "mn"
        langMap["my"] = "my"
        langMap["ne"] = "ne"
        langMap["no"] = "no"
        langMap["ny"] = "ny"
        langMap["or"] = "or"
        langMap["ps"] = "ps"
        langMap["fa"] = "fa"
        langMap["pl"] = "pl"
        langMap["pt"] = "pt"
        langMap["pa"] = "pa"
        langMap["ro"] = "ro"
        langMap["ru"] = "ru"
        langMap["sm"] = "sm"
        langMap["gd"] = "gd"
        langMap["sr"] = "sr"
        langMap["st"] = "st"
        langMap["sn"] = "sn"
        langMap["sd"] = "sd"
        langMap["si"] = "si"
        langMap["sk"] = "sk"
        langMap["sl"] = "sl"
        langMap["so"] = "so"
        langMap["es"] = "es"
        langMap["su"] = "su"
        langMap["sw"] = "sw"
        langMap["sv"] = "sv"
        langMap["tl"] = "tl"
        langMap["tg"] = "tg"
        langMap["ta"] = "ta"
        langMap["tt"] = "tt"
        langMap["te"] = "te"
        langMap["th"] = "th"
        langMap["tr"] = "tr"
        langMap["tk"] = "tk"
        langMap["uk"] = "uk"
        langMap["ur"] = "ur"
        langMap["ug"] = "ug"
        langMap["uz"] = "uz"
        langMap["vi"] = "vi"
        langMap["cy"] = "cy"
        langMap["xh"] = "xh"
        langMap["yi"] = "yi"
        langMap["yo"] = "yo"
        langMap["zu"] = "zu"

    }

    /**
     * Both `from` and `to` are looked up with `!!`, so a code missing from `langMap` throws
     * `NullPointerException` before any field after `client` is written. The method returns this
     * so the call can chain into `execute`.
     */
    override fun setFormData(from: String, to: String, text: String): GoogleTranslate {
        formData["client"] = "webapp"
        formData["sl"] = langMap[from]!!
        formData["tl"] = langMap[to]!!
        // `hl` stays at zh-CN whatever the language pair is.
        formData["hl"] = "zh-CN"
        formData["dt"] = "at"
        formData["dt"] = "bd"
        formData["dt"] = "ex"
        formData["dt"] = "ld"
        formData["dt"] = "md"
        formData["dt"] = "qca"
        formData["dt"] = "rw"
        formData["dt"] = "rm"
        formData["dt"] = "ss"
        formData["dt"] = "t"
        formData["ie"] = "UTF-8"
        formData["oe"] = "UTF-8"
        formData["source"] = "btn"
        formData["ssel"] = "0"
        formData["tsel"] = "0"
        formData["kc"] = "0"
        // The token is computed from the same text that goes into `q`. If the script engine is
        // unavailable or throws, `token` returns an empty value and the request is still built
        // with it.
        formData["tk"] = token(text)
        formData["q"] = text
        return this
    }

    /**
     * The body is read once with `string()`, so the response cannot be read again afterwards. A
     * non-success HTTP status throws with its code. Any parse failure, such as a reply that is not
     * a JSON array or an inner element that is not an array, is rethrown as a plain `Exception`
     * carrying the raw text, and the original cause is dropped.
     */
    override fun parses(response: Response<ResponseBody>) : List<String>  {
        if (response.isSuccessful) {
            val text = response.body()!!.string()
            try {
                val gson = Gson()
                var content = ArrayList<String>()
                val contentObject = gson.fromJson(text, JsonArray::class.java)
                if (contentObject.size() > 2) {
                    val item2 = contentObject[2]
                    if (item2.isJsonPrimitive) {
                    }
                }
                // Each element of the first top-level array is one translated segment, and its
                // first entry is the translated string. For example, a reply
                // [[["Hello","你好"],["World","世界"]],null,"zh-CN"] gives ["Hello","World"].
                val contentPrimary = contentObject[0].asJsonArray
                contentPrimary.forEach { item ->
                    val contentSecond = item.asJsonArray
                    val contentFinal = contentSecond[0].asString
                    content.add(contentFinal)
                }
                return content
            } catch (e: Exception) {
                throw Exception("Google translator parser exception.text=$text")
            }
        } else {
            // The message carries only the HTTP status code, not the body.
            throw Exception("Google Code=${response.code()}")
        }
    }

    /**
     * 通用解析异常处理
     * @param content String
     * @return ArrayList<String>
     */
    private fun exceptionParser(content: String): ArrayList<String> {
        val textPretty = prettify(content)
        val inputStream: InputStream = ByteArrayInputStream(textPretty.toByteArray())
        val stat: MutableList<String>
        val reader = InputStreamReader(inputStream)
        stat = reader.readLines()
        reader.close()
        var src = ""
        try {
            val resultRow = getRow()
            src = stat[resultRow].substring(
                stat[resultRow].indexOf('"') + 1,
                stat[resultRow].lastIndexOf('"')
            )
        } catch (e: Exception) {
            val resultRow = getRow(0)
            src = stat[resultRow].substring(
                stat[resultRow].indexOf('"') + 1,
                stat[resultRow].lastIndexOf('"')
            )
        }
        return arrayListOf(src)
    }

    /**
     * Google 翻译异常解析发起网路请求获取行数。
     * @return Int
     */
    private fun getRow(maxAge: Int = 7776000) : Int {
        val headerMap = hashMapOf<String, String>()
        headerMap["Cache-Control"] = "public,max-age=$maxAge"
        val urls = "https://raw.githubusercontent.com/"
        val paths = "exampleuser/sources/master/google_trans_selector"
        RequestHelper.cacheFile = File("/home/user/\u6587\u6863/cache")
        val response = RequestHelper.get(urls, paths, headerMap).blockingFirst()
        if (response.isSuccessful) {
            val body = response.body()
            val content = body!!.charStream()
            val gson = Gson()
            val root = gson.fromJson(content, JsonObject::class.java)
            content.close()
            body.close()
            return root.get("google").asJsonObject.get("resultRow").asInt
        }
        return 0
    }

    private fun prettify(input: String): String {
        return GsonBuilder().setPrettyPrinting().create().toJson(JsonParser().parse(input))
    }

    /**
     * The Cache-Control header asks for a max-age of 60*60*24*365 = 31536000 seconds. The request
     * goes to `GOOGLE_PATHS` on the chosen host, with the headers and the `formData` filled
     * earlier.
     */
    override fun execute(): Flowable<Response<ResponseBody>> {
        val headers = HashMap<String, String>()
        headers["Cache-Control"] = "public,max-age=${60 * 60 * 24 * 365}"
        headers["user-agent"] =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.103 Safari/537.36"
        val coUrl = GOOGLE_URL_COM
        val cnUrl = GOOGLE_URL_CN
        val url: String
        // Only the language part of the default locale is compared. So zh_CN and zh_TW both pick
        // the .cn host, and en_US or any other language picks the .com host.
        url = if (Locale.getDefault().language == "zh") {
            cnUrl
        } else {
            coUrl
        }
        return RequestHelper.get(url, GOOGLE_PATHS, headers, formData)
    }

    /**
     * Builds a new engine and evaluates the script on every call, then invokes its "token"
     * function with the text. If no engine is registered under "rhino", `getEngineByName` yields
     * null, so evaluation is skipped. Null is also not `Invocable`, so `tk` stays empty. Every
     * `Throwable` is caught and printed, so a failure never reaches the caller.
     */
    private fun token(text: String): String {
        var tk = ""
        var tkReader: StringReader? = null
        try {
            val engine = ScriptEngineManager().getEngineByName("rhino")
            Log.d("ScriptEngineManager", "rhino#engine=$engine")
            engine?.let {
                val reader = StringReader(googleTk(context))
                // The reader is kept outside the `let` block so the `finally` block can close it
                // even when `eval` throws.
                tkReader = reader
                it.eval(reader)
            }
            if (engine is Invocable) {
                // `toString` turns whatever object the script returns into the string sent as
                // `tk`.
                tk = engine.invokeFunction("token", text).toString()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            tkReader?.close()
        }
        return tk
    }

    /**
     * The two hosts `execute` chooses between, and the request path shared by both.
     */
    companion object {
        const val GOOGLE_URL_CN = "https://translate.google.cn/"
        const val GOOGLE_URL_COM = "https://translate.google.com/"
        const val GOOGLE_PATHS = "translate_a/single"
    }
}
