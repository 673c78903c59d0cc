/*
 * Provides text helpers for translation. cut splits text into fixed-size pieces, and d strips
 * whitespace characters. main prints a sample text before and after removing control characters.
 */
@file:JvmName("TransKt")

package com.cylerex.tengine

import java.util.regex.Pattern

private const val TAG = "Trans"

/**
 * Splits the text into pieces of subMaxLength + 1 characters. For example, with length 10 and
 * subMaxLength 3, the piece size is 4, giving "abcd", "efgh", "ij". An empty string returns [""].
 * A subMaxLength of -1 makes the size 0 and throws ArithmeticException.
 */
fun String.cut(subMaxLength: Int = 75): List<String> {
    val totalLength = this.length

    // 假定这就是截取大小
    val subSize = subMaxLength + 1

    // Rounds the piece count up so a shorter final piece is included.
    val subStrNum = if (totalLength % subSize == 0) {
        totalLength / subSize
    } else {
        totalLength / subSize + 1
    }

    val list = arrayListOf<String>()

    // The range is inclusive and so allows one extra pass. The break below stops once the end of
    // the text is reached.
    for (index in 0..subStrNum) {
        val countStartIndex = index * subSize
        var countEndIndex = (index + 1) * subSize

        countEndIndex = if (countEndIndex > totalLength) totalLength else countEndIndex

        val sub = this.substring(countStartIndex, countEndIndex)

        list.add(sub)

        if (countEndIndex >= totalLength || index == subStrNum) break
    }


    return list
}

/**
 * Returns the text without newline, carriage-return, tab and space characters; for example, "a
 * b\n" becomes "ab".
 */
fun d(text: String): String {
    val builder = StringBuilder()
    text.forEach {
        if (it != '\n'
            && it != '\r'
            && it != '\t'
            && it != ' '
        ) {
            builder.append(it)
        }
    }

    return builder.toString()
}

/**
 * Uses the same pattern as Trans.filter and prints the text before and after.
 */
fun main() {
    val text =
        "This document is meant for Android developers looking to apply their existing Android knowledge to build mobile apps with Flutter. If you understand the fundamentals of the Android framework then you can use this document as a jump start to Flutter development.\n" +
                "\n" +
                "Your Android knowledge and skill set are highly valuable when building with Flutter, because Flutter relies on the mobile operating system for numerous capabilities and configurations. Flutter is a new way to build UIs for mobile, but it has a plugin system to communicate with Android (and iOS) for non-UI tasks. If you’re an expert with Android, you don’t have to relearn everything to use Flutter.\n" +
                "\n" +
                "This document can be used as a cookbook by jumping around and finding questions that are most relevant to your needs."

    val p = Pattern.compile("[\\f\\n\\r\\t\\v]")
    val m = p.matcher(text)
    val target = m.replaceAll("")

    println(text)
    println("---------------")
    println(target)

}
