/*
 * Checks the Context extensions that read configuration. The server key and secret come from
 * remote config or else from a bundled resource, while the Google and Microsoft keys come only
 * from remote config. Offline translation is enabled only once silence_days have passed since the
 * app's first install. encode and decode must round-trip a string. Every test begins with no
 * remote values set.
 */
package com.cylerex.translator.link

import com.cylerex.remoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Remote values set by another test must not carry over into this one.
     */
    @Before
    fun noRemoteValues() = remoteConfig()

    @Test
    fun keysComeFromRemoteConfigElseFromTheBundledResource() {
        remoteConfig(
            "server_subscription_key" to "remote-key",
            "server_subscription_secret" to "remote-secret",
            "google_subscription_key" to "google",
            "microsoft_subscription_key" to "microsoft",
        )
        assertEquals("remote-key", context.getServerAppKey())
        assertEquals("remote-secret", context.getServerAppSecret())
        assertEquals("google", context.getGoogleKey())
        assertEquals("microsoft", context.getMicrosoftKey())

        // an empty remote value falls back to the bundled (empty) resource; charged keys have none
        remoteConfig("server_subscription_key" to "")
        // Only the key is set, and to "", so both the key and the unset secret fall back to the
        // bundled resource.
        assertEquals("", context.getServerAppKey())
        assertEquals("", context.getServerAppSecret())
        // Unset Google and Microsoft keys give null rather than "".
        assertNull(context.getGoogleKey())
        assertNull(context.getMicrosoftKey())
    }

    @Test
    fun offlineTranslationWaitsSilenceDaysAfterInstall() {
        val packageInfo = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        // Setting the install time to now makes zero whole days pass since install.
        packageInfo.firstInstallTime = System.currentTimeMillis()
        assertFalse(context.isEnabledOfflineTranslate()) // 30 days by default
        remoteConfig("silence_days" to 1)
        assertFalse(context.isEnabledOfflineTranslate())
        remoteConfig("silence_days" to 0)
        // With zero days passed, silence_days 1 still blocks offline translation, while
        // silence_days 0 allows it.
        assertTrue(context.isEnabledOfflineTranslate())

        // 2 × 24 × 3600 × 1000 = 172,800,000 ms, which is two days, and two days are more than
        // silence_days 1.
        packageInfo.firstInstallTime = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L
        remoteConfig("silence_days" to 1)
        assertTrue(context.isEnabledOfflineTranslate())
    }

    @Test
    fun decodeUndoesEncode() {
        // Mixes a non-ASCII letter, a slash and spaces, repeated five times to 160 characters,
        // with the trailing space kept.
        val text = "key-with-ümlaut/and a long tail ".repeat(5)
        assertEquals(text, text.encode().decode())
    }
}
