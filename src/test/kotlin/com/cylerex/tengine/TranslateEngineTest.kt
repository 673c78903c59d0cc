/*
 * Robolectric tests of the full translate flow and the charged fallback chain, run against a local
 * server. Each test starts the server, gives the own-server key and secret through remote config
 * defaults, and records every local broadcast of Trans.ACTION_DATA_TRANS as an event id with its
 * parameters. The free path is checked from language detection through the own server to the store
 * cache, and offline with downloaded models; the charged path is checked for which service answers
 * as keys are missing or refused, and for the order of requests.
 */
package com.cylerex.tengine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.awaitFirst
import com.cylerex.remoteConfig
import com.cylerex.standin.StandInServer
import com.cylerex.tengine.offline.TranslateFlow
import com.cylerex.translator.link.translate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TranslateEngineTest {
    private val server = StandInServer()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Filled by the receiver on the main thread; local broadcasts are posted there, so the looper
     * is idled before reading.
     */
    private val events = mutableListOf<Pair<String?, Map<*, *>?>>()

    @Before
    fun start() {
        server.start()
        remoteConfig("server_subscription_key" to server.appKey, "server_subscription_secret" to server.appSecret)
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                @Suppress("DEPRECATION")
                events += intent.getStringExtra(Trans.EXTRA_EVENT_ID) to intent.getSerializableExtra(Trans.EXTRA_EVENT_PARAMS) as Map<*, *>?
            }
        }, IntentFilter(Trans.ACTION_DATA_TRANS))
    }

    @After
    fun stop() = server.stop()

    /**
     * Fails unless exactly one event has the id.
     */
    private fun event(id: String) = events.single { it.first == id }.second

    @Test
    fun translateIdentifiesThenAsksTheServerThenTheStore() {
        // No source is given, so it is identified as en before the server is asked.
        val trans = context.translate(Trans(to = "de", text = "hello")).awaitFirst()
        assertEquals("en", trans.from)
        assertEquals(0, trans.result?.code)
        assertEquals(SERVER, trans.result?.source)
        assertEquals("[server de] hello", trans.result?.translation)

        shadowOf(Looper.getMainLooper()).idle()
        // The offline attempt is reported as failed before the server success, both for the en-de
        // pair.
        assertEquals("en-de", event("Trans_offline_translate_failure")?.get("language"))
        assertEquals("en-de", event("Trans_server_success")?.get("language"))

        // The repeat comes from the store, marked cached, and the own server still saw only one
        // request.
        val again = context.translate(Trans(to = "de", text = "hello")).awaitFirst()
        assertEquals(STORE, again.result?.source)
        assertEquals(true, again.result?.isCached)
        assertEquals("[server de] hello", again.result?.translation)
        assertEquals(1, server.requestsTo(StandInServer.OWN).size)
    }

    @Test
    fun translateOfflineWhenTheModelsAreThere() {
        // Both models are downloaded first, so the flow answers offline and no request is made.
        listOf("ru", "fr").forEach { TranslateFlow().downloadModel(it).awaitFirst() }
        // a given source is taken as it is
        val trans = context.translate(Trans(from = "ru", to = "fr", text = "hello")).awaitFirst()
        assertEquals(0, trans.result?.code)
        assertEquals(OFFLINE, trans.result?.source)
        assertEquals("[ru>fr] hello", trans.result?.translation)
        assertTrue(server.requests.isEmpty())
    }

    /**
     * Runs one charged translation from en with the builder's settings and returns the first
     * item's result.
     */
    private fun charged(text: String, to: String = "de", builder: TranslatorBuilder.() -> Unit) =
        context.translateBySCTranslator(Trans(from = "en", to = to, text = text), builder).awaitFirst().result!!

    @Test
    fun chargedChainFallsBackInOrder() {
        // A wrong secret makes the own server refuse, so Google answers next.
        val googleAnswers = charged("one") {
            setServerAppKey(server.appKey)
            setServerAppSecret("wrong")
            setGoogleKey(server.googleKey)
            setMicrosoftKey(server.microsoftKey)
        }
        assertEquals(GOOGLE, googleAnswers.source)
        assertEquals("[google de] one", googleAnswers.translation)

        // With Google refused too, Microsoft answers and also reports the detected source.
        val microsoftAnswers = charged("two") {
            setServerAppKey(server.appKey)
            setServerAppSecret("wrong")
            setGoogleKey("wrong")
            setMicrosoftKey(server.microsoftKey)
        }
        assertEquals(MICROSOFT, microsoftAnswers.source)
        assertEquals("[microsoft de] two", microsoftAnswers.translation)
        assertEquals("en", microsoftAnswers.detectLang)

        // without an own-server key, Google's refusal still goes on to Microsoft
        val withoutServer = charged("plum", to = "fr") {
            setGoogleKey("wrong")
            setMicrosoftKey(server.microsoftKey)
        }
        assertEquals(0, withoutServer.code)
        assertEquals(MICROSOFT, withoutServer.source)
        assertEquals("[microsoft fr] plum", withoutServer.translation)
        // Per call: own then Google; own, Google, Microsoft; then Google and Microsoft, with no
        // own-server request when no key is set.
        assertEquals(listOf(StandInServer.OWN, StandInServer.GOOGLE, StandInServer.OWN, StandInServer.GOOGLE, StandInServer.MICROSOFT,
            StandInServer.GOOGLE, StandInServer.MICROSOFT), server.requests.map { it.first })
    }

    @Test
    fun chargedChainWithoutAnswer() {
        // With no key at all nothing is asked and the store gives code 4.
        val noKeys = charged("three") {}
        assertEquals(4, noKeys.code)
        assertEquals(STORE, noKeys.source)

        // Esperanto is not in Microsoft's map: code 4 without a request
        val unsupported = charged("four", to = "eo") { setMicrosoftKey(server.microsoftKey) }
        assertEquals(4, unsupported.code)
        assertNull(unsupported.errorMessage)
        // Neither call reached any server, including the one with a Microsoft key.
        assertTrue(server.requests.isEmpty())
    }
}
