// Stand-in for the servers the library calls, which can't be had here: its own translation server
// (v2 at lang-service.example, signed, one text or several; the usage report endpoint there too), its
// v1 server (api.translator.example), Microsoft Translator v3 and Google Cloud Translation v2. One
// MockWebServer with TLS on 127.0.0.1:443; the build's hosts file points those names here and the test
// JVM trusts its certificate. Each route checks what the real service checks (key, signature, body),
// refuses as it would, and answers in its format with a translation made from the input:
// "[<service> <target>] <text>".
package com.cylerex.standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.mlkit.nl.languageid.LanguageIdentifier
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.apache.commons.codec.digest.DigestUtils
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandInServer(
    var appKey: String = "app-key",
    var appSecret: String = "app-secret",
    var v1Key: String = "v1-key",
    var microsoftKey: String = "microsoft-key",
    var googleKey: String = "google-key",
    var reportAppId: String = "app-id",
) : Dispatcher() {
    private val server = MockWebServer()

    /** Every request, in order: host, then the request. */
    val requests = CopyOnWriteArrayList<Pair<String, RecordedRequest>>()

    /** The records the report endpoint took. */
    val reports = CopyOnWriteArrayList<JsonObject>()

    fun start() {
        val keyStore = KeyStore.getInstance("PKCS12")
        val password = "changeit".toCharArray()
        File(System.getProperty("test.tls.keystore")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server.useHttps(ssl.socketFactory, false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    fun stop() = server.shutdown()

    /** The requests that reached one host. */
    fun requestsTo(host: String) = requests.filter { it.first == host }.map { it.second }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // OkHttp speaks HTTP/2 here, where the host comes as :authority
        val host = (request.getHeader(":authority") ?: request.getHeader("Host") ?: "").substringBefore(':')
        requests += host to request
        val path = request.requestUrl?.encodedPath
        return when {
            request.method != "POST" && !(host == GOOGLE && request.method == "GET") -> error(405, "method not allowed")
            host == OWN && path == "/v2/translate" -> ownServer(request, multi = false)
            host == OWN && path == "/v2/translate/texts" -> ownServer(request, multi = true)
            host == OWN && path == "/v1/report" -> report(request)
            host == V1 && path == "/v1/translate" -> v1Server(request)
            host == MICROSOFT && path == "/translate" -> microsoft(request)
            host == GOOGLE && path == "/language/translate/v2" -> google(request)
            else -> error(404, "not found")
        }
    }

    private fun ownServer(request: RecordedRequest, multi: Boolean): MockResponse {
        val body = json(request) as? JsonObject ?: return ownAnswer(1001, "invalid request")
        val texts = if (multi) (body.get("texts") as? JsonArray)?.map { it.asString } else body.string("text")?.let { listOf(it) }
        val to = body.string("to")
        val key = body.string("app_key")
        val timestamp = body.string("timestamp")
        val nonce = body.string("nonce")
        val sig = body.string("sig")
        if (texts == null || to == null || key == null || timestamp == null || nonce == null || sig == null) {
            return ownAnswer(1001, "invalid request")
        }
        if (key != appKey) return ownAnswer(1002, "invalid app_key")
        if (sig != DigestUtils.md5Hex("$key&$to&$timestamp&$appSecret&$nonce")) return ownAnswer(1003, "invalid sig")
        val from = body.string("from")
        if (to !in OWN_LANGUAGES || (from != null && from !in OWN_LANGUAGES)) return ownAnswer(1004, "unsupported language")
        val translations = texts.map { translation("server", to, it) }
        val result = JsonObject()
        if (multi) result.add("texts", JsonArray().apply { translations.forEach(::add) }) else result.addProperty("text", translations[0])
        return ownAnswer(1000, "success", result)
    }

    private fun v1Server(request: RecordedRequest): MockResponse {
        val body = json(request) as? JsonObject ?: return ownAnswer(1001, "invalid request")
        val text = body.string("text")
        val to = body.string("to")
        if (text == null || to == null) return ownAnswer(1001, "invalid request")
        if (body.string("k") != v1Key) return ownAnswer(1002, "invalid key")
        if (to !in OWN_LANGUAGES) return ownAnswer(1004, "unsupported language")
        return ownAnswer(1000, "success", JsonObject().apply { addProperty("text", translation("v1", to, text)) })
    }

    private fun report(request: RecordedRequest): MockResponse {
        val body = json(request) as? JsonObject
        val records = body?.get("records") as? JsonArray
        if (body == null || records == null || records.any { it !is JsonObject || REPORT_FIELDS.any { f -> !it.has(f) } }) {
            return ownAnswer(1001, "invalid request").setResponseCode(400)
        }
        if (body.string("app_id") != reportAppId) return ownAnswer(1002, "invalid app_id").setResponseCode(403)
        records.forEach { reports += it.asJsonObject }
        return ownAnswer(1000, "success")
    }

    /**
     * Only the key header, api-version, to and the body are checked here. The from parameter is
     * ignored, and neither the array's length nor the text's length is capped, whereas the real
     * service rejects an invalid source language and limits both.
     */
    private fun microsoft(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        if (request.getHeader("Ocp-Apim-Subscription-Key") != microsoftKey) {
            return microsoftError(401, 401000, "The request is not authorized because credentials are missing or invalid.")
        }
        if (url.queryParameter("api-version") != "3.0") {
            return microsoftError(400, 400021, "The API version parameter is missing or invalid.")
        }
        val to = url.queryParameter("to")
        if (to == null || to !in MICROSOFT_LANGUAGES) return microsoftError(400, 400036, "The target language is not valid.")
        val items = json(request) as? JsonArray
        if (items == null || items.size() == 0 || items.any { (it as? JsonObject)?.string("Text") == null }) {
            return microsoftError(400, 400074, "The body of the request is not valid JSON.")
        }
        val answer = JsonArray()
        items.forEach { item ->
            val text = item.asJsonObject.string("Text")!!
            answer.add(JsonObject().apply {
                add("detectedLanguage", JsonObject().apply {
                    addProperty("language", identify(text))
                    // The score is always 1.0, and detectedLanguage is added even when the request
                    // names a source. The real service gives a confidence between 0 and 1 and adds
                    // detectedLanguage only when it has to detect the language.
                    addProperty("score", 1.0)
                })
                add("translations", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("text", translation("microsoft", to, text))
                        addProperty("to", to)
                    })
                })
            })
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
    }

    private fun google(request: RecordedRequest): MockResponse {
        // parameters come in the query, or in a form body
        val form = request.body.clone().readUtf8().takeIf { it.isNotEmpty() && request.method == "POST" }
        val url = if (form == null) request.requestUrl!! else request.requestUrl!!.newBuilder().encodedQuery(listOfNotNull(request.requestUrl!!.encodedQuery, form).joinToString("&")).build()
        val key = url.queryParameter("key") ?: request.getHeader("X-goog-api-key")
        if (key != googleKey) return googleError(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT")
        val texts = url.queryParameterValues("q").filterNotNull()
        if (texts.isEmpty()) return googleError(400, "Required Text", "INVALID_ARGUMENT")
        val target = url.queryParameter("target")
        val source = url.queryParameter("source")
        if (target == null || target !in GOOGLE_LANGUAGES || (source != null && source !in GOOGLE_LANGUAGES)) {
            return googleError(400, "Invalid Value", "INVALID_ARGUMENT")
        }
        val translations = JsonArray()
        texts.forEach { text ->
            translations.add(JsonObject().apply {
                addProperty("translatedText", translation("google", target, text))
                // identify judges by script alone, so any Latin-script text, Spanish included, is
                // reported as en, which the real service would tell apart.
                if (source == null) addProperty("detectedSourceLanguage", identify(text))
            })
        }
        val answer = JsonObject().apply { add("data", JsonObject().apply { add("translations", translations) }) }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
    }

    private fun json(request: RecordedRequest): JsonElement? =
        runCatching { JsonParser.parseString(request.body.clone().readUtf8()) }.getOrNull()

    private fun JsonObject.string(name: String): String? = (get(name) as? com.google.gson.JsonPrimitive)?.asString

    private fun ownAnswer(code: Int, message: String, result: JsonObject? = null): MockResponse {
        val answer = JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
            result?.let { add("result", it) }
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
    }

    private fun microsoftError(status: Int, code: Int, message: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json")
        .setBody("""{"error":{"code":$code,"message":"$message"}}""")

    private fun googleError(status: Int, message: String, reason: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json")
        .setBody("""{"error":{"code":$status,"message":"$message","errors":[{"message":"$message","domain":"global","reason":"badRequest"}],"status":"$reason"}}""")

    private fun error(status: Int, message: String) = MockResponse().setResponseCode(status).setBody(message)

    private fun identify(text: String): String = LanguageIdentifier().identifyLanguage(text).result

    companion object {
        const val OWN = "lang-service.example"
        const val V1 = "api.translator.example"
        const val MICROSOFT = "api.cognitive.microsofttranslator.com"
        const val GOOGLE = "translation.googleapis.com"

        fun translation(service: String, to: String, text: String) = "[$service $to] $text"

        private val REPORT_FIELDS = listOf("from", "to", "source", "code", "strLength", "beginTime", "finishTime")
        private val GOOGLE_LANGUAGES = ("af sq am ar hy az eu be bn bs bg ca ceb zh zh-CN zh-TW co hr cs da nl en eo et" +
            " fi fr fy gl ka de el gu ht ha haw he iw hi hmn hu is ig id ga it ja jv kn kk km rw ko ku ky lo la lv" +
            " lt lb mk mg ms ml mt mi mr mn my ne no ny or ps fa pl pt pa ro ru sm gd sr st sn sd si sk sl so es su" +
            " sw sv tl tg ta tt te th tr tk uk ur ug uz vi cy xh yi yo zu").split(' ').toSet()
        private val OWN_LANGUAGES = GOOGLE_LANGUAGES + "auto"
        private val MICROSOFT_LANGUAGES = ("af ar bg bn bs ca cs cy da de el en es et fa fi fil fj fr ga he hi hr ht" +
            " hu id is it ja ko lt lv mg ms mt mww nb nl pl pt ro ru sk sl sm sr-Cyrl sr-Latn st sv sw ta te th to tr" +
            " ty uk ur vi yua yue zh-Hans zh-Hant").split(' ').toSet()
    }
}
