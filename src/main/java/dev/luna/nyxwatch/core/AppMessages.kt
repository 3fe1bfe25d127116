package dev.luna.nyxwatch.core

import org.json.JSONObject

/**
 * Builders for the messages NyxControl sends up an NWP link: a [cmd] (a game/console command the
 * plugin runs) and a [ping] keepalive, plus the parser for what a plugin sends down.
 *
 * Builders return null when the inputs can't form a valid frame (an id outside 1..2147483647, an
 * empty command, an overlong reason or frame, or a string that is not well-formed).
 */
object AppMessages {
    /** The plugin-reply severity types accepted; anything else is rejected. */
    val REPLY_TYPES = listOf("Generic", "Warning", "Error")

    /** The error [code]s accepted; anything else is rejected. */
    val ERROR_CODES = listOf("forbidden", "signature", "bad_request", "busy", "too_large", "internal")

    /** An NWP id: an integer JSON number in 1..2147483647. */
    private fun cmdId(v: Any?) = StrictJson.integer(v, 1, RelayLimits.MAX_CMD_ID)

    /**
     * Validate the strict `{ v, seq, t, ts, d }` live-frame envelope without reading any field of `d`:
     * `v` is the number `1` exactly, `seq` an integer in 0..9007199254740991, `t` a 1..64 UTF-16-unit
     * string, `ts` a finite number, `d` a JSON object.
     */
    private fun isEnvelope(e: JSONObject): Boolean {
        val t = e.opt("t")
        // v must be exactly 1. seq stays within 2^53 - 1, the largest integer a double holds
        // exactly, so it survives a round trip through a JSON number.
        return StrictJson.integer(e.opt("v"), 1, 1) != null &&
            StrictJson.integer(e.opt("seq"), 0, StrictJson.MAX_SAFE_INTEGER) != null &&
            t is String && t.length in 1..64 &&
            StrictJson.isFiniteNumber(e.opt("ts")) && e.opt("d") is JSONObject
    }

    /**
     * A plugin `cmd`: the game/console [cmd] the plugin executes, an optional audit [reason] (at most
     * 500 chars), and an [id] (1..2147483647) its reply correlates to. Null when the id is out of
     * range, the command is empty, a string fails the well-formedness check, or the frame exceeds
     * 65536 UTF-8 bytes.
     */
    fun cmd(
        id: Long,
        cmd: String,
        reason: String? = null,
    ): String? {
        // The id is range-checked here, so it can be appended unquoted below.
        if (id !in 1..RelayLimits.MAX_CMD_ID || cmd.isEmpty() || !Utf8.isWellFormed(cmd)) return null
        // The reason limit counts UTF-16 units, not bytes.
        if (reason != null && (reason.length > RelayLimits.MAX_REASON_CHARS || !Utf8.isWellFormed(reason))) return null
        // The 64 KiB cap applies to the whole frame in UTF-8 bytes. For example, 40000 two-byte
        // characters make 80000 bytes and fail, even though no other limit rejects them.
        return buildString {
            append("""{"t":"cmd","id":""").append(id).append(""","cmd":""").append(StrictJson.quote(cmd))
            if (reason != null) append(""","reason":""").append(StrictJson.quote(reason))
            append('}')
        }.takeIf { Utf8.length(it) <= RelayLimits.MAX_PHONE_APP_MESSAGE }
    }

    /**
     * Parse one downbound plugin text frame as a [PluginMessage], or null when it is malformed or
     * unknown. The frame is parsed with a limit of 786000. `reply` / `error` / `console` / `chat` /
     * `pong` / `bye` project into their message; `event` parses the inner event once it has a valid
     * live-frame envelope.
     */
    fun parsePluginMessage(text: String): PluginMessage? {
        // Text beyond the parse limit, or anything that is not a JSON object, yields null.
        val obj = StrictJson.parseObject(text, RelayLimits.MAX_PLUGIN_APP_MESSAGE) ?: return null
        return when (obj.opt("t")) {
            // Every reply variant requires a valid {id, type, msg}; a well-formed body returns the match.
            "reply" -> {
                // The `return null` inside the lets exits parsePluginMessage. An unknown type
                // rejects the whole frame, while a missing or non-string type or msg falls through
                // to null.
                val id = cmdId(obj.opt("id")) ?: return null
                (obj.opt("type") as? String)?.let { type ->
                    (obj.opt("msg") as? String)?.let { msg ->
                        if (type !in REPLY_TYPES) return null
                        PluginMessage.Reply(id, type, msg)
                    }
                }
            }
            "error" -> {
                val id = cmdId(obj.opt("id")) ?: return null
                (obj.opt("code") as? String)?.let { code ->
                    (obj.opt("detail") as? String)?.let { detail ->
                        if (code !in ERROR_CODES) return null
                        PluginMessage.Error(id, code, detail)
                    }
                }
            }
            "console" -> {
                (obj.opt("type") as? String)?.let { type ->
                    (obj.opt("msg") as? String)?.let { msg ->
                        if (type !in REPLY_TYPES) return null
                        PluginMessage.Console(type, msg)
                    }
                }
            }
            "chat" -> (obj.opt("msg") as? String)?.let { PluginMessage.Chat(it) }
            "event" -> {
                val e = obj.opt("e") as? JSONObject ?: return null
                // The envelope is validated before NyxParser sees the object, so the parser only
                // ever gets a well-formed frame.
                if (!isEnvelope(e)) return null
                NyxParser.fromObject(e)?.let { PluginMessage.Event(it) }
            }
            "pong" -> cmdId(obj.opt("id"))?.let { PluginMessage.Pong(it) }
            "bye" -> {
                // The cast below cannot fail, because only a String can equal either literal. Any
                // other code, or no code, yields null.
                val code = obj.opt("code")
                (code == "revoked" || code == "role_changed").takeIf { it }?.let { PluginMessage.Bye(code as String) }
            }
            else -> null
        }
    }

    /** An NWP `ping` keepalive for [id] (1..2147483647), or null when the id is out of range. */
    fun ping(id: Long): String? = if (id in 1..RelayLimits.MAX_CMD_ID) """{"t":"ping","id":$id}""" else null
}
