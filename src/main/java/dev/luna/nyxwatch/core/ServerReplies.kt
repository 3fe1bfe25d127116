package dev.luna.nyxwatch.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * parsers for server replies. every reply is checked with [StrictJson]
 * before it is handed to org.json; missing or mistyped fields fall back to
 * empty strings, zero or false.
 */
object ServerReplies {

    /**
     * chat reply -> [ChatMessage]. null when message is not valid json, not
     * an object, or has no string Message.
     */
    fun parseChat(message: String): ChatMessage? {
        // the strict check runs first, so input it rejects (duplicate keys, nesting past 64) never
        // reaches org.json.
        if (!StrictJson.isValid(message)) return null
        val obj = try {
            JSONObject(message)
        } catch (e: Exception) {
            // valid json that is an array or a scalar ends up here and returns null.
            return null
        }
        // a number or json null under Message returns null rather than being turned into text.
        val text = obj.opt("Message") as? String ?: return null
        return ChatMessage(
            obj.optNumber("Channel").toInt(),
            text,
            obj.opt("UserId").let { if (it == null || it == JSONObject.NULL) "" else it.toString() },
            obj.optString("Username", ""),
            obj.optNumber("Time").toLong(),
        )
    }

    /** player list reply -> [PlayerRow]s. rows with no id drop out. */
    fun parsePlayerList(message: String): List<PlayerRow>? {
        if (!StrictJson.isValid(message)) return null
        val array = try {
            JSONArray(message)
        } catch (e: Exception) {
            return null
        }
        val rows = ArrayList<PlayerRow>(array.length())
        for (i in 0 until array.length()) {
            // entries that are not objects are skipped instead of failing the whole list.
            val row = array.optJSONObject(i) ?: continue
            // a numeric id is kept through toString; json null counts as missing, so that row
            // drops out.
            val steamId = row.opt("SteamID").let { if (it == null || it == JSONObject.NULL) "" else it.toString() }
            if (steamId.isEmpty()) continue
            rows += PlayerRow(
                steamId,
                row.optString("DisplayName", ""),
                row.optNumber("Ping").toInt(),
                row.optNumber("ConnectedSeconds").toLong(),
            )
        }
        return rows
    }

    /**
     * server info reply -> [ServerInfo]. null when message is not valid
     * json or not an object; missing numbers default to 0, strings to the
     * empty string and Restarting to false.
     */
    fun parseServerInfo(message: String): ServerInfo? {
        if (!StrictJson.isValid(message)) return null
        val obj = try {
            JSONObject(message)
        } catch (e: Exception) {
            return null
        }
        // counts beyond the Int range saturate under toInt() rather than wrapping.
        return ServerInfo(
            obj.optString("Hostname", ""),
            obj.optNumber("MaxPlayers").toInt(),
            obj.optNumber("Players").toInt(),
            obj.optNumber("Queued").toInt(),
            obj.optNumber("Joining").toInt(),
            obj.optNumber("EntityCount").toInt(),
            obj.optNumber("Framerate"),
            obj.optNumber("Memory"),
            obj.optNumber("Uptime").toLong(),
            obj.optString("Map", ""),
            obj.optBoolean("Restarting", false),
        )
    }

    /** json value -> double, defaulting to 0.0 when missing or not a number. */
    private fun JSONObject.optNumber(key: String): Double {
        val d = optDouble(key, 0.0)
        // a NaN value becomes 0.0, so Framerate and Memory are never passed on as NaN.
        return if (d.isNaN()) 0.0 else d
    }
}
