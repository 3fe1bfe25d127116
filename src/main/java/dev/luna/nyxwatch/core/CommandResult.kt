package dev.luna.nyxwatch.core

/** The watch's answer to one command. */
sealed class CommandResult {
    data class Reply(val type: String, val msg: String) : CommandResult()
    data class Refused(val code: String, val detail: String) : CommandResult()

    /**
     * Null for every Refused result, never an empty string.
     */
    val message: String? get() = (this as? Reply)?.msg
}
