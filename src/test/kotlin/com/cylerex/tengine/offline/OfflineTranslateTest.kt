/*
 * Checks that TranslateFlow translates offline only once the models of both languages are present,
 * answering code 0 with the translation and code 4 when a model or the language itself is lacking.
 * Each test marks models as present through download, and the ML Kit Translator in this document
 * answers "[from>to] text" only when both model marker files exist. The tests also cover finding
 * the source language from the text, a background model download that a later call picks up, and
 * offlineTranslate run on a worker thread.
 */
package com.cylerex.tengine.offline

import com.cylerex.awaitFirst
import com.cylerex.tengine.Trans
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class OfflineTranslateTest {
    /**
     * JUnit makes a new test instance for each test method, so each test drives its own
     * TranslateFlow.
     */
    private val flow = TranslateFlow()

    private fun download(vararg languages: String) = languages.forEach {
        // The Wi-Fi condition is turned off, and the download must emit true, or the test stops
        // here before any translation is tried.
        assertEquals(true, flow.downloadModel(it, requireWifi = false).awaitFirst())
    }

    @Test
    fun translatesOnceBothModelsAreDownloaded() {
        download("en", "de")
        val trans = flow.startOfflineTranslate(Trans(from = "en", to = "de", text = "hello")).awaitFirst()
        assertEquals(0, trans.result?.code)
        // The expected text follows the Translator rule "[" + source + ">" + target + "] " + text,
        // so "hello" from en to de gives "[en>de] hello".
        assertEquals("[en>de] hello", trans.result?.translation)
        assertEquals("offline", trans.result?.source)
    }

    @Test
    fun missingModelOrLanguageGivesCode4() {
        download("en")
        // Only the en model is present, so the pair lacks de, and the error message is expected to
        // name that language.
        val missing = flow.startOfflineTranslate(Trans(from = "en", to = "de", text = "hello")).awaitFirst()
        assertEquals(4, missing.result?.code)
        assertTrue(missing.result?.errorMessage!!.contains("de"))
        // Amharic has no offline model at all
        val unsupported = flow.startOfflineTranslate(Trans(from = "en", to = "am", text = "hello")).awaitFirst()
        assertEquals(4, unsupported.result?.code)
        assertEquals("offline", unsupported.result?.source)
    }

    @Test
    fun autoTranslateIdentifiesTheSource() {
        download("ru", "fr")
        // No source language is given, and the Cyrillic letters of "привет" map to ru in
        // LanguageIdentifier, so detectLang is expected to be ru.
        val trans = flow.startOfflineTranslate(Trans(to = "fr", text = "привет")).awaitFirst()
        assertEquals(0, trans.result?.code)
        assertEquals("ru", trans.result?.detectLang)
        assertEquals("[ru>fr] привет", trans.result?.translation)
        // the identified source has no model: nothing to translate with
        val noSourceModel = flow.autoTranslate("fr", "hello").awaitFirst()
        assertEquals(TranslateFlow.ERROR_NOT_MODE, noSourceModel.code)
        // text without letters can't be identified
        assertEquals(TranslateFlow.ERROR_NOT_SUPPORT_LANGUAGE, flow.autoTranslate("fr", "1234").awaitFirst().code)
    }

    @Test
    fun missingModelIsDownloadedWhenAskedFor() {
        // Neither model is present beforehand, so the translation can only succeed if
        // downloadModelIfNeeded fetches both en and fr first.
        val trans = flow.startOfflineTranslate(Trans(from = "en", to = "fr", text = "hello"), downloadModelIfNeeded = true)
        assertEquals("[en>fr] hello", trans.awaitFirst().result?.translation)
        download("en")
        val check = { flow.isModelDownloaded("de", true) { flow.translate("en", "de", "hello") }.awaitFirst().code }
        // The first check must answer ERROR_NOT_MODE, because the de model is still absent when it
        // runs.
        assertEquals(TranslateFlow.ERROR_NOT_MODE, check())
        // the download runs in the background; a later call translates
        val deadline = System.currentTimeMillis() + 5000
        var code = check()
        // Polls without pausing for up to 5000 ms; if de never turns up, the last code reaches the
        // assertion below and the test fails.
        while (code != TranslateFlow.SUCCESS_TRANSLATE && System.currentTimeMillis() < deadline) code = check()
        assertEquals(TranslateFlow.SUCCESS_TRANSLATE, code)
    }

    @Test
    fun offlineTranslateOffTheMainThread() {
        val executor = Executors.newSingleThreadExecutor()
        // submit(...).get() blocks the test until the worker thread has finished. en is the first
        // model checked, so its absence is what the message reports.
        val missing = executor.submit<Result<String>> { offlineTranslate("en", "de", "hello") }.get()
        assertEquals("en model is not download", missing.exceptionOrNull()?.message)
        download("en", "de")
        val result = executor.submit<Result<String>> { offlineTranslate("en", "de", "hello") }.get()
        assertEquals("[en>de] hello", result.getOrNull())
        val unsupported = executor.submit<Result<String>> { offlineTranslate("en", "xx", "hello") }.get()
        // "xx" is no language code, so only a failed Result, whose getOrNull is null, is expected.
        assertNull(unsupported.getOrNull())
    }
}
