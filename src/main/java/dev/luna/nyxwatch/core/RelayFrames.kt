package dev.luna.nyxwatch.core

import org.json.JSONObject

/** Strict socket-frame builders/parsers - fixed shapes only. */
object RelayFrames {

    private fun decodeD(v: Any?, maxBytes: Int): ByteArray? {
        // The cap is the unpadded base64 length of maxBytes bytes, so oversized strings are
        // refused before decoding. For example, 3 bytes allow 4 chars. toLong keeps 4 * maxBytes
        // from overflowing Int.
        if (v !is String || v.isEmpty() || v.length > (maxBytes.toLong() * 4 + 2) / 3) return null
        val bytes = B64u.decodeOrNull(v) ?: return null
        // An empty payload is rejected as well as an oversized one.
        if (bytes.isEmpty() || bytes.size > maxBytes) return null
        return bytes
    }

    /** {"t":"auth","v":1,"server":…,"device":…,"token":…} - ids/token validated against the fixed shapes. */
    fun auth(server: String, device: String, token: String): String {
        require(RelayIds.isId16(server) && RelayIds.isId16(device) && RelayIds.isToken(token)) { "invalid auth fields" }
        // The values are interpolated without JSON escaping, which relies on the require() checks
        // above.
        return "{\"t\":\"auth\",\"v\":1,\"server\":\"$server\",\"device\":\"$device\",\"token\":\"$token\"}"
    }

    fun data(d: ByteArray): String = "{\"t\":\"data\",\"d\":\"${B64u.encode(d)}\"}"

    const val PING = "{\"t\":\"ping\"}"

    /** Parse one text frame from the relay → a [RelayFrame], or null (drop/close). */
    fun parseFromRelay(text: String, maxBytes: Int = RelayLimits.MAX_PLUGIN_FRAME): RelayFrame? {
        val obj: JSONObject = StrictJson.parseObject(text, maxBytes) ?: return null
        return when (obj.opt("t")) {
            // pairing-mode shape ("server" only), or the encrypted-ready shape (valid P-256 "key", "v":1, plugin:true)
            "ready" -> {
                if (StrictJson.integer(obj.opt("v"), min = 1, max = 1) == null) return null
                // Using != true rejects a missing "plugin" and any non-boolean value.
                if (obj.opt("plugin") != true) return null
                val server = obj.opt("server")
                if (!RelayIds.isId16(server)) return null
                // Only an absent "key" gives the pairing shape. A present but malformed key drops
                // the whole frame.
                if (!obj.has("key")) return RelayFrame.Ready(server as String, null)
                (obj.opt("key") as? String)
                    ?.takeIf { it.length == 87 }                    // 65B → 87 b64url, fixed width
                    ?.let { B64u.decodeOrNull(it) }
                    ?.let { if (P256.isValidPublicKey(it)) RelayFrame.Ready(server as String, it) else null }
            }
            "pong" -> RelayFrame.Pong
            "data" -> decodeD(obj.opt("d"), maxBytes)?.let { RelayFrame.Data(it) }
            else -> null
        }
    }
}
