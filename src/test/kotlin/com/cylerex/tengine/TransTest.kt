/*
 * JVM tests of Trans helpers: splitting text into pieces, dropping whitespace, the timestamped
 * log, rejoining split translations, equality as a set key and the language tag map.
 */
package com.cylerex.tengine

import com.cylerex.tengine.lang.LANG
import com.cylerex.tengine.lang.languageTagToLangMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TransTest {
    @Test
    fun cutSplitsIntoPiecesOfMaxLengthPlusOne() {
        val text = "a".repeat(154)
        // 154 characters give pieces of 76, 76 and 2 that rejoin to the input; 152 gives exactly
        // two pieces, with no empty tail.
        assertEquals(listOf(76, 76, 2), text.cut().map { it.length })
        assertEquals(text, text.cut().joinToString(""))
        assertEquals(listOf(76, 76), "b".repeat(152).cut().map { it.length })
        // An empty string still yields one empty piece.
        assertEquals(listOf(""), "".cut())
        assertEquals(listOf("abc", "de"), "abcde".cut(2))
    }

    @Test
    fun dDropsWhitespaceButFormFeeds() {
        // Spaces, tabs, CR and LF are removed while the form feed stays.
        assertEquals("ab\u000Ccd", d(" a\tb\n\u000Cc\r d "))
    }

    @Test
    fun logsKeepEachMessageUnderItsTime() {
        val trans = Trans(to = "de", text = "hello")
        trans.appendLog("first")
        trans.appendLog("second")
        val lines = trans.logs().lines()
        // Each appendLog writes its own time line first, so the second message sits at index 3.
        assertTrue(lines[0].matches(Regex("""\*\*\*\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\*\*\*""")))
        assertEquals("first", lines[1])
        assertEquals("second", lines[3])
    }

    @Test
    fun postTextJoinsEachGroupAndKeepsASlotForMissingOnes() {
        val trans = Trans(to = "de", text = "abc")
        @Suppress("UNCHECKED_CAST")
        val catMap = Trans::class.java.getDeclaredField("catMap").apply { isAccessible = true }
            .get(trans) as HashMap<Int, Int>
        // Keys 0, 2 and 3 take two, one and one pieces in turn: ab, then c, then nothing is left,
        // which still gives an empty slot.
        catMap[0] = 2
        catMap[2] = 1
        catMap[3] = 1
        assertEquals(listOf("ab", "c", ""), trans.postText(listOf("a", "b", "c")))
    }

    @Test
    fun equalTransAreOneKey() {
        // Equal fields collapse in a HashSet, so equals and hashCode agree.
        assertEquals(1, hashSetOf(Trans("en", "de", "hello"), Trans("en", "de", "hello")).size)
    }

    @Test
    fun languageTagsMapToLangCodes() {
        val map = languageTagToLangMap()
        assertEquals(LANG.ZH_CN, map["zh"])
        assertEquals(LANG.EN, map["en"])
        // Only bare tags are mapped; en-US and the auto code are absent.
        assertNull(map["en-US"])
        assertNull(map[LANG.AUTO])
    }
}
