/*
 * Exercises the clients of the library's own translation servers through StandInServer.
 * HiTranslator sends a signed v2 request and reuses the stored answer, HiTranslatorV1 sends a
 * key-only request, and multiTranslate sends several texts in one request. Before each test the
 * server starts and remoteConfig sets the server key and secret to the server's own values; the
 * server stops after each test. Expected codes follow StandInServer's ownServer: 1000 for success,
 * 1002 for a wrong app_key and 1003 for a signature mismatch.
 */
package com.cylerex.translate

import com.cylerex.remoteConfig
import com.cylerex.standin.StandInServer
import com.cylerex.tengine.store.readTranslation
import com.cylerex.translator.link.MultiTextTrans
import com.cylerex.translator.link.multiTranslate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerClientsTest {
    private val server = StandInServer()
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server.start()
        // Clients that read their credentials from remote config now use the pair the server
        // accepts, so requests are refused only where a test changes one of them.
        remoteConfig("server_subscription_key" to server.appKey, "server_subscription_secret" to server.appSecret)
    }

    @After
    fun stop() = server.stop()

    /**
     * A new builder on each call, with the correct secret unless a test passes another one.
     */
    private fun hiTranslator(secret: String = server.appSecret) = HiTranslator.Builder()
        .setSourceLanguage("en").setTargetLanguage("de").setText("hello")
        .setAppKey(server.appKey).setSecret(secret)

    @Test
    fun hiTranslatorTranslatesThenAnswersFromTheStore() {
        val result = hiTranslator().build().execute()
        assertTrue(result.isSuccess)
        assertEquals(1000, result.valueCode)
        assertEquals("[server de] hello", result.translation)
        // The first request goes to the server, so the answer is not marked as coming from the
        // cache.
        assertFalse(result.isCache)

        val again = hiTranslator().build().execute()
        assertTrue(again.isCache)
        assertEquals("[server de] hello", again.translation)
        // The repeated request is answered from the store, and only the first one is recorded on
        // the own server's host.
        assertEquals(1, server.requestsTo(StandInServer.OWN).size)
    }

    @Test
    fun hiTranslatorRefusedStoresNothing() {
        val result = hiTranslator(secret = "wrong").build().execute()
        assertFalse(result.isSuccess)
        // The server checks the md5 of "key&to&timestamp&secret&nonce", so a wrong secret changes
        // the hash and gives 1003.
        assertEquals(1003, result.valueCode)
        assertEquals("invalid sig", result.valueMessage)
        // A refused request leaves nothing in the store under en, de and "hello".
        assertNull(readTranslation("en", "de", "hello"))
        assertThrows(NullPointerException::class.java) {
            // Without a source language or text, build is expected to throw NullPointerException.
            HiTranslator.Builder().setTargetLanguage("de").setAppKey("k").setSecret("s").build()
        }
    }

    @Test
    fun hiTranslatorV1() {
        // The builder is kept, so the second request below changes only the key and the text.
        val builder = HiTranslatorV1.Builder(context).setSourceLanguage("en").setTargetLanguage("fr").setText("cat")
        val result = builder.setKey(server.v1Key).build().execute()
        assertTrue(result.isSuccess)
        assertEquals("[v1 fr] cat", result.translation)

        val refused = builder.setKey("wrong").setText("dog").build().execute()
        assertFalse(refused.isSuccess)
        // StandInServer's v1 route compares the "k" field with v1Key and answers 1002 "invalid
        // key".
        assertEquals("invalid key", refused.valueMessage)
        assertNull(refused.translation)
    }

    @Test
    fun multiTranslateKeepsTheOrder() = runBlocking {
        val trans = context.multiTranslate(MultiTextTrans(arrayListOf("one", "two"), "en", "de"))
        assertEquals(true, trans.result?.isSuccess)
        // Both texts go out in one request to the texts route and come back in the order they were
        // sent.
        assertEquals(listOf("[server de] one", "[server de] two"), trans.result?.translations)
        assertEquals(1, server.requestsTo(StandInServer.OWN).size)
    }

    @Test
    fun multiTranslateFailures() = runBlocking {
        // no remote key: the bundled resource has none either, and the server refuses
        remoteConfig()
        // With no key at all, the server is expected to reject app_key with 1002.
        val noKey = context.multiTranslate(MultiTextTrans(arrayListOf("one"), "en", "de")).result!!
        assertFalse(noKey.isSuccess)
        assertEquals(1002, noKey.state)
        assertEquals("invalid app_key", noKey.msg)

        remoteConfig("server_subscription_key" to server.appKey, "server_subscription_secret" to "wrong")
        val refused = context.multiTranslate(MultiTextTrans(arrayListOf("one"), "en", "de")).result!!
        assertEquals(1003, refused.state)
        assertEquals("invalid sig", refused.msg)
        // A refused multi request yields an empty list rather than null.
        assertEquals(emptyList<String>(), refused.translations)

        // the server can't be reached: state -1 with the exception's message
        server.stop()
        // The valid credentials are restored, so the only failure left is that the connection is
        // refused.
        remoteConfig("server_subscription_key" to server.appKey, "server_subscription_secret" to server.appSecret)
        val unreachable = context.multiTranslate(MultiTextTrans(arrayListOf("one"), "en", "de")).result!!
        assertEquals(-1, unreachable.state)
        assertTrue(unreachable.msg!!.isNotEmpty())
    }
}
