package dev.luna.nyxwatch.core

import org.json.JSONObject

/**
 * Helpers for a plugin reply's JSON shape. A reply is either a data reply or an
 * error reply carrying an `error` key. These are the lenient reads the viewmodel needs.
 */
object PluginReplies {

    /** True when [message] is an error reply. Invalid JSON or any `error` key counts
     *  as an error, so a bad reply can never read as success. */
    fun isError(message: String): Boolean = try {
        // Invalid JSON counts as an error before parsing is attempted, and any parse exception
        // also counts as an error.
        !StrictJson.isValid(message) || JSONObject(message).has("error")
    } catch (_: Exception) {
        true
    }

    /** The handshake version metadata on a reply, or null if this isn't a valid reply. */
    fun parseVersion(message: String): PluginVersion? {
        if (!StrictJson.isValid(message)) return null
        val json = try { JSONObject(message) } catch (_: Exception) { return null }
        if (json.has("error")) return null
        // version and seq are both required, and a missing or wrongly typed value rejects the
        // whole reply.
        val version = json.opt("version") as? String ?: return null
        val seq = json.opt("seq") as? Number ?: return null
        // protocol is optional and defaults to 0. A fractional value truncates, so 2.7 reads as 2.
        val protocol = (json.opt("protocol") as? Number)?.toInt() ?: 0
        return PluginVersion(version, protocol, json.optString("framework", "unknown"), seq.toLong())
    }
}
