package dev.luna.nyxwatch.core

/** "Server restarting" console-line parser ("Restarting in 15 seconds"; "Restart interrupted").
 *  Every accepted line is fully anchored: console timestamp/date/bracket prefixes may precede
 *  the message, but any other leading content is ignored. */
object RestartDetector {
    /** Longest line considered, after console styling/control cleanup. */
    private const val MAX_SOURCE_CHARS = 200

    /** Any number of `[bounded]`, date, or time prefixes at the start of the line. */
    private const val CONSOLE_PREFIX =
        "^(?:" +
            "\\s*(?:\\[[^\\]]{0,40}]|\\d{1,4}[-/.:]\\d{1,2}[-/.:]\\d{1,4}(?:[ T]\\d{1,2}:\\d{2}(?::\\d{2})?)?|\\d{1,2}:\\d{2}(?::\\d{2})?)\\s*" +
        ")*"

    /**
     * The capture allows at most 6 digits, so toIntOrNull cannot overflow here.
     */
    private val COUNTDOWN_RE = Regex(
        "$CONSOLE_PREFIX(?:SERVER\\s*:?\\s*)?Restarting in (\\d{1,6}) seconds?\\b[^\\n]{0,80}$",
        RegexOption.IGNORE_CASE
    )

    /** The interruption line; it carries no countdown. */
    private val CANCELLED_RE = Regex(
        "$CONSOLE_PREFIX(?:SERVER\\s*:?\\s*)?(?:Server )?Restart interrupted\\b",
        RegexOption.IGNORE_CASE
    )

    sealed class Signal {
        data class Countdown(val seconds: Int) : Signal()

        /** The pending restart was interrupted. */
        object Cancelled : Signal()
    }

    /** null for every line without a valid, fully anchored console restart signal. */
    fun parse(line: String): Signal? {
        val source = Copy.clean(line)
        // The length cap is applied after cleaning, so styling codes do not count toward it.
        if (source.length > MAX_SOURCE_CHARS) return null

        // The countdown is tried first, so a line matching both patterns yields Countdown.
        COUNTDOWN_RE.find(source)?.let { match ->
            val seconds = match.groupValues[1].toIntOrNull() ?: return null
            // The range is 1 second to 24 hours, and 0 is rejected.
            if (seconds !in 1..86_400) return null
            return Signal.Countdown(seconds)
        }
        // This pattern is not anchored at the end, so trailing text after "interrupted" is
        // accepted.
        return if (CANCELLED_RE.containsMatchIn(source)) {
            Signal.Cancelled
        } else {
            null
        }
    }
}
