package dev.luna.nyxwatch.core

import java.util.Locale

/**
 * Wording for every notification. The server sends raw facts (names, reasons, plugin
 * strings), and this layer turns them into a title and one body line.
 *
 * Rules, in order:
 * - Everything shown came from a machine and gets cleaned first: the game's rich-text tags
 *   and control characters are removed, whitespace collapsed, and every field is capped.
 * - Sentences, not log lines. Numbers are grouped and rates are rounded.
 * - A missing detail is left out, never shown as null.
 */
object Copy {
    /**
     * Only the listed tag names are removed, with or without an "=value"; any other angle-bracket
     * text stays as written.
     */
    private val RICH_TAG = Regex("</?(color|b|i|size|material|quad|sprite|align|alpha|mark|u|s|sub|sup|noparse|font)(=[^>]*)?>", RegexOption.IGNORE_CASE)
    /**
     * C0 and C1 controls, DEL, zero-width characters, bidi embeddings and overrides, invisible
     * operators and the byte order mark.
     */
    private val CONTROL = Regex("[\\u0000-\\u001F\\u007F-\\u009F\u200B-\u200F\u202A-\u202E\u2060-\u2064\uFEFF]")
    private val SPACES = Regex("\\s+")
    private const val ELLIPSIS = "\u2026"

    const val TITLE_MAX = 60
    const val BODY_MAX = 240
    // Far shorter than BODY_MAX: a player name is one token and must never read like a sentence.
    const val NAME_MAX = 32

    /** Connection states shown in the status line. */
    const val CONNECTING = "Connecting\u2026"
    const val RECONNECTING = "Reconnecting\u2026"
    const val PLUGIN_OFFLINE = "Relay up, server not connected. Retrying"

    /** A notification's title and body. */
    data class Text(val title: String, val body: String)

    /** Strips tags and control characters, collapses whitespace. Keeps the words. */
    fun clean(s: String): String {
        val withoutTags = s.replace(RICH_TAG, "")
        /**
         * Controls become a space rather than nothing, so two words split only by a newline or tab
         * stay apart; the next step collapses the extra spaces.
         */
        val withoutControls = withoutTags.replace(CONTROL, " ")
        return withoutControls.replace(SPACES, " ").trim()
    }

    /** Same rules as [clean], capped at [BODY_MAX] characters. */
    fun body(s: String): String = truncate(clean(s), BODY_MAX)

    /**
     * A player name as it is displayed: cleaned and capped at [NAME_MAX], or [fallback]
     * when nothing is left after cleaning.
     */
    fun name(s: String, fallback: String = "Someone"): String {
        val cleaned = clean(s)
        // The fallback replaces an empty result before capping, so it is capped too but not
        // cleaned.
        return truncate(cleaned.ifEmpty { fallback }, NAME_MAX)
    }

    fun title(s: String): String = truncate(clean(s), TITLE_MAX)

    /** Truncates on a word boundary and adds one ellipsis, so nothing ends mid-letter. */
    fun truncate(s: String, max: Int): String {
        // With room for at most one character, any non-empty input becomes the ellipsis alone.
        if (max <= 1) return if (s.isEmpty()) s else ELLIPSIS
        // Lengths are counted in code points, so a surrogate pair counts once and is never split.
        if (s.codePointCount(0, s.length) <= max) return s
        // Keeps max - 1 code points so the ellipsis brings the result to at most max.
        val end = s.offsetByCodePoints(0, max - 1)
        val cut = s.lastIndexOf(' ', end)
        // A word break is used only if it falls in the last 40% of the kept text. With max 60, end
        // is 59: a space at 40 cuts there, a space at 20 is ignored and the cut lands at 59.
        val head = if (cut > 0 && cut >= (end * 0.6).toInt()) s.substring(0, cut) else s.substring(0, end)
        // Trailing punctuation goes so the text never reads like "word,…".
        return head.trimEnd(' ', ',', '.', ';', ':', '-') + ELLIPSIS
    }

    // ---- Events -------------------------------------------------------------------------

    /** A player report: the subject, else the message, else the kind. */
    fun report(target: String, reporter: String, subject: String, message: String, kind: String): Text {
        // Each fallback is cleaned before the emptiness check, so a subject of only tags or
        // controls counts as missing.
        val what = clean(subject).ifEmpty { clean(message) }.ifEmpty { clean(kind).ifEmpty { "No details" } }
        return Text(title("Report on ${name(target, "a player")}"), body("${name(reporter)}: $what"))
    }

    /** A chat message that matched a keyword. */
    fun keyword(name: String, message: String): Text =
        Text(title("${name(name)} in chat"), body(message))

    /** Several matching messages from one sender, folded into one body. */
    fun keywordBurst(message: String, count: Int, minutes: Long): String =
        truncate(clean(message), 200) + "\n" + count + " messages from them in " + minutes + " min"

    /** A watched player, split in two so joins and leaves are worded apart. */
    fun watchedJoin(name: String, server: String, firstTime: Boolean): Text {
        val who = name(name)
        val lead = if (firstTime) "Watched player, first time on $server" else "Watched player on $server"
        return Text(title("$who joined"), body(lead))
    }

    fun watchedLeave(name: String, server: String, sessionSec: Double?): Text {
        val who = name(name)
        // Null or sub-second sessions are left out; 125.0 s reads ", played 2 min".
        val session = sessionSec?.takeIf { it >= 1 }?.let { ", played ${duration((it * 1000).toLong())}" } ?: ""
        return Text(title("$who left"), body("Watched player on $server$session"))
    }

    fun up(server: String, downForMs: Long?, players: Int?): Text {
        val parts = buildList {
            downForMs?.let { add("Down for ${duration(it)}") }
            players?.let { add(if (it == 1) "1 player online" else "$it players online") }
        }
        // With neither fact known the body is still a sentence.
        return Text(title("$server is back up"), body(parts.joinToString(", ").ifEmpty { "Connected again" }))
    }

    /**
     * Says "restarting" only when [restarting] is set. Anything else reads as an outage.
     */
    fun down(server: String, lastSeenLabel: String?, lastFps: Double?, restarting: Boolean): Text {
        // Checked first, so a restart never mentions fps.
        if (restarting) {
            val since = lastSeenLabel?.let { "Down since $it. " } ?: ""
            return Text(title("$server is restarting"), body(since + "You will be told when it is back"))
        }
        val last = when {
            // Fps is shown only alongside a last-seen label and only when positive.
            lastSeenLabel != null && lastFps != null && lastFps > 0 -> "Last seen $lastSeenLabel, ${fps(lastFps)}"
            lastSeenLabel != null -> "Last seen $lastSeenLabel"
            else -> "No answer since the watch started"
        }
        return Text(title("$server is down"), body(last))
    }

    fun wipe(server: String, map: String, size: Double?, seed: Double?): Text {
        val facts = buildList {
            clean(map).takeIf { it.isNotEmpty() }?.let { add(it) }
            // Fractions are dropped, not rounded.
            if (size != null) add("size ${size.toLong()}")
            if (seed != null) add("seed ${seed.toLong()}")
        }
        val headline = if (facts.isEmpty()) "New map detected" else "New map: ${facts.joinToString(", ")}"
        return Text(title("$server was wiped"), body(headline))
    }

    /**
     * A ban. The reason loses trailing dots and spaces, and the body always says how long
     * the ban lasts.
     */
    fun ban(name: String, reason: String, expiresLabel: String?): Text {
        // Trailing dots go because ". " is appended next: "Cheating." would otherwise read
        // "Cheating.. Permanent".
        val why = clean(reason).trimEnd('.', ' ').ifEmpty { "No reason given" }
        // A null expiry means the ban has no end.
        val length = if (expiresLabel == null) "Permanent" else "Until $expiresLabel"
        return Text(title("${name(name)} was banned"), body("$why. $length"))
    }

    fun pluginError(plugin: String, message: String): Text {
        // Only the first non-blank line is kept; a blank message falls through to "No details".
        val firstLine = message.lines().firstOrNull { it.isNotBlank() } ?: message
        return Text(title("${name(plugin, "A plugin")} failed"), body(firstLine.ifBlank { "No details" }))
    }

    /** A health alert, worded so it says what changed. */
    fun health(kind: String, value: Double, threshold: Double, forSec: Double?, server: String): Text {
        // Used only by the fps and memory wording; durations under a second are omitted.
        val under = forSec?.takeIf { it >= 1 }?.let { " for ${duration((it * 1000).toLong())}" } ?: ""
        // Kinds match exact strings. Any other kind shows the cleaned kind and the raw value, e.g.
        // "foo: 3.0".
        return when (kind) {
            "fps_low" -> Text(
                title("Low fps on $server"),
                body("${fps(value)}$under, alert below ${Math.round(threshold)}"),
            )
            "entities_high" -> Text(
                title("High entity count on $server"),
                body("${count(value.toLong())} entities, alert above ${count(threshold.toLong())}"),
            )
            "memory_high" -> Text(
                title("High memory use on $server"),
                body("${gb(value)} used$under, alert above ${gb(threshold)}"),
            )
            "queue" -> Text(
                title("Queue on $server"),
                body(if (value.toLong() == 1L) "1 player waiting to join" else "${count(value.toLong())} players waiting to join"),
            )
            else -> Text(title("Health alert on $server"), body("${clean(kind)}: $value"))
        }
    }

    /** Title of a wipe or restart countdown. */
    fun countdownTitle(kind: String, server: String, endsAtLabel: String): String =
        title(if (kind == "wipe") "$server wipes at $endsAtLabel" else "$server restarts at $endsAtLabel")

    /** Counts per alert kind, as one line. */
    fun summary(counts: Map<AlertKind, Int>, duringQuietHours: Boolean): Text {
        val parts = buildList {
            // This list fixes the order of the line whatever the map order; kinds not listed are
            // never shown.
            for (kind in listOf(
                AlertKind.REPORT, AlertKind.KEYWORD, AlertKind.WATCHED_JOIN, AlertKind.WATCHED_LEAVE,
                AlertKind.HEALTH, AlertKind.PLUGIN_ERROR, AlertKind.BAN, AlertKind.WIPE,
                AlertKind.UP, AlertKind.DOWN,
            )) {
                val n = counts[kind] ?: 0
                // Missing, zero and negative counts are skipped.
                if (n <= 0) continue
                val part = when (kind) {
                    AlertKind.REPORT -> plural(n, "report", "reports")
                    AlertKind.KEYWORD -> plural(n, "chat alert", "chat alerts")
                    AlertKind.BAN -> plural(n, "ban", "bans")
                    AlertKind.WIPE -> plural(n, "wipe", "wipes")
                    AlertKind.DOWN -> if (n == 1) "down once" else "down $n times"
                    AlertKind.UP -> if (n == 1) "back up once" else "back up $n times"
                    AlertKind.PLUGIN_ERROR -> plural(n, "plugin error", "plugin errors")
                    AlertKind.HEALTH -> plural(n, "health alert", "health alerts")
                    AlertKind.WATCHED_JOIN -> plural(n, "watched join", "watched joins")
                    AlertKind.WATCHED_LEAVE ->
                        if (n == 1) "1 watched player left" else "$n watched players left"
                    else -> null
                }
                if (part != null) add(part)
            }
        }
        return Text(
            title = if (duringQuietHours) "During quiet hours" else "While you were away",
            body = body(parts.joinToString(", ").ifEmpty { "Nothing new" }),
        )
    }

    fun watching(server: String): String = title("Watching $server")

    /** Players and fps for the status line, or "Connected" when neither is known. */
    fun statusLine(players: Int?, maxPlayers: Int?, fps: Double?): String {
        val who = when {
            players == null -> null
            // With a positive max the ratio always says "players", even "1/10 players".
            maxPlayers != null && maxPlayers > 0 -> "$players/$maxPlayers players"
            players == 1 -> "1 player"
            else -> "$players players"
        }
        // Zero or negative fps is treated as unknown.
        val rate = fps?.takeIf { it > 0 }?.let { fps(it) }
        return listOfNotNull(who, rate).joinToString(", ").ifEmpty { "Connected" }
    }

    // ---- Unpairing ----------------------------------------------------------------------

    /**
     * The server no longer accepts this phone, so the wording says so and tells the owner
     * how to pair again.
     */
    const val UNPAIRED_TITLE = "This phone is not paired any more"
    const val UNPAIRED =
        "Not paired any more. Pair this phone again in the app"

    /** The longer explanation, capped like a body. */
    fun unpairedBody(server: String): String = body(
        "$server no longer accepts this phone, so alerts have stopped. Pair it again in the app to get them back.",
    )

    // ---- Replies ------------------------------------------------------------------------

    /**
     * Why a reply was not sent, worded as what the owner can do next.
     */
    enum class ReplyFailure { OFFLINE, NO_PLUGIN, REFUSED, NO_ANSWER, ERROR, ALREADY }

    fun replySent(): Text = Text("Reply sent", "The reporter gets it now, or the next time they join")

    fun replyFailed(why: ReplyFailure): Text {
        // An exhaustive when: a new ReplyFailure value does not compile until it gets wording
        // here.
        val body = when (why) {
            ReplyFailure.OFFLINE -> "Not connected to the server. Open the report to reply from the app"
            ReplyFailure.NO_PLUGIN -> "Replies need NyxBridge on the server"
            ReplyFailure.REFUSED -> "This connection is read-only, so nothing was sent"
            ReplyFailure.NO_ANSWER -> "The server did not answer. Open the report to check and try again"
            ReplyFailure.ERROR -> "NyxBridge refused the reply. Open the report to try again"
            ReplyFailure.ALREADY -> "You already replied to this report from a notification"
        }
        return Text("Reply not sent", body)
    }

    /** The relay is rate limiting us; says when the next try happens. */
    fun limited(untilLabel: String): String =
        "The relay asked us to slow down. Next try $untilLabel"

    /** Groups digits: 11821 becomes "11,821". */
    fun count(n: Long): String = "%,d".format(Locale.US, n)

    /**
     * Takes megabytes and switches to GB at 1000, decimal.
     */
    private fun gb(mb: Double): String =
        if (mb < 1000) "${Math.round(mb)} MB"
        else {
            // One decimal, no useless ".0", so 11256 reads "11.3 GB" and 5000 reads "5 GB".
            val gb = Math.round(mb / 100) / 10.0
            // Locale.US keeps the decimal point a dot on every device.
            if (gb == kotlin.math.floor(gb)) "${gb.toLong()} GB" else "%.1f GB".format(Locale.US, gb)
        }

    fun downSince(label: String): String = "Down since $label. Retrying"

    /**
     * Rounds half up: 29.5 reads "30 fps".
     */
    fun fps(v: Double): String = "${Math.round(v)} fps"

    /** Whole seconds, minutes, hours (with minutes) or days. */
    fun duration(ms: Long): String {
        // Whole seconds, truncated; negative input reads "0 s". Each unit floors: 119 s is "1
        // min", 90000 s is "1 day".
        val s = (ms / 1000).coerceAtLeast(0)
        return when {
            s < 60 -> "$s s"
            s < 3600 -> "${s / 60} min"
            s < 86400 -> {
                val h = s / 3600
                val m = (s % 3600) / 60
                // 5400 s reads "1 h 30 min"; 7200 s reads "2 h".
                if (m == 0L) "$h h" else "$h h $m min"
            }
            else -> "${s / 86400} day" + if (s / 86400 == 1L) "" else "s"
        }
    }

    /** Short countdown label, rounded up: tight, and never "0m". */
    fun chip(remainingMs: Long): String {
        // Milliseconds round up to seconds, so 1 ms left still shows "1s"; negatives show "0s".
        val s = ((remainingMs + 999) / 1000).coerceAtLeast(0)
        return when {
            s < 60 -> "${s}s"
            // Minutes round up too: 61 s reads "2m", 3599 s "60m". Hours floor: 5400 s reads "1h".
            s < 3600 -> "${(s + 59) / 60}m"
            else -> "${s / 3600}h"
        }
    }

    /**
     * Zero takes the plural: "0 reports".
     */
    fun plural(n: Int, one: String, many: String): String =
        if (n == 1) "1 $one" else "$n $many"
}
