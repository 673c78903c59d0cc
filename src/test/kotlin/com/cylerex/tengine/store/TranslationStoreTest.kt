/*
 * Checks that storeTranslation and readTranslation key each entry by its source (which may be
 * null), its target and its text together, so a read that changes any one of them finds nothing.
 */
package com.cylerex.tengine.store

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranslationStoreTest {
    @Test
    fun readsWhatWasStored() {
        storeTranslation("en", "de", "hello", "hallo")
        assertEquals("hallo", readTranslation("en", "de", "hello"))
    }

    @Test
    fun keyKeepsSourceTargetAndTextApart() {
        // A null source is kept as its own key and is not confused with en.
        storeTranslation(null, "de", "hello", "hallo (auto)")
        storeTranslation("en", "de", "hello", "hallo")
        assertEquals("hallo (auto)", readTranslation(null, "de", "hello"))
        assertEquals("hallo", readTranslation("en", "de", "hello"))
        assertNull(readTranslation("en", "fr", "hello"))
        assertNull(readTranslation("en", "de", "hello!"))
        assertNull(readTranslation("fr", "de", "hello"))
    }
}
