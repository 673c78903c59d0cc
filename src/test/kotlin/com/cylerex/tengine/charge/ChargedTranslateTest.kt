/*
 * Robolectric tests calling the two charged factories directly: form data is set, execute is run
 * for its first response and the parser reads it. They check the codes sent, where zh becomes
 * zh-Hans for Microsoft and zh-CN for Google, where the key goes, the exception text for a refused
 * key and which codes each language map accepts.
 */
package com.cylerex.tengine.charge

import com.cylerex.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChargedTranslateTest {
    private val server = StandInServer()

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.stop()

    @Test
    fun microsoftTranslates() {
        val microsoft = MicrosoftTranslate(server.microsoftKey)
        microsoft.setFormData("auto", "de", "hello")
        // blockingFirst waits for the single response before parses reads it.
        assertEquals(listOf("[microsoft de] hello"), microsoft.parses(microsoft.execute().blockingFirst()))

        microsoft.setFormData("auto", "zh", "hello")
        // parses2 keys each translation by the detected source, here en.
        assertEquals(mapOf("en" to "[microsoft zh-Hans] hello"), microsoft.parses2(microsoft.execute().blockingFirst()))
        val request = server.requestsTo(StandInServer.MICROSOFT).last()
        assertEquals("zh-Hans", request.requestUrl?.queryParameter("to"))
        // The target goes in the query and the text as a JSON array of Text objects.
        assertEquals("""[{"Text":"hello"}]""", request.body.readUtf8())
    }

    @Test
    fun googleTranslates() {
        val google = GoogleCloudTranslate(server.googleKey)
        google.setFormData("en", "zh", "hello")
        assertEquals(listOf("[google zh-CN] hello"), google.parses(google.execute().blockingFirst()))
        val request = server.requestsTo(StandInServer.GOOGLE).last()
        // The key travels as a query parameter and the form in the body, with the given source
        // sent as source=en.
        assertEquals(server.googleKey, request.requestUrl?.queryParameter("key"))
        assertTrue(request.body.readUtf8().contains("source=en"))
    }

    @Test
    fun refusedKeyThrowsOnParsing() {
        val refusals = listOf(MicrosoftTranslate("wrong") to "Microsoft Cloud Code=401", GoogleCloudTranslate("wrong") to "Google Cloud Code=400")
        refusals.forEach { (factory, message) ->
            factory.setFormData("auto", "de", "hello")
            val response = factory.execute().blockingFirst()
            assertFalse(response.isSuccessful)
            // parses throws on a non-2xx response with the HTTP code in the message: 401 from
            // Microsoft and 400 from Google here.
            assertEquals(message, assertThrows(Exception::class.java) { factory.parses(response) }.message)
        }
    }

    @Test
    fun supportedLanguagesFollowTheMaps() {
        val microsoft = MicrosoftTranslate("k")
        // Microsoft's map has hmn and keeps nl and fa unchanged but lacks eo; Google's has eo and
        // auto and maps fil to tl.
        assertTrue(microsoft.isSupportLanguage("hmn"))
        assertEquals("nl", microsoft.langMap["nl"])
        assertEquals("fa", microsoft.langMap["fa"])
        assertFalse(microsoft.isSupportLanguage("eo"))
        val google = GoogleCloudTranslate("k")
        assertTrue(google.isSupportLanguage("eo"))
        assertTrue(google.isSupportLanguage("auto"))
        assertEquals("tl", google.langMap["fil"])
        assertFalse(google.isSupportLanguage("xx"))
    }
}
