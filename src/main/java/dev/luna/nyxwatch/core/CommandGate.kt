package dev.luna.nyxwatch.core

/**
 * The command boundary: decides which commands may be sent from the background.
 *
 * With [liveReadOnly] set, the refusals of [Commands.liveRefusal] apply as well.
 */
class CommandGate(val liveReadOnly: Boolean) {

    /** True when [refusal] finds no reason to refuse [raw]. */
    fun allows(raw: String): Boolean = refusal(raw) == null

    /**
     * The single test the gate makes: the reason [raw] is refused, or null when it is allowed.
     * [allows] is this with the reason discarded.
     */
    fun refusal(raw: String): String? {
        val cmd = raw.trim()

        // Checked before classification, so the live read-only reason takes precedence.
        if (liveReadOnly) Commands.liveRefusal(cmd)?.let { return "live read-only: $it" }

        // Classification comes before the allowlist, so a dangerous or destructive command is
        // refused even if listed.
        return when (Commands.classify(cmd)) {
            CommandClass.DESTRUCTIVE ->
                "destructive commands are never sent from the background"

            CommandClass.DANGEROUS ->
                "dangerous commands are never sent from the background"

            CommandClass.READ, CommandClass.WRITE -> {
                // SHAPE allows only single spaces between parts, so split(' ') yields the command
                // plus at most two non-empty arguments.
                if (!SHAPE.containsMatchIn(cmd)) return "not in the form the watch sends"

                // The command only. The grammar guarantees there is one.
                val parts = cmd.split(' ')
                // A READ or WRITE command not listed here is still refused.
                val argumentsAllowed = WATCH_ALLOWLIST[parts[0]]
                    ?: return "not a command the watch sends"

                return if (argumentsAllowed(parts.drop(1))) null
                else "arguments not allowed for \"${parts[0]}\""
            }
        }
    }

    companion object {
        /** Largest decoded reply text, in bytes, accepted for `nyx.report.reply`. */
        const val MAX_REPLY_BYTES = 1024

        /** Command, then up to two arguments; nothing in the grammar carries a newline. */
        private val SHAPE = Regex("""^[a-z][a-z.]{0,63}( [A-Za-z0-9_-]{1,8192}){0,2}$""")

        /** Event sequence number: zero, or up to 16 digits without a leading zero. */
        private val SEQ = Regex("^(0|[1-9][0-9]{0,15})$")

        /** Page size: one to three digits without a leading zero. */
        private val PAGE = Regex("^[1-9][0-9]{0,2}$")

        /** Report id: up to 16 digits without a leading zero. */
        private val REPORT_ID = Regex("^[1-9][0-9]{0,15}$")

        /**
         * Any argument at all refuses the command.
         */
        private val none: (List<String>) -> Boolean = { it.isEmpty() }

        /** The commands the gate lets through, each with a check of its arguments. */
        val WATCH_ALLOWLIST: Map<String, (List<String>) -> Boolean> = mapOf(
            "nyx.version" to none,
            "nyx.config.get" to none,
            "nyx.events.since" to { a -> a.size == 2 && SEQ.containsMatchIn(a[0]) && PAGE.containsMatchIn(a[1]) && a[1].toInt() <= 200 },
            "serverinfo" to none,
            "playerlist" to none,
            "nyx.report.read" to { a -> a.size == 1 && REPORT_ID.containsMatchIn(a[0]) },
            "nyx.report.reply" to { a ->
                a.size == 2 && REPORT_ID.containsMatchIn(a[0]) && isReplyText(a[1])
            },
        )

        /**
         * A reply must be base64url of non-empty UTF-8 text of at most [MAX_REPLY_BYTES]
         * bytes.
         */
        private fun isReplyText(arg: String): Boolean {
            // SHAPE has already rejected '=', so padded base64 never reaches this point. 8192
            // characters decode to about 6144 bytes, which is over the cap.
            val bytes = B64u.decodeOrNull(arg) ?: return false
            return bytes.isNotEmpty() &&
                bytes.size <= MAX_REPLY_BYTES &&
                Utf8.decodeOrNull(bytes) != null
        }
    }
}
