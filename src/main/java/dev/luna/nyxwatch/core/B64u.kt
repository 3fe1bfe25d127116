package dev.luna.nyxwatch.core

/**
 * URL-safe base64 ([A-Za-z0-9_-], no padding) with strict canonical decoding: no `=`, no
 * characters outside the alphabet, and zero unused tail bits.
 */
object B64u {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    // Char-code → 6-bit value map; -1 marks an invalid byte ('=' and '+' / '/' included, so
    // standard-alphabet or padded input is rejected as a character). Built once, reused by decodeOrNull.
    private val LOOKUP =
        IntArray(128) { -1 }.apply {
            // Every index not assigned here stays -1, including the standard-alphabet '+' and '/'.
            for (i in ALPHABET.indices) this[ALPHABET[i].code] = i
        }

    /** The 6-bit alphabet value of the s[i] byte, or -1 when it is not a valid URL-safe alphabet character. */
    private fun lookupValue(s: String, i: Int): Int {
        val c = s[i].code
        // Characters at or above 128 are rejected without indexing past LOOKUP.
        return if (c < 128) LOOKUP[c] else -1
    }

    /**
     * Decode [text] to raw bytes, or null on any violation (a character outside the unpadded URL-safe
     * alphabet — which covers `=`, `+`, `/`, whitespace and newlines in one check — a length % 4 == 1,
     * or non-canonical tail bits).
     */
    fun decodeOrNull(text: String?): ByteArray? {
        if (text == null) return null
        val n = text.length
        // A one-char remainder can only host 6 bits, never a full byte.
        if (n % 4 == 1) return null
        // One buffer sized exactly for the decoded bytes.
        val out = ByteArray(n * 3 / 4)
        var o = 0
        var i = 0
        // Full 4-char groups: four 6-bit values → three bytes.
        while (i + 3 < n) {
            val a = lookupValue(text, i)
            val b = lookupValue(text, i + 1)
            val c = lookupValue(text, i + 2)
            val d = lookupValue(text, i + 3)
            // The infix `or` binds tighter than `<`, so this ORs all four values first. Since -1
            // sets the sign bit, the result is negative exactly when any character is invalid.
            if (a or b or c or d < 0) return null
            val triple = (a shl 18) or (b shl 12) or (c shl 6) or d
            out[o++] = (triple ushr 16).toByte()
            out[o++] = (triple ushr 8).toByte()
            out[o++] = triple.toByte()
            i += 4
        }
        // Dangling remainder: 2 chars → 1 byte, 3 chars → 2 bytes; the leftover bits must be zero
        // (canonical).
        when (n - i) {
            2 -> {
                val a = lookupValue(text, i)
                val b = lookupValue(text, i + 1)
                if (a or b < 0) return null
                if (b and 0x0F != 0) return null // 4 unused bits in the 2nd char must be 0
                out[o++] = ((a shl 2) or (b ushr 4)).toByte()
            }
            3 -> {
                val a = lookupValue(text, i)
                val b = lookupValue(text, i + 1)
                val c = lookupValue(text, i + 2)
                if (a or b or c < 0) return null
                if (c and 0x03 != 0) return null // 2 unused bits in the 3rd char must be 0
                val two = (a shl 12) or (b shl 6) or c
                out[o++] = (two ushr 10).toByte()
                out[o++] = (two ushr 2).toByte()
            }
        }
        return out
    }

    /**
     * Encode [bytes] to this URL-safe alphabet without padding.
     */
    fun encode(bytes: ByteArray): String {
        // For example, 4 bytes reserve (16 + 2) / 3 = 6 chars: 4 for the full group plus 2 for the
        // 1-byte tail.
        val sb = StringBuilder(((bytes.size * 4) + 2) / 3) // Ceil-sized so the buffer does not grow
        var i = 0
        // Each 3-byte group becomes four 6-bit alphabet chars.
        while (i + 2 < bytes.size) {
            val triple =
                ((bytes[i].toInt() and 0xFF) shl 16) or
                    ((bytes[i + 1].toInt() and 0xFF) shl 8) or (bytes[i + 2].toInt() and 0xFF)
            sb.append(ALPHABET[(triple ushr 18) and 0x3F])
            sb.append(ALPHABET[(triple ushr 12) and 0x3F])
            sb.append(ALPHABET[(triple ushr 6) and 0x3F])
            sb.append(ALPHABET[triple and 0x3F])
            i += 3
        }
        // Remainder: one byte leaves two chars (the dangling low bits are zero, matching the
        // decoder's canonical check); two bytes leave three.
        when (bytes.size - i) {
            1 -> {
                val b = (bytes[i].toInt() and 0xFF) shl 16
                sb.append(ALPHABET[(b ushr 18) and 0x3F])
                sb.append(ALPHABET[(b ushr 12) and 0x3F])
            }
            2 -> {
                val b = ((bytes[i].toInt() and 0xFF) shl 16) or ((bytes[i + 1].toInt() and 0xFF) shl 8)
                sb.append(ALPHABET[(b ushr 18) and 0x3F])
                sb.append(ALPHABET[(b ushr 12) and 0x3F])
                sb.append(ALPHABET[(b ushr 6) and 0x3F])
            }
        }
        return sb.toString()
    }

    /**
     * True when [text] is a string that canonically decodes to exactly [length] raw bytes.
     */
    fun isOfLength(
        text: Any?,
        length: Int,
    ): Boolean {
        val str = text as? String ?: return false
        // The length is checked first, so strings of the wrong length are never decoded. For
        // example, 32 bytes need (128 + 2) / 3 = 43 chars.
        return str.length == (length * 4 + 2) / 3 && decodeOrNull(str)?.size == length
    }
}
