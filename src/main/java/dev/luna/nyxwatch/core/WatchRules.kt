package dev.luna.nyxwatch.core

import org.json.JSONObject

/** Notification policy: which alert kinds push, quiet hours, watched keywords and the FPS threshold. */
data class WatchRules(
    val push: Map<String, Boolean>,
    val quiet: QuietHours,
    val keywords: List<String>,
    val fpsBelow: Double,
) {
    /** "ban" is opt-in (default OFF); everything else defaults ON. */
    fun enabled(kind: AlertKind): Boolean {
        // An explicit payload value wins, then DEFAULT_PUSH; a kind known to neither map still
        // pushes.
        push[kind.configKey]?.let { return it }
        DEFAULT_PUSH[kind.configKey]?.let { return it }
        return true
    }

    companion object {
        val DEFAULT_PUSH = mapOf(
            "report" to true, "keyword" to true, "watched" to true, "health" to true,
            "down" to true, "plugin_error" to true, "ban" to false, "wipe" to true,
        )
        val DEFAULT_KEYWORDS = listOf("admin", "cheater", "hack", "hacker", "aimbot")
        val DEFAULT = WatchRules(DEFAULT_PUSH, QuietHours.OFF, DEFAULT_KEYWORDS, 25.0)

        /** Parse a rules payload; null if it isn't valid JSON or carries an "error". */
        fun parse(message: String, fallbackKeywords: List<String> = DEFAULT_KEYWORDS): WatchRules? {
            if (!StrictJson.isValid(message)) return null
            val obj = try { JSONObject(message) } catch (_: Exception) { return null }
            if (obj.has("error")) return null

            // Start from the defaults so kinds omitted from the payload keep their default;
            // non-Boolean values below are ignored.
            val push = HashMap(DEFAULT_PUSH)
            obj.optJSONObject("push")?.let { p ->
                for (k in p.keys()) {
                    val v = p.opt(k)
                    if (v is Boolean) push[k] = v
                }
            }
            val quietJson = obj.optJSONObject("quietHours")
            val quiet = if (quietJson != null) QuietHours(
                // lenient Boolean coercion (optBoolean): a string "true" also enables quiet hours
                enabled = quietJson.optBoolean("enabled", false),
                from = quietJson.optString("from", "01:00"),
                to = quietJson.optString("to", "08:00"),
                tz = quietJson.optString("tz", "Europe/London"),
            ) else QuietHours.OFF

            // The fallback applies only when "keywords" is absent; an empty or all-blank array
            // yields an empty list.
            val keywords = obj.optJSONArray("keywords")?.let { a ->
                (0 until a.length()).mapNotNull { a.opt(it) as? String }
                    .map { it.trim() }.filter { it.isNotEmpty() }
            } ?: fallbackKeywords

            val fpsBelow = obj.optJSONObject("thresholds")?.optDouble("fpsBelow", 25.0) ?: 25.0
            // NaN is swapped for the 25.0 default, because every comparison against NaN is false.
            return WatchRules(push, quiet, keywords, if (fpsBelow.isNaN()) 25.0 else fpsBelow)
        }
    }
}
