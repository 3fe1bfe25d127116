/*
 * Converts between bytes and two hex characters per byte. Decode accepts either case and throws on
 * odd length or non-hex characters. Encode always writes lowercase.
 */
package dev.luna.nyxwatch.core

/** Minimal lowercase hex codec without external dependencies. */
object Hex {
    fun decode(text: String): ByteArray {
        require(text.length % 2 == 0) { "odd hex length" }
        return ByteArray(text.length / 2) { i ->
            val hi = Character.digit(text[2 * i], 16)
            val lo = Character.digit(text[2 * i + 1], 16)
            require(hi >= 0 && lo >= 0) { "invalid hex" }
            ((hi shl 4) or lo).toByte()
        }
    }

    fun encode(bytes: ByteArray): String = buildString(bytes.size * 2) {
        for (b in bytes) {
            // A negative byte sign-extends (-1 becomes 0xFFFFFFFF), but masking with 0xF keeps one
            // nibble, giving "ff".
            val v = b.toInt()
            append(DIGITS[(v shr 4) and 0xF])
            append(DIGITS[v and 0xF])
        }
    }

    private const val DIGITS = "0123456789abcdef"
}
