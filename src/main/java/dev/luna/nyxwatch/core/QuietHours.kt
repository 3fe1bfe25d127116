/*
 * Decides whether a moment falls inside a daily quiet window given as HH:MM strings in a named
 * zone, comparing minutes since local midnight.
 */
package dev.luna.nyxwatch.core

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * Quiet hours: between [from] and [to] in [tz]. Pure, evaluated against a
 * caller-supplied time.
 */
data class QuietHours(
    val enabled: Boolean,
    val from: String,   // "HH:MM"
    val to: String,     // "HH:MM"
    val tz: String,
) {
    /**
     * An unrecognised zone id falls back to the device's default zone.
     */
    private fun zone(): ZoneId = try { ZoneId.of(tz) } catch (_: Exception) { ZoneId.systemDefault() }

    fun isQuiet(nowMs: Long): Boolean {
        if (!enabled) return false
        val start = parseHm(from) ?: return false
        val end = parseHm(to) ?: return false
        if (start == end) return false   // zero-length window
        val now = Instant.ofEpochMilli(nowMs).atZone(zone()).toLocalTime()
        val n = now.hour * 60 + now.minute
        // The end minute is excluded; when start is after end the window wraps midnight, e.g.
        // 22:00–07:00 gives 1320 and 420, so 23:30 (1410) is quiet and 12:00 (720) is not.
        return if (start < end) n in start until end else (n >= start || n < end)
    }

    companion object {
        val OFF = QuietHours(false, "01:00", "08:00", "Europe/London")

        fun parseHm(s: String): Int? {
            val m = Regex("""^\s*(\d{1,2}):(\d{2})\s*$""").find(s) ?: return null
            val h = m.groupValues[1].toInt()
            val min = m.groupValues[2].toInt()
            // Out-of-range times such as 24:00 give null, which makes isQuiet return false.
            if (h > 23 || min > 59) return null
            return h * 60 + min
        }
    }
}
