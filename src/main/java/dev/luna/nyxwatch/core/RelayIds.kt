package dev.luna.nyxwatch.core

/** Fixed shapes for wire-supplied ids/enums - anything failing these is dropped before use. */
object RelayIds {
    /** 16 bytes, base64url, no padding = exactly 22 chars. */
    fun isId16(v: Any?): Boolean = v is String && v.length == 22 && B64u.isOfLength(v, 16)

    val ROLES = listOf("owner", "admin", "moderator")
    fun isRole(v: Any?): Boolean = v is String && v in ROLES

    /** Bearer: base64url, 32 bytes = 43 chars. */
    fun isToken(v: Any?): Boolean = v is String && v.length == 43 && B64u.isOfLength(v, 32)

    /**
     * C0 controls, DEL, C1 controls and the Unicode line/paragraph separators are rejected.
     */
    private val NAME_FORBIDDEN = Regex("[\\u0000-\\u001f\\u007f-\\u009f\\u2028\\u2029]")

    fun isValidName(v: Any?): Boolean {
        if (v !is String) return false
        if (v.length !in 1..32 || !Utf8.isWellFormed(v)) return false
        if (NAME_FORBIDDEN.containsMatchIn(v)) return false
        // Names made only of whitespace are rejected.
        return v.trim().isNotEmpty()
    }

    /**
     * This allows 1 to 32 chars of letters, digits, '.', '+' and '-'.
     */
    private val PLUGIN_VERSION = Regex("^[0-9A-Za-z.+-]{1,32}$")

    fun isPluginVersion(v: Any?): Boolean = v is String && PLUGIN_VERSION.matches(v)
}
