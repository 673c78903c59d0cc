/*
 * Runs one set of checks against two RequestHelper objects, one in the request package and one in
 * the http package, with StandInServer answering HTTPS for the Google and Microsoft hosts.
 * checkAll takes each helper's get, post and postBody as lambdas. It covers a GET with a header
 * and a query, a form POST, a raw JSON POST with a header and a query, and a POST with no key that
 * the server refuses. checkCache gives a helper a cache directory, sends the same GET twice and
 * expects only one request to reach the server. The server starts before each test and stops after
 * it.
 */
package com.cylerex.tengine.request

import com.cylerex.standin.StandInServer
import io.reactivex.Flowable
import java.io.File
import kotlin.io.path.createTempDirectory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import com.cylerex.tengine.http.RequestHelper as HttpRequestHelper

@RunWith(RobolectricTestRunner::class)
class RequestHelperTest {
    private val server = StandInServer()

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.stop()

    /**
     * Retrofit gives a null body() for a non-2xx status, so the error body is read instead; with
     * both null, the !! throws.
     */
    private fun Flowable<Response<ResponseBody>>.body() = blockingFirst().let { it.body()?.string() ?: it.errorBody()!!.string() }

    private fun checkAll(
        get: (String, String, Map<String, String>, Map<String, String>) -> Flowable<Response<ResponseBody>>,
        post: (String, String, Map<String, String>, Map<String, String>) -> Flowable<Response<ResponseBody>>,
        postBody: (String, String, Map<String, String>, String, Map<String, String>) -> Flowable<Response<ResponseBody>>,
    ) {
        // The base URL and the path together form "/language/translate/v2", the only route
        // StandInServer sends to its Google handler.
        val google = "https://translation.googleapis.com/"
        val path = "language/translate/v2"
        // header and query
        val got = get(google, path, mapOf("X-goog-api-key" to server.googleKey), mapOf("q" to "sun", "target" to "de")).body()
        // No source is sent, so the answer carries detectedSourceLanguage, and the Latin letters
        // of "sun" give "en".
        assertEquals("""{"data":{"translations":[{"translatedText":"[google de] sun","detectedSourceLanguage":"en"}]}}""", got)
        // form body
        val posted = post(google, "$path?key=${server.googleKey}", emptyMap(), mapOf("q" to "a b", "target" to "fr", "source" to "en")).body()
        // The key travels in the path's query and the rest in the form body. With source given, no
        // detected language comes back, and "a b" shows that the space survives form encoding.
        assertEquals("""{"data":{"translations":[{"translatedText":"[google fr] a b"}]}}""", posted)
        // raw body, header and query
        val microsoft = postBody("https://api.cognitive.microsofttranslator.com/", "translate?api-version=3.0",
            mapOf("Ocp-Apim-Subscription-Key" to server.microsoftKey), """[{"Text":"moon"}]""", mapOf("to" to "de")).body()
        // Score 1.0 is the fixed value StandInServer writes for every detected language.
        assertEquals("""[{"detectedLanguage":{"language":"en","score":1.0},"translations":[{"text":"[microsoft de] moon","to":"de"}]}]""", microsoft)
        // the refusal reaches the caller as the response
        assertEquals(401, postBody("https://api.cognitive.microsofttranslator.com/", "translate?api-version=3.0",
            emptyMap(), """[{"Text":"moon"}]""", mapOf("to" to "de")).blockingFirst().code())
    }

    /**
     * setCacheFile switches the helper's shared cacheFile property, so it has to be set before the
     * requests and undone after them.
     */
    private fun checkCache(setCacheFile: (File?) -> Unit, get: (String, String, Map<String, String>) -> Flowable<Response<ResponseBody>>) {
        // a base URL of its own, so that its client is built with the cache
        val base = "https://translation.googleapis.com/language/"
        // createTempDirectory gives a fresh, empty directory, so the first GET cannot be answered
        // from an earlier run's cache.
        setCacheFile(createTempDirectory().toFile())
        try {
            // The key, text and target all travel as query parameters, so both calls are
            // byte-for-byte the same GET.
            repeat(2) { get(base, "translate/v2", mapOf("key" to server.googleKey, "q" to "rain", "target" to "it")).body() }
        } finally {
            // This runs in finally, so cacheFile is set back to null even when a request throws.
            setCacheFile(null)
        }
        // One recorded Google request out of two calls means the second call was answered without
        // reaching the server.
        assertEquals(1, server.requestsTo(StandInServer.GOOGLE).size)
    }

    @Test
    fun helpersAnswerARepeatedGetFromTheCache() {
        checkCache({ RequestHelper.cacheFile = it }) { url, path, params -> RequestHelper.get(url, path, params = params) }
        // The record list is cleared so that the second helper's check again counts only its own
        // requests against the expected 1.
        server.requests.clear()
        checkCache({ HttpRequestHelper.cacheFile = it }) { url, path, params -> HttpRequestHelper.get(url, path, params = params) }
    }

    @Test
    fun requestPackageHelperReachesTheServers() = checkAll(
        { url, path, headers, params -> RequestHelper.get(url, path, headers, params) },
        { url, path, headers, params -> RequestHelper.post(url, path, headers, params) },
        { url, path, headers, body, params ->
            RequestHelper.postBody(url, path, headers, body.toRequestBody("application/json".toMediaType()), params)
        },
    )

    @Test
    fun httpPackageHelperReachesTheServers() = checkAll(
        { url, path, headers, params -> HttpRequestHelper.get(url, path, headers, params) },
        { url, path, headers, params -> HttpRequestHelper.post(url, path, headers, params) },
        { url, path, headers, body, params ->
            HttpRequestHelper.postBody(url, path, headers, body.toRequestBody("application/json".toMediaType()), params)
        },
    )
}
