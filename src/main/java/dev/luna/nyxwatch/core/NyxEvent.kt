package dev.luna.nyxwatch.core

import org.json.JSONObject

// A parsed event envelope `{v:1, seq, t, ts, d}`: sequence number, type string, timestamp and the
// raw `d` data object. Only the type's required data fields are guaranteed present; the accessors
// below tolerate missing ones.
data class NyxEvent(
    val seq: Long,
    val type: String,
    val ts: Long,
    val data: JSONObject,
) {
    /** The value at [key] as a string, or "" when absent or null. */
    fun str(key: String): String =
        data.opt(key)?.takeIf { it != JSONObject.NULL }?.toString() ?: ""

    /**
     * Numeric strings are parsed too, so "3.5" gives 3.5; unparseable or absent values give null,
     * not 0.
     */
    fun num(key: String): Double? = when (val value = data.opt(key)) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }

    /**
     * An absent key yields false rather than an error.
     */
    fun bool(key: String): Boolean = data.optBoolean(key, false)
}
