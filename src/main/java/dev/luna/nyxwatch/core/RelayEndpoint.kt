package dev.luna.nyxwatch.core

import java.net.URI

/**
 * The relay URL the watch dials. Only `wss` is accepted, plus `ws` to one of [LOCAL_HOSTS].
 */
object RelayEndpoint {
    /** Loopback and emulator-host addresses of a development machine. */
    private val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "[::1]", "10.0.2.2")

    /**
     * Returns `scheme://host[:port]path` with a lowercased scheme and host and no trailing slash, or null
     * when the input is malformed, carries user info, a query or a fragment, has a port outside 1..65535,
     * or uses any scheme but `wss` (or `ws` to a local host).
     */
    fun normalise(raw: String?): String? {
        if (raw == null) return null
        val input = raw.trim()
        // Rejects whitespace, control characters and non-ASCII, and caps the length at 512
        // characters.
        if (input.isEmpty() || input.length > 512 || input.any { it <= ' ' || it.code >= 127 }) return null
        val u = try {
            URI(input)
        } catch (malformed: Exception) {
            return null
        }
        val scheme = u.scheme?.lowercase() ?: return null
        // URI leaves host null when the authority is not a server-based host, so such URLs are
        // refused.
        val host = u.host?.lowercase() ?: return null
        if (u.rawUserInfo != null || u.rawQuery != null || u.rawFragment != null || u.isOpaque) return null
        when (scheme) {
            "wss" -> {}
            "ws" -> if (host !in LOCAL_HOSTS) return null
            else -> return null
        }
        val port = if (u.port == -1) "" else ":${u.port}"
        if (u.port != -1 && u.port !in 1..65535) return null
        val path = (u.rawPath ?: "").trimEnd('/')
        return "$scheme://$host$port$path"
    }

    /**
     * The trailing slash is already stripped, so the suffix never produces a double slash.
     */
    fun deviceUrl(relayUrl: String): String? = normalise(relayUrl)?.let { it + "/v1/device" }
}
