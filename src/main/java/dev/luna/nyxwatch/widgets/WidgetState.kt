/*
 * Stores the widget data as one JSON string under a single key in a private preferences file, so
 * each save replaces the previous state. Load rebuilds it and maps JSON nulls back to Kotlin
 * nulls.
 */
package dev.luna.nyxwatch.widgets

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything the home-screen widgets need, persisted as one JSON blob. Both widgets read from it;
 * `load` returns null when nothing has been saved yet or the saved blob can't be read.
 */
data class WidgetState(
    val serverName: String,
    val status: String,                 // up | connecting | down | stopped
    val players: Int?,
    val maxPlayers: Int?,
    val fps: Double?,
    val fpsWarnBelow: Double,
    val updatedAtMs: Long,
    val top: List<Pair<String, Int>>,
    val playerCount: Int?,
) {
    /**
     * Nullable numbers are written as JSONObject.NULL, which the isNull checks in load turn back
     * into null. Each top entry becomes an object with short keys n and p.
     */
    fun save(context: Context) {
        val topJson = JSONArray(top.map { JSONObject().put("n", it.first).put("p", it.second) })
        prefs(context).edit().putString(KEY, JSONObject()
            .put("serverName", serverName).put("status", status)
            .put("players", players ?: JSONObject.NULL).put("maxPlayers", maxPlayers ?: JSONObject.NULL)
            .put("fps", fps ?: JSONObject.NULL).put("fpsWarnBelow", fpsWarnBelow)
            .put("updatedAtMs", updatedAtMs).put("playerCount", playerCount ?: JSONObject.NULL).put("top", topJson)
            .toString()).apply()
    }

    companion object {
        /**
         * These are the values stored in the status field. Load falls back to STOPPED when the
         * field is missing.
         */
        const val UP = "up"
        const val CONNECTING = "connecting"
        const val DOWN = "down"
        const val STOPPED = "stopped"

        private fun prefs(context: Context) =
            context.applicationContext.getSharedPreferences("nyx_watch_widgets", Context.MODE_PRIVATE)
        private const val KEY = "widget"

        /**
         * Any parse or type failure gives null, not a partial state. Missing fields get defaults,
         * such as "Server" and 25.0, and top entries that aren't objects are skipped.
         */
        fun load(context: Context): WidgetState? {
            return try {
                val raw = prefs(context).getString(KEY, null) ?: return null
                val o = JSONObject(raw)
                val top = o.optJSONArray("top") ?: JSONArray()
                WidgetState(
                    serverName = o.optString("serverName", "Server"),
                    status = o.optString("status", STOPPED),
                    players = o.optNullableInt("players"),
                    maxPlayers = o.optNullableInt("maxPlayers"),
                    fps = if (o.isNull("fps")) null else o.optDouble("fps"),
                    fpsWarnBelow = o.optDouble("fpsWarnBelow", 25.0),
                    updatedAtMs = o.optLong("updatedAtMs", 0L),
                    top = (0 until top.length()).mapNotNull { i ->
                        top.optJSONObject(i)?.let { it.optString("n") to it.optInt("p") }
                    },
                    playerCount = o.optNullableInt("playerCount"),
                )
            } catch (_: Exception) { null }
        }

        /**
         * isNull is true for a missing key or a JSON null. Otherwise optInt coerces the value and
         * returns 0 when it can't, so a non-numeric string becomes 0.
         */
        private fun JSONObject.optNullableInt(key: String): Int? =
            if (isNull(key)) null else optInt(key)
    }
}
