package dev.luna.nyxwatch.core

/** The reply-to-reporter button's action. */
object ReportReply {
    const val THANKS = "Thanks, we are looking into it."
    const val REASON = "reply to reporter (from a notification)"

    /** The reply command carrying [text] base64-encoded. */
    fun replyCommand(reportId: Long, text: String): String =
        "nyx.report.reply $reportId ${Commands.b64(text)}"

    /** The "mark read" command for a report. */
    fun markReadCommand(reportId: Long): String = "nyx.report.read $reportId"

    data class Plan(val command: String, val reason: String)

    const val MARK_READ_REASON = "marked read (from a notification)"

    /** @return the dispatchable plan, or null for an invalid id or a command the gate doesn't allow. */
    fun plan(reportId: Long, gate: CommandGate, text: String = THANKS): Plan? {
        // Ids below 1 are rejected before the gate is consulted.
        if (reportId < 1) return null   // report ids start at 1
        val command = replyCommand(reportId, text)
        // The gate sees the full command, including the encoded text, so a custom text can change
        // the outcome.
        if (!gate.allows(command)) return null
        return Plan(command = command, reason = REASON)
    }
}
