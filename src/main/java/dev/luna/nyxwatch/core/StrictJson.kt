/*
 * validates json text with a hand-written recursive checker before it goes to org.json, and adds
 * helpers for range-checked integers, finiteness checks and quoting strings. isValid runs Checker
 * over the whole text: each Checker method advances the shared pos and throws Bad on the first
 * fault, which isValid turns into false. parseObject chains a size limit, the objectOnly check and
 * JSONObject parsing, so null covers each of those failures. integer, isFiniteNumber and quote
 * stand alone and share no state.
 */
package dev.luna.nyxwatch.core

import java.math.BigDecimal
import java.math.BigInteger
import org.json.JSONObject

object StrictJson {
    /**
     * deepest allowed nesting of objects and arrays; the outermost container counts as depth 1.
     */
    const val MAX_DEPTH = 64
    /**
     * 2^53 - 1, the largest integer a double holds exactly; larger doubles are refused by integer.
     */
    const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L

    /**
     * true only when the text is one json value with optional surrounding whitespace and nothing
     * after it; e.g. "{} x" fails because pos stops at 3 of 4.
     */
    fun isValid(text: String, maxDepth: Int = MAX_DEPTH, objectOnly: Boolean = false): Boolean {
        val checker = Checker(text, maxDepth)
        return try {
            checker.ws()
            // objectOnly looks only at the first non-whitespace character; peek gives NUL at the
            // end, so empty text fails here too.
            if (objectOnly && checker.peek() != '{') return false
            // starting at depth 0 means the outermost { or [ checks as depth 1.
            checker.value(0)
            checker.ws()
            checker.pos == text.length
        } catch (e: Bad) {
            false
        }
    }

    fun parseObject(text: String?, maxBytes: Int): JSONObject? {
        // text.length is a cheap first check: each UTF-16 unit takes at least one UTF-8 byte, so
        // too many units already means too many bytes.
        if (text == null || text.length > maxBytes || Utf8.length(text) > maxBytes) return null
        if (!isValid(text, objectOnly = true)) return null
        return try {
            JSONObject(text)
        } catch (e: Exception) {
            null
        } catch (e: StackOverflowError) {
            // depth is already capped by isValid; this turns a stack overflow inside org.json into
            // null as well.
            null
        }
    }

    /** exact integral value of v within [min, max], or null. */
    fun integer(v: Any?, min: Long, max: Long): Long? {
        val out = when (v) {
            is Int -> v.toLong()
            is Long -> v
            is Short -> v.toLong()
            is Byte -> v.toLong()
            is BigInteger -> {
                // bitLength leaves out the sign, so 63 bits or fewer fit a Long: -2^63 passes,
                // 2^63 gives 64 and is refused.
                if (v.bitLength() >= 64) return null
                v.toLong()
            }
            is BigDecimal -> try { v.longValueExact() } catch (e: ArithmeticException) { return null }
            is Double, is Float -> {
                val d = (v as Number).toDouble()
                // only whole, finite doubles within ±(2^53 - 1) pass: 3.0 gives 3, while 3.5, NaN
                // and 1e16 give null.
                if (d.isNaN() || d.isInfinite() || d != kotlin.math.floor(d) ||
                    kotlin.math.abs(d) > MAX_SAFE_INTEGER.toDouble()
                ) {
                    return null
                }
                d.toLong()
            }
            else -> return null
        }
        // the range check comes last, so a value that is exact but outside [min, max] still gives
        // null; if min > max nothing passes.
        return out.takeIf { it in min..max }
    }

    /**
     * NaN and infinities are refused only for Double and Float; every other Number, such as Int or
     * BigDecimal, counts as finite.
     */
    fun isFiniteNumber(v: Any?): Boolean = when (v) {
        is Double -> !v.isNaN() && !v.isInfinite()
        is Float -> !v.isNaN() && !v.isInfinite()
        is Number -> true
        else -> false
    }

    /**
     * wraps s in double quotes, escaping backslash, quote and control characters below 0x20;
     * everything else, including '/' and non-ASCII, is copied as is.
     */
    fun quote(s: String): String {
        val out = StringBuilder(s.length + 2).append('"')
        for (ch in s) when (ch) {
            '\\' -> out.append("\\\\")
            '"' -> out.append("\\\"")
            '\b' -> out.append("\\b")
            '\u000C' -> out.append("\\f")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            else -> if (ch.code < 0x20) out.append("\\u00").append(Hex.encode(byteArrayOf(ch.code.toByte()))) else out.append(ch)
        }
        return out.append('"').toString()
    }

    private class Bad : Exception() {
        /**
         * returning this skips stack capture, so throwing Bad on each syntax fault stays cheap.
         */
        override fun fillInStackTrace(): Throwable = this
    }

    // strict syntax check: rejects duplicate keys, nesting past maxDepth and
    // non-ascii hex digits in \u escapes.
    private class Checker(private val s: String, private val maxDepth: Int) {
        /**
         * shared cursor: every method reads from pos and leaves it just past what it consumed.
         */
        var pos = 0
        /**
         * the first character picks the branch; anything unexpected falls to number, which throws
         * unless it sees a digit or '-'.
         */
        fun value(depth: Int) {
            if (pos >= s.length) throw Bad()
            when (s[pos]) {
                '{' -> obj(depth + 1)
                '[' -> arr(depth + 1)
                '"' -> string()
                't' -> literal("true")
                'f' -> literal("false")
                'n' -> literal("null")
                else -> number()
            }
        }
        fun obj(depth: Int) {
            if (depth > maxDepth) throw Bad(); expect('{'); ws()
            if (peek() == '}') { pos++; return }
            val keys = HashSet<String>()
            while (true) {
                ws(); if (peek() != '"') throw Bad(); if (!keys.add(string())) throw Bad()
                ws(); expect(':'); ws(); value(depth); ws()
                // after each member only ',' or '}' may follow; a trailing comma fails because the
                // next pass demands a '"'.
                when (peek()) { ',' -> pos++; '}' -> { pos++; return }; else -> throw Bad() }
            }
        }
        fun arr(depth: Int) {
            if (depth > maxDepth) throw Bad(); expect('['); ws()
            if (peek() == ']') { pos++; return }
            while (true) {
                // values take the array's own depth, so a nested container goes one deeper.
                ws(); value(depth); ws()
                // [1,] fails: after the comma, value finds ']' and sends it to number, which
                // throws.
                when (peek()) { ',' -> pos++; ']' -> { pos++; return }; else -> throw Bad() }
            }
        }
        fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (pos < s.length) {
                val ch = s[pos++]
                // returns the decoded text, which lets obj compare keys by content.
                if (ch == '"') return out.toString()
                if (ch == '\\') {
                    if (pos >= s.length) throw Bad()
                    when (s[pos++]) {
                        '"' -> out.append('"')
                        '/' -> out.append('/')
                        '\\' -> out.append('\\')
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> if (pos + 4 <= s.length) {
                            var code = 0
                            // Character.digit gives -1 for a non-hex character, which makes code
                            // negative; the >127 test also refuses non-ASCII digits that digit
                            // would accept.
                            repeat(4) { code = (code shl 4) or Character.digit(s[pos + it], 16); if (code < 0 || s[pos + it].code > 127) throw Bad() }
                            pos += 4
                            out.append(code.toChar())
                        } else throw Bad()
                        else -> throw Bad()
                    }
                } else if (ch.code < 0x20) throw Bad() else out.append(ch)
            }
            // reaching the end without a closing quote means the string never ended.
            throw Bad()
        }
        fun number() {
            val start = pos
            // a single 0 ends the integer part, so in "01" the 1 is left over and the caller
            // rejects it.
            if (peek() == '-') pos++
            when (peek()) { '0' -> pos++; in '1'..'9' -> while (peek() in '0'..'9') pos++; else -> throw Bad() }
            // a '.' must be followed by at least one digit, so "1." fails.
            if (peek() == '.') { pos++; if (peek() !in '0'..'9') throw Bad(); while (peek() in '0'..'9') pos++ }
            if (peek() == 'e' || peek() == 'E') {
                // the exponent needs at least one digit after its optional sign: "1e+" fails.
                pos++; if (peek() == '+' || peek() == '-') pos++; if (peek() !in '0'..'9') throw Bad()
                while (peek() in '0'..'9') pos++
            }
            if (pos == start) throw Bad()
        }
        /**
         * only the prefix is checked; in "truex" the x is left for the caller to reject.
         */
        fun literal(word: String) { if (!s.startsWith(word, pos)) throw Bad(); pos += word.length }
        /**
         * only the four json whitespace characters; others, such as a form feed, end the skip and
         * fail later.
         */
        fun ws() { while (pos < s.length && (s[pos] == ' ' || s[pos] == '\t' || s[pos] == '\n' || s[pos] == '\r')) pos++ }
        /**
         * returns NUL past the end, a character no branch accepts, so callers need no separate
         * bounds check.
         */
        fun peek(): Char = if (pos < s.length) s[pos] else 0.toChar()
        fun expect(ch: Char) { if (pos >= s.length || s[pos] != ch) throw Bad(); pos++ }
    }
}
