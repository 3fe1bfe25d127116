package dev.luna.nyxwatch.core

import java.net.URLEncoder

/**
 * Redacts raw secrets from text before it is shown or logged: any occurrence of a
 * secret becomes a bullet run.
 */
class Redactor(secrets: List<String>) {
    // Each secret's raw form plus its URL-encoded form (spaces as %20), longest first
    // so a longer secret is replaced before any shorter one it contains.
    private val list: List<String> = secrets
        .flatMap { s ->
            val enc = URLEncoder.encode(s, "UTF-8")
            // URLEncoder writes a space as +, so the encoded form switches it to %20. For example,
            // "a b" becomes "a%20b".
            listOf(s, enc.replace("+", "%20"))
        }
        .filter { it.length >= 3 }
        .distinct()
        .sortedByDescending { it.length }

    fun redact(text: String?): String {
        // A null input gives an empty string rather than the text "null".
        if (text == null) return ""
        var out: String = text
        for (s in list) out = out.replace(s, "•••")
        return out
    }
}
