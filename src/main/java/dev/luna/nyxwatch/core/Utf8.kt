/*
 * converts between strings and UTF-8 bytes with strict error handling, and counts encoded size
 * without encoding. encodeOrNull and decodeOrNull return null instead of replacing bad input;
 * StrictJson.parseObject uses length for its byte limit.
 */
package dev.luna.nyxwatch.core

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

object Utf8 {
    fun encodeOrNull(text: String): ByteArray? = if (isWellFormed(text)) text.toByteArray(Charsets.UTF_8) else null

    fun decodeOrNull(bytes: ByteArray): String? = try {
        // REPORT makes bad byte sequences throw instead of becoming replacement characters, which
        // yields null.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (e: CharacterCodingException) {
        null
    }

    /**
     * counts UTF-8 bytes per UTF-16 unit: "a" 1, "é" 2, "€" 3, a surrogate pair 4, and a lone
     * surrogate 3.
     */
    fun length(text: String): Long {
        var total = 0L
        var index = 0
        while (index < text.length) {
            val ch = text[index]
            if (ch.code < 0x80) {
                total += 1
                index++
            } else if (ch.code < 0x800) {
                total += 2
                index++
            } else if (Character.isHighSurrogate(ch) && index + 1 < text.length && Character.isLowSurrogate(text[index + 1])) {
                total += 4
                index += 2
            } else {
                total += 3
                index++
            }
        }
        return total
    }

    /**
     * false for a high surrogate not followed by a low one, or a low surrogate on its own.
     */
    fun isWellFormed(text: String): Boolean {
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            if (Character.isHighSurrogate(ch)) {
                if (i + 1 >= text.length || !Character.isLowSurrogate(text[i + 1])) return false
                i += 2
            } else if (Character.isLowSurrogate(ch)) return false
            else i++
        }
        return true
    }
}
