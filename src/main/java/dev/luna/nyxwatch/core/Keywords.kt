package dev.luna.nyxwatch.core

/**
 * Checks a chat message against the user's keyword list: a case-insensitive match with no letter
 * or digit directly in front or behind (cyrillic included). Without boundaries, "ff" would match
 * in "staff" — false alerts by substring.
 */
object Keywords {
    /** A matched keyword's trimmed text, or null. */
    fun match(message: String, keywords: List<String>): String? {
        // The first keyword in list order wins. Blank keywords are skipped. "ff" matches in "ff!"
        // but not in "staff".
        val m = message.lowercase()
        return keywords.firstOrNull { kw ->
            val k = kw.trim().lowercase()
            // boundaries on letters/digits: \w alone doesn't see cyrillic
            k.isNotEmpty() && Regex("(?<![\\p{L}\\p{N}])" + Regex.escape(k) + "(?![\\p{L}\\p{N}])").containsMatchIn(m)
        }?.trim()
    }
}
